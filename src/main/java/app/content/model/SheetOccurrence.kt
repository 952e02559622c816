/*
 * One occurrence of an event as a Realm record. A new one starts and ends at construction time
 * until set, and the getters rename id, startDate and startTime for the screens.
 */
package app.content.model

import io.realm.RealmObject
import java.util.Date

/**
 * One date of an event sheet; the times ("HH:mm") are null for an all-day occurrence.
 */
open class SheetOccurrence(
    var id: String = "",
    var title: String = "",
    var description: String = "",
    var startDate: Date = Date(),
    var endDate: Date = Date(),
    var startTime: String? = null,
    var endTime: String? = null
) : RealmObject() {
    // The names the screens read the id, start date and start time under
    val occurrenceId: String get() = id
    val timeStart: Date get() = startDate
    val hour: String? get() = startTime
}
