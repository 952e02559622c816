/*
 * Extension functions compare Calendar or Date values by day or month within the same year, and
 * shift a Calendar in place. CalendarUtils turns a Date into a Calendar using the default time
 * zone and locale, and clamps a Calendar to the first or last millisecond of its day.
 */
package com.mirivia.app720.helper

import java.util.Calendar
import java.util.Date

fun Calendar.isSameDay(calendar: Calendar): Boolean {
    return this[Calendar.DAY_OF_YEAR] == calendar[Calendar.DAY_OF_YEAR] &&
            this[Calendar.YEAR] == calendar[Calendar.YEAR]
}

/**
 * Both dates go through the default time zone, so two instants near midnight can land on different
 * days depending on the device zone.
 */
fun Date.isSameDay(date: Date): Boolean {
    return CalendarUtils.toCalendar(this).isSameDay(CalendarUtils.toCalendar(date))
}

fun Calendar.isSameMonth(calendar: Calendar): Boolean {
    return this[Calendar.MONTH] == calendar[Calendar.MONTH] &&
            this[Calendar.YEAR] == calendar[Calendar.YEAR]
}

/**
 * Changes the receiver and returns it so calls can be chained; clone first if the original value
 * is still needed.
 */
fun Calendar.plusMinutes(minutes: Int): Calendar {
    add(Calendar.MINUTE, minutes)
    return this
}

fun Calendar.plusDays(days: Int): Calendar {
    add(Calendar.DAY_OF_YEAR, days)
    return this
}

object CalendarUtils {

    fun toCalendar(date: Date): Calendar = Calendar.getInstance().apply { time = date }

    fun setStartOfDay(calendar: Calendar) {
        calendar[Calendar.HOUR_OF_DAY] = 0
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0
    }

    fun setEndOfDay(calendar: Calendar) {
        calendar[Calendar.HOUR_OF_DAY] = 23
        calendar[Calendar.MINUTE] = 59
        calendar[Calendar.SECOND] = 59
        calendar[Calendar.MILLISECOND] = 999
    }
}
