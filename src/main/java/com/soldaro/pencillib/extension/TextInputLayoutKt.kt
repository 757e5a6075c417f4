/*
 * Shows or clears a TextInputLayout error. A message adds top padding to the error text, and null
 * resets the padding and disables the error.
 */
package com.soldaro.pencillib.extension

import android.widget.TextView
import com.google.android.material.R
import com.google.android.material.textfield.TextInputLayout

fun TextInputLayout.error(message: String?) {
    if (message != null) {
        setError(message)

        val tvError: TextView = findViewById(R.id.textinput_error)
        tvError.setPadding(
            0, resources.getDimensionPixelOffset(com.soldaro.pencillib.R.dimen.padding_textinput_error), 0, 0
        )
    } else {
        // The error view may not exist when no error was ever shown, so this lookup is nullable.
        val tvError = findViewById<TextView>(R.id.textinput_error)
        tvError?.setPadding(0, 0, 0, 0)
        isErrorEnabled = false
    }
}
