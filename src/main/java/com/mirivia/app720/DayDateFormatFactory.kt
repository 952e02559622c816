/*
 * Builds a new year-month-day formatter in the default locale on each call, so callers never share
 * one.
 */
package com.mirivia.app720

import java.text.SimpleDateFormat
import java.util.Locale

object DayDateFormatFactory : Function0<SimpleDateFormat> {

    override fun invoke(): SimpleDateFormat {
        return SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    }
}
