/*
 * Joins list items into a sentence, with commas between items and the localized "and" word before
 * the last item.
 */
package com.mirivia.app720.util2

import android.content.Context
import com.mirivia.theswanhotelcollection.R
import java.util.Locale

fun <E> List<E>.toSentence(context: Context, firstLower: Boolean, valueOf: (E) -> String): String {
    if (isEmpty()) return ""
    // A single item is returned as is, even when firstLower is set.
    if (size == 1) return "${valueOf.invoke(get(0))}"

    var formatedString = ""
    val and = context.getString(R.string.and)
    for (i in 0 until size) {
        if (i > 0) {
            // For example, [A, B, C] with the word "and" gives "A, B and C", with no comma before
            // "and".
            if (i < size - 1)
                formatedString += ", "
            else
                formatedString += " $and "
        }
        formatedString += if (firstLower) valueOf.invoke(get(i)).lowercase(Locale.getDefault()) else valueOf.invoke(get(i))
    }

    return formatedString
}
