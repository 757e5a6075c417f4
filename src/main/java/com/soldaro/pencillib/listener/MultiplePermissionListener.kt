/*
 * Bridges Dexter's multi-permission callbacks to Kotlin lambdas: callers register one handler per
 * event through the same-named lambda overloads, and each interface callback forwards its
 * arguments to the stored handler. Registering again replaces the earlier handler, and a callback
 * that arrives before any handler is set does nothing.
 */
package com.soldaro.pencillib.listener

import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener

class MultiplePermissionListener : MultiplePermissionsListener {
    private var onPermissionsCheckedListener: ((MultiplePermissionsReport) -> Unit)? = null
    private var onPermissionRationaleShouldBeShownListener: ((List<PermissionRequest>, PermissionToken) -> Unit)? =
        null

    override fun onPermissionsChecked(report: MultiplePermissionsReport) {
        onPermissionsCheckedListener?.invoke(report)
    }

    override fun onPermissionRationaleShouldBeShown(
        permissions: List<PermissionRequest>,
        token: PermissionToken
    ) {
        // Passes the token on so the handler decides how the request proceeds.
        onPermissionRationaleShouldBeShownListener?.invoke(permissions, token)
    }

    fun onPermissionsChecked(listener: (MultiplePermissionsReport) -> Unit) {
        onPermissionsCheckedListener = listener
    }

    fun onPermissionRationaleShouldBeShown(listener: (List<PermissionRequest>, PermissionToken) -> Unit) {
        onPermissionRationaleShouldBeShownListener = listener
    }
}
