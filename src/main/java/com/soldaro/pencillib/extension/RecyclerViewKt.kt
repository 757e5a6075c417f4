/*
 * Creates a RecyclerViewOnItemListener, configures it through body, adds it to this RecyclerView
 * and returns it so it can be removed later.
 */
package com.soldaro.pencillib.extension

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerViewOnItemListener

fun RecyclerView.addOnItemTouchListener(body: RecyclerViewOnItemListener.() -> Unit): RecyclerView.OnItemTouchListener {
    return RecyclerViewOnItemListener(context).apply {
        body()
    }.also { addOnItemTouchListener(it) }
}
