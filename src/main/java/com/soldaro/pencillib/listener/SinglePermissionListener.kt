/*
 * Bridges Dexter's single-permission callbacks for granted, denied and rationale events to Kotlin
 * lambdas. Callers register a handler per event through the lambda-taking functions; each
 * interface callback then forwards its response to the stored handler, if any, and otherwise does
 * nothing. A later registration replaces the earlier one.
 */
package com.soldaro.pencillib.listener

import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener

class SinglePermissionListener : PermissionListener {
    private var onPermissionGrantedListener: ((PermissionGrantedResponse) -> Unit)? = null
    private var onPermissionDeniedListener: ((PermissionDeniedResponse) -> Unit)? = null
    private var onPermissionRationaleShouldBeShownListener: ((PermissionRequest, PermissionToken) -> Unit)? =
        null

    override fun onPermissionGranted(response: PermissionGrantedResponse) {
        onPermissionGrantedListener?.invoke(response)
    }

    override fun onPermissionDenied(response: PermissionDeniedResponse) {
        onPermissionDeniedListener?.invoke(response)
    }

    override fun onPermissionRationaleShouldBeShown(
        permission: PermissionRequest,
        token: PermissionToken
    ) {
        onPermissionRationaleShouldBeShownListener?.invoke(permission, token)
    }

    fun onPermissionGranted(listener: (PermissionGrantedResponse) -> Unit) {
        onPermissionGrantedListener = listener
    }

    /**
     * The denied handler is registered under the plural name onPermissionsDenied, while the
     * callback it serves is onPermissionDenied.
     */
    fun onPermissionsDenied(listener: (PermissionDeniedResponse) -> Unit) {
        onPermissionDeniedListener = listener
    }

    fun onPermissionRationaleShouldBeShown(listener: (PermissionRequest, PermissionToken) -> Unit) {
        onPermissionRationaleShouldBeShownListener = listener
    }
}
