/*
 * Builds a TextWatcherListener through body, attaches it to this TextView and returns it for later
 * removal.
 */
package com.soldaro.pencillib.extension

import android.text.TextWatcher
import android.text.TextWatcherListener
import android.widget.TextView

inline fun TextView.addTextChangedListener(body: TextWatcherListener.() -> Unit): TextWatcher =
    TextWatcherListener().apply {
        body()
    }.also { addTextChangedListener(it) }
