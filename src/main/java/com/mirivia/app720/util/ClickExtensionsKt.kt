/*
 * Sets a click listener that runs the callback only when the shared debouncer grants the click.
 */
package com.mirivia.app720.util

import android.view.View

fun <T : View> T.onClickDebounced(click: (T) -> Unit) {
    setOnClickListener { clickedView ->
        if (ClickDebouncer.tryAcquire(clickedView)) {
            // The cast holds because the listener is installed on this same view of type T.
            @Suppress("UNCHECKED_CAST")
            click(clickedView as T)
        }
    }
}
