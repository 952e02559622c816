/*
 * View helpers that set a text or a count and show the view, or hide it with GONE when there is
 * nothing to show.
 */
package com.mirivia.app720.util2

import android.view.View
import android.widget.TextView

fun TextView.setCountOrGone(count: Int) {
    // Zero and negative counts hide the view and leave the previous text in place.
    if (count > 0) {
        text = count.toString()
        visibility = View.VISIBLE
    } else {
        visibility = View.GONE
    }
}

fun TextView.setTextOrGone(value: String?) {
    // Blank strings hide the view, just as null does.
    if (!value.isNullOrBlank()) {
        text = value
        visibility = View.VISIBLE
    } else {
        visibility = View.GONE
    }
}

fun View.setVisible(value: Boolean) {
    visibility = if (value) View.VISIBLE else View.GONE
}
