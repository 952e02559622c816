package app.content.model

import io.realm.RealmObject

/**
 * The opening hours of one day of the week (1 = Monday … 7 = Sunday), up to two ranges, each time
 * as an HHmm number (e.g. 9:05 is 905). An open day with no range is open all day.
 */
open class SalesHours(
    var day: Int = 0,
    var open: Boolean = false,
    var start: Int? = null,
    var end: Int? = null,
    var start2: Int? = null,
    var end2: Int? = null
) : RealmObject() {
    // The name the schedule screens read the day under
    val weekday: Int get() = day
}
