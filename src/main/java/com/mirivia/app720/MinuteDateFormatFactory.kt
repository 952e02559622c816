/*
 * Builds a new formatter for the date plus 24-hour hours and minutes, in the default locale, on
 * each call.
 */
package com.mirivia.app720

import java.text.SimpleDateFormat
import java.util.Locale

object MinuteDateFormatFactory : Function0<SimpleDateFormat> {

    override fun invoke(): SimpleDateFormat {
        return SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
    }
}
