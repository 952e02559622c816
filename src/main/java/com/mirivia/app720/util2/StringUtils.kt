/*
 * Small string helpers for cleaning up HTML breaks, simple email and password checks, joining a
 * list with a different last separator, and removing accents.
 */
package com.mirivia.app720.util2

import android.util.Patterns
import java.text.Normalizer

fun String.fixHtmlTags(): String {
    return this.replace("</ul>", "</ul><br>")
            .replace("</br>", "<br>").replace("<br/>", "<br>").replace("<br />", "<br>")
}

val CharSequence.isEmailValid: Boolean
    get() = isNotBlank() && Patterns.EMAIL_ADDRESS.matcher(this).matches()

val CharSequence.isPasswordValid : Boolean
    get() = length >= 6

fun List<String>.joinToStringExtended(separator: String, lastSeparator: String) : String {
    if (this.isEmpty()) return ""
    // For a, b, c with separators ", " and " and ", the result is "a, b and c".
    return if (this.size == 1) this[0]
    else subList(0, size - 1).joinToString(separator = separator) + lastSeparator + last()
}

fun CharSequence.stripAccents(): String {
    // NFD splits é into e plus a combining mark, which the regex then removes.
    val temp = Normalizer.normalize(this, Normalizer.Form.NFD)
    val pattern = "\\p{InCombiningDiacriticalMarks}+".toRegex()
    return temp.replace(pattern, "")
}
