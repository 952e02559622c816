package app.download

import android.location.Location

import app.content.model.Category
import app.content.model.ContentItem
import app.content.model.SheetInstance
import app.content.model.SheetOccurrence

import com.mirivia.app720.helper.CalendarUtils

import java.util.Calendar
import java.util.Date

fun distanceInMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double) = computeDistanceInMeters(lat1, lon1, lat2, lon2)

private fun computeDistanceInMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Int {
    val results = FloatArray(1)
    Location.distanceBetween(lat1, lon1, lat2, lon2, results)
    // distanceBetween writes metres as a Float into results[0], truncated here, so 12.9 m becomes
    // 12.
    return results[0].toInt()
}



private fun isOutsideAllowedWindow(
    occurrence: SheetOccurrence,
    localTime: Int,
    dateRange: Pair<java.util.Date, java.util.Date>?
): Boolean {
    val time: String? = occurrence.startTime
    // True keeps the occurrence: no range, no time, a midnight time, a start not on the range's
    // end day, or a time later than localTime. "14:30" becomes 1430, so with localTime 1415 it is
    // kept. A time with other characters makes toInt throw.
    val result = (dateRange == null)
        || (time == null)
        || (time == "00:00")
        || !isSameDate(dateRange.second, occurrence.startDate)
        || (time.replace(":", "").toInt() > localTime)
    return result
}


private fun isSameCalendarDay(
    calendar: java.util.Calendar,
    calendar1: java.util.Calendar
): Boolean {
    // Year and day of year are compared, so the time of day is ignored.
    val result = (calendar.get(Calendar.DAY_OF_YEAR) == calendar1.get(Calendar.DAY_OF_YEAR))
        && (calendar.get(Calendar.YEAR) == calendar1.get(Calendar.YEAR))
    return result
}

private fun isSameDate(
    date: java.util.Date,
    date1: java.util.Date
): Boolean {
    val result = isSameCalendarDay(CalendarUtils.toCalendar(date), CalendarUtils.toCalendar(date1))
    return result
}



/**
 * Sort given list of [ContentItem] according to the category's sort parameters.
 *
 * @param category The sorted [Category].
 * @param location Optional location for distance sort.
 * @return The sorted list.
 */
fun List<ContentItem>.postSort(category: Category, location: Location?): List<ContentItem> {
    return when (category.sortType) {
        Category.sortByTag -> {
            sortByTagOrder(this, category.tag)
        }
        Category.sortByDistance -> {
            // Without a location the list is returned in its incoming order.
            location?.let { sortByDistance(this, it) } ?: this
        }
        else -> {
            this
        }
    }
}

/**
 * Sort list of [ContentItem] in distance with user position provided by location.
 * Comparison of two addresses prioritize the first one (the others are not taken into account).
 *
 * @param list The list to sort.
 * @param location The location providing user position.
 * @return The sorted list.
 */
private fun sortByDistance(list: List<ContentItem>, location: Location): List<ContentItem> {
    // A copy is sorted in place, so the receiver list is never reordered.
    val sortedList: MutableList<ContentItem> = ArrayList<ContentItem>()
    sortedList.addAll(list)
    sortedList.sortWith(Comparator { item1, item2 ->
        val address1 = item1.addresses.firstOrNull()
        val latitude1: Double? = address1?.latitude
        val longitude1: Double? = address1?.longitude
        val address2 = item2.addresses.firstOrNull()
        val latitude2: Double? = address2?.latitude
        val longitude2: Double? = address2?.longitude
        when {
            (latitude1 != null && longitude1 != null) -> {
                when {
                    (latitude2 == null || longitude2 == null) -> {
                        -1
                    }
                    else -> {
                        // Distances are whole metres, so two items within the same metre compare
                        // equal.
                        val distance1: Int = distanceInMeters(latitude1, longitude1, location.latitude, location.longitude)
                        val distance2: Int = distanceInMeters(latitude2, longitude2, location.latitude, location.longitude)
                        when {
                            (distance1 < distance2) -> {
                                -1
                            }
                            (distance1 > distance2) -> {
                                1
                            }
                            else -> {
                                0
                            }
                        }
                    }
                }
            }
            (latitude2 != null && longitude2 != null) -> {
                1
            }
            (item1.titleSearch.compareTo(item2.titleSearch) > 0) -> {
                1
            }
            (item1.titleSearch == item2.titleSearch) -> {
                0
            }
            else -> {
                -1
            }
        }
    })
    return sortedList
}

/**
 * Sort list of [ContentItem] in the tag given position order.
 *
 * @param list The list to sort.
 * @param tag The tag defining the order.
 * @return The sorted list.
 */
private fun sortByTagOrder(list: List<ContentItem>, tag: String?): List<ContentItem> {
    // Items with no category named tag sort at position 0; sortedWith is stable, so ties keep
    // their input order.
    return list.sortedWith(compareBy { item ->
        item.sheetCategories.firstOrNull { category ->
            category.name == tag
        }?.position ?: 0
    })
}

/**
 * Build [SheetInstance] list from the [ContentItem] list according to sort parameters.
 * Occurrences are expanded only when sorting in upcoming or past dates.
 *
 * @param sort The sort type. Either [Category.dateAscSort] (upcoming) or [Category.dateDescSort] (past) to expand occurrences.
 * @param upcoming Upcoming or past dates.
 * @param dateRange Optional, use date range for specifying event occurrence filter.
 * @param localTime Optional, use local time for specifying event occurrence filter.
 * @return The sheet list.
 */
fun List<ContentItem>.toSheetsInstances(
    sort: String?,
    upcoming: Boolean,
    dateRange: Pair<Date, Date>?,
    localTime: Int? = null
): List<SheetInstance> {
    val list = mutableListOf<SheetInstance>()
    val now = Date()
    when (sort) {
        Category.dateAscSort, Category.dateDescSort -> {
            this.forEach { item ->
                if (item.published) {
                    // Unpublished items skip this branch and yield one instance with no
                    // occurrence.
                    item.occurrences.forEach { occurrence ->
                        if ((upcoming && occurrence.startDate > now) || (!upcoming && occurrence.startDate < now)) {
                            // Exclude occurrences outside range.
                            if (localTime == null || localTime == 0 || isOutsideAllowedWindow(occurrence, localTime, dateRange)) {
                                dateRange?.let {
                                    // Both bounds are strict: the occurrence must start after the
                                    // range start and end before the range end.
                                    if (occurrence.startDate > it.first && occurrence.endDate < it.second) {
                                        // copyFromRealm gives the instance an unmanaged copy of
                                        // the occurrence.
                                        list.add(SheetInstance(item, item.realm.copyFromRealm(occurrence)))
                                    }
                                } ?: run {
                                    list.add(SheetInstance(item, item.realm.copyFromRealm(occurrence)))
                                }
                            }
                        }
                    }
                } else {
                    list.add(SheetInstance(item))
                }
            }
            // Instances without an occurrence always come before dated ones.
            val allDaySheets = list.filter { instance -> instance.occurrence == null }
            val dateSheets = list.filter { instance -> instance.occurrence != null }
            // Upcoming sorts by end date, then start date, ascending. Past uses the same keys,
            // reversed, so the latest end comes first.
            val sortedDateSheets = when (sort) {
                Category.dateAscSort -> {
                    dateSheets.sortedWith(
                        compareBy(
                            ExtractEndDate,
                            ExtractStartDate
                        )
                    )
                }
                Category.dateDescSort -> {
                    dateSheets.sortedWith(
                        compareBy(
                            ExtractEndDateAlt,
                            ExtractStartDateAlt
                        )
                    ).reversed()
                }
                else -> {
                    dateSheets
                }
            }
            val sortedList = mutableListOf<SheetInstance>()
            sortedList.addAll(allDaySheets)
            sortedList.addAll(sortedDateSheets)
            return sortedList
        }
        else -> {
            // Other sort types give one instance per item, with no occurrences expanded.
            this.forEach { item ->
                list.add(SheetInstance(item))
            }
        }
    }
    return list
}
