/*
 * Extension functions that show or hide the soft keyboard for a view through the system
 * InputMethodManager; showing toggles input with SHOW_FORCED and then requests focus for the view.
 */
package com.soldaro.pencillib.extension

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

/**Show keyboard*/
fun View.showKeyboard(context: Context) {
    val input = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
    input?.toggleSoftInputFromWindow(applicationWindowToken, InputMethodManager.SHOW_FORCED, 0)
    requestFocus()
}

/**Hide keyboard*/
fun View.hideKeyboard(context: Context) {
    val input = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    input.hideSoftInputFromWindow(windowToken, 0)
}
