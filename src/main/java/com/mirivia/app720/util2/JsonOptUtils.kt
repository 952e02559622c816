/*
 * Lenient JSONObject readers that turn missing, empty or unusable values into null or false;
 * optFloat and optUrl build on optStringNotNull.
 */
package com.mirivia.app720.util2

import android.util.Patterns
import org.json.JSONObject
import java.util.Date

fun JSONObject.optStringNotNull(name: String): String? {
    val string = optString(name).trim()
    return if (string.isNotEmpty() && string != "null") string // a literal "null" counts as missing
    else null
}

fun JSONObject.optIntBoolean(name: String): Boolean = optInt(name) == 1

fun JSONObject.optFloat(name: String): Float? =  optStringNotNull(name)?.toFloatOrNull()

fun JSONObject.optUrl(name: String): String? {
    return optStringNotNull(name)?.let {
        val fixedUrl = if (it.startsWith("http")) it
        else "http://$it"
        if (Patterns.WEB_URL.matcher(fixedUrl).matches()) fixedUrl else null
    }
}

fun JSONObject.optDate(name: String): Date? {
    // Read as seconds and scaled to milliseconds; zero, negative or missing values give null.
    val seconds = optLong(name)
    return if (seconds > 0) Date(seconds * 1000) else null
}
