/*
 * Opens a calendar app's new-event editor through an app chooser, prefilled with a title and the
 * start and end of a SheetOccurrence.
 */
package com.mirivia.app720.helper

import android.content.Context
import android.content.Intent
import android.provider.CalendarContract
import app.content.model.SheetOccurrence
import java.util.Calendar
import java.util.Date

object CalendarEventHelper {
    /**
     * Add event to device calendar application
     */
    fun addEventToCalendar(context: Context, title: String, sheetOccurrence: SheetOccurrence) {
        val startDate: Date = sheetOccurrence.startDate
        val endDate: Date = sheetOccurrence.endDate
        // ACTION_EDIT with the event item MIME type asks a calendar app to edit a new event built
        // from these extras. Begin and end times are epoch milliseconds.
        val calIntent = Intent(Intent.ACTION_EDIT)
        calIntent.type = "vnd.android.cursor.item/event"
        calIntent.putExtra(CalendarContract.Events.TITLE, title)
        calIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startDate.time)
        calIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endDate.time)

        //Handle all day event
        val startDateCalendar: Calendar = CalendarUtils.toCalendar(startDate)
        CalendarUtils.setStartOfDay(startDateCalendar)
        // All-day is flagged only when setStartOfDay leaves the start unchanged and setEndOfDay
        // leaves the end unchanged. In every other case the exact times are kept.
        if (startDate == startDateCalendar.time) {
            val endDateCalendar: Calendar = CalendarUtils.toCalendar(endDate)
            CalendarUtils.setEndOfDay(endDateCalendar)
            if (endDate == endDateCalendar.time) {
                calIntent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true)
            }
        }
        // Any exception from starting the chooser is swallowed, so nothing is shown and the caller
        // is not told.
        try {
            context.startActivity(
                Intent.createChooser(
                    calIntent,
                    "Choisir le calendrier"
                )
            )
        } catch (ignored: Exception) {

        }
    }
}
