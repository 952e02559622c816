/*
 * Decides from the stored SalesHours rows and the device clock whether the business counts as
 * open. isOpenAlways returns true when no rows exist and otherwise asks isOpenNow, which queries
 * for a row matching today's weekday and the current time.
 */
package app.data.dao

import app.content.model.SalesHours
import io.realm.RealmQuery
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class OpeningHours(
    private val dao: AppDao
) {
    private fun isOpenNow(): Boolean {
        val currentDate = SimpleDateFormat("HH:mm", Locale.FRENCH)
        val c = Calendar.getInstance()
        val currentTime = currentDate.format(c.time)
        // Calendar gives Sunday 1 to Saturday 7; subtracting one and mapping 0 to 7 yields Monday
        // 1 to Sunday 7. The time "09:05" becomes 905.
        val today = (c.get(Calendar.DAY_OF_WEEK) - 1).let { currentDayOfWeek -> if (currentDayOfWeek != 0) currentDayOfWeek else 7 }
        return dao.realm.where(SalesHours::class.java)
            .openAt(today, Integer.parseInt(currentTime.replace(":", "")))
            .findFirst() != null
    }

    private fun RealmQuery<SalesHours>.openAt(day: Int, time: Int): RealmQuery<SalesHours> = apply {
        beginGroup()
        equalTo("day", day)
        equalTo("open", true)
        beginGroup()
        // First opening range
        beginGroup()
        isNotNull("start")
        isNotNull("end")
        // The bounds are strict: with start 900 and end 1800, the times 900 and 1800 count as
        // closed and 901 counts as open.
        lessThan("start", time)
        greaterThan("end", time)
        endGroup()
        or()
        // Second opening range
        beginGroup()
        isNotNull("start2")
        isNotNull("end2")
        lessThan("start2", time)
        greaterThan("end2", time)
        endGroup()
        or()
        // No range defined for the day
        beginGroup()
        isNull("start")
        isNull("end")
        isNull("start2")
        isNull("end2")
        endGroup()
        endGroup()
        endGroup()
    }

    fun isOpenAlways() =
        // For failsafe, if we don't have opening hours, the service is supposed to always open
        dao.realm.where(SalesHours::class.java).count() == 0L || isOpenNow()
}
