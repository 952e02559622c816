/*
 * Formats the times and dates of a SheetOccurrence for display. The occurrence holds times as
 * "HH:mm" strings, while the startTime parameter is an integer in hhmm form, such as 930 for
 * 09:30. A nonzero startTime lets getStartDate and getEndDate treat an occurrence that runs past
 * midnight as belonging to the earlier day. formatDateRange joins the two dates into one
 * upper-cased string.
 */
package com.mirivia.app720.helper

import app.content.model.SheetOccurrence
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object OccurrenceFormatter {
    // Callers reach this object as OccurrenceFormatter.instance
    val instance: OccurrenceFormatter get() = this


    fun formatTime(startTime: Int): String {
        var startTimef = startTime.toString()
        // Left-pads with zeros to four digits, so 930 becomes "0930" and then "09:30".
        while (startTimef.length != 4) {
            startTimef = "0$startTimef"
        }
        val time = "${startTimef.substring(0, 2)}:${startTimef.substring(2, 4)}"
        return time
    }

    fun formatDateRange(startTime: Int, sheetOccurrence: SheetOccurrence, dateFormatMedium: DateFormat, dateFormatLong: DateFormat): String {
        val dateStart = getStartDate(sheetOccurrence, startTime)
        val dateEnd = getEndDate(sheetOccurrence, startTime)

        // A range spanning several days uses the medium format for both ends; a single day uses
        // the long format.
        var dateRange = if (dateEnd != null) {
            dateFormatMedium
        } else {
            dateFormatLong
        }.format(dateStart).uppercase(Locale.getDefault())

        dateEnd?.let {
            dateRange += " - ${dateFormatMedium.format(it)}".uppercase(Locale.getDefault())
        }

        return dateRange
    }

    fun formatTimeRange(sheetOccurrence: SheetOccurrence): String? {
        val startTime = sheetOccurrence.startTime
        val endTime = sheetOccurrence.endTime

        var timeRange = if (startTime != null || endTime != null) {
            if (startTime != null && endTime != null) {
                "$startTime - $endTime"
            } else {
                // When only one end is known, that single time is returned without a dash.
                startTime ?: endTime
            }
        } else {
            null
        }

        return timeRange
    }

    fun getStartDate(sheetOccurrence: SheetOccurrence, startTime: Int): Date {
        var startDate = sheetOccurrence.startDate
        val startTimeStr = sheetOccurrence.startTime

        if (startTime != 0) {
            // If the occurrence starts earlier in the day than startTime, the start moves back one
            // day; for example "01:00" gives 100, which is below 2300.
            if (startTimeStr != null && startTimeStr.replace(":","").toInt() < startTime) {
                val calendar = Calendar.getInstance().apply {
                    time = startDate
                }
                calendar.plusDays(-1)
                startDate = calendar.time
            }
        }

        return startDate
    }

    fun getEndDate(sheetOccurrence: SheetOccurrence, startTime: Int): Date? {
        val startDate = sheetOccurrence.startDate
        val endDate = sheetOccurrence.endDate

        val startHour = sheetOccurrence.startTime
        val endHour = sheetOccurrence.endTime

        // A start and end on the same calendar day give no end date, so formatDateRange prints one
        // date.
        if (startDate.isSameDay(endDate)) {
            return null
        }

        //Check if the difference between the start and the end date it's because the end hour is before the start hour
        if (startHour !=null && endHour != null && startTime != 0) {
            // An end time before the start, such as "02:00" after "22:00", marks a run past
            // midnight, and an end of exactly "00:00" is excluded. If that end is at or before
            // startTime (200 <= 2300), the end date is dropped.
            if (endHour != "00:00" && endHour.compareTo(startHour) < 0) {
                if (endHour.replace(":","").toInt() <= startTime) {
                    return null
                }
            }
        }

        return endDate
    }
}
