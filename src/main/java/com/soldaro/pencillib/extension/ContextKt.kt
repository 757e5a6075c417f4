/*
 * Extension members on Context that read the app's version code and check the kind of the active
 * network. Both network checks fetch the ConnectivityManager and return false when it is
 * unavailable. On API 23 and later they inspect the active network's capabilities; older versions
 * fall back to the type reported by the active NetworkInfo.
 */
package com.soldaro.pencillib.extension

import android.content.Context
import android.net.ConnectivityManager
import android.net.ConnectivityManager.TYPE_ETHERNET
import android.net.ConnectivityManager.TYPE_MOBILE
import android.net.ConnectivityManager.TYPE_WIFI
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.net.NetworkCapabilities.TRANSPORT_ETHERNET
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import android.os.Build
import android.os.Build.VERSION.SDK_INT

val Context.versionCode: Long
    get() {
        // longVersionCode exists from API 28 (P); earlier versions only have the int versionCode,
        // which is widened to Long here.
        return packageManager.getPackageInfo(packageName, 0).run {
            if (SDK_INT >= Build.VERSION_CODES.P) longVersionCode else versionCode.toLong()
        }
    }

fun Context.hasNetworkConnection(): Boolean {
    (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?).also { systemService ->
        return if (systemService != null) {
            // Only cellular, Wi-Fi or Ethernet counts as connected; no active network, or any
            // other transport, returns false.
            if (SDK_INT >= 23) {
                val activeNetwork = systemService.getNetworkCapabilities(systemService.activeNetwork)
                (activeNetwork != null
                        && ((activeNetwork.hasTransport(TRANSPORT_CELLULAR))
                        || (activeNetwork.hasTransport(TRANSPORT_WIFI))
                        || activeNetwork.hasTransport(TRANSPORT_ETHERNET)))
            } else {
                val activeNetwork = systemService.activeNetworkInfo
                activeNetwork != null
                        && activeNetwork.type in listOf(TYPE_MOBILE, TYPE_WIFI, TYPE_ETHERNET)
            }
        } else false
    }
}

/**
 * The same int is compared as a NetworkCapabilities TRANSPORT_* value on API 23 and later but as a
 * ConnectivityManager TYPE_* value below it, so callers must pass the constant family that matches
 * the running API level.
 */
fun Context.hasTypeNetworkConnection(type: Int): Boolean {
    (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?).also { systemService ->
        return if (systemService != null) {
            if (SDK_INT >= 23) {
                val activeNetwork = systemService.getNetworkCapabilities(systemService.activeNetwork)
                (activeNetwork != null && activeNetwork.hasTransport(type))
            } else {
                val activeNetwork = systemService.activeNetworkInfo
                activeNetwork != null && activeNetwork.type == type
            }
        } else false
    }
}
