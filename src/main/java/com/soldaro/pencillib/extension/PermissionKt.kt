/*
 * Helpers around Dexter permission requests. The listener builders create a listener, run the
 * caller's body with it as receiver, and hand it to Dexter's withListener, which returns the next
 * builder step.
 */
package com.soldaro.pencillib.extension

import com.soldaro.pencillib.listener.MultiplePermissionListener
import com.soldaro.pencillib.listener.SinglePermissionListener
import com.karumi.dexter.DexterBuilder
import com.karumi.dexter.MultiplePermissionsReport

/**
 * Permanently denied responses are left out of the count.
 */
fun MultiplePermissionsReport.countPermissionsDenied(): Int =
    deniedPermissionResponses.count { !it.isPermanentlyDenied }

fun DexterBuilder.SinglePermissionListener.withListener(body: SinglePermissionListener.() -> Unit): DexterBuilder =
    this.withListener(SinglePermissionListener().apply {
        body()
    })

fun DexterBuilder.MultiPermissionListener.withListener(body: MultiplePermissionListener.() -> Unit): DexterBuilder =
    this.withListener(MultiplePermissionListener().apply {
        body()
    })
