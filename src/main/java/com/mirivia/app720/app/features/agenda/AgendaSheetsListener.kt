/*
 * Turns each sheets query result into agenda rows for the fragment's SheetListAdapter. Sheets are
 * filtered by allowed groups and by the fragment's category ids, then expanded into date-sorted
 * instances and interleaved with month headers, plus day headers when preferred.
 */
package com.mirivia.app720.app.features.agenda

import android.view.View

import com.mirivia.app720.DateItem
import com.mirivia.app720.app.carousel.SheetListAdapter
import com.mirivia.app720.helper.isSameDay
import com.mirivia.app720.helper.isSameMonth
import app.download.toSheetsInstances
import app.download.groupsAllowed as filterByAllowedGroups
import app.content.model.Category
import app.content.model.ContentItem
import com.mirivia.app720.helper.CalendarUtils

import io.realm.OrderedCollectionChangeSet
import io.realm.OrderedRealmCollectionChangeListener
import io.realm.RealmResults

import kotlinx.android.synthetic.main.fragment_agenda.*

import java.util.Calendar

internal class AgendaSheetsListener(private val results: RealmResults<ContentItem>, private val fragment: AgendaFragment) :
    OrderedRealmCollectionChangeListener<RealmResults<ContentItem>> {

    override fun onChange(sheetsRealmResult: RealmResults<ContentItem>, changeSet: OrderedCollectionChangeSet?) {
        // A null value means the categories have not loaded yet, so the list is emptied and the
        // no-results text is left unchanged.
        val categories: List<String?> = fragment.categoryNames ?: run {
            val adapter = fragment.recyclerViewAgenda?.adapter as? SheetListAdapter
            adapter?.clearItems()
            return
        }

        // A sheet is kept when any of its category links matches a kept category id.
        val sheetResults = sheetsRealmResult.filterByAllowedGroups()
                .filter { sheet ->
                    categories.any { it in sheet.sheetCategories.map { c -> c.categoryId } }
                }
        val adapterList: MutableList<Any> = mutableListOf()
        val i = sheetResults.toSheetsInstances(Category.dateAscSort, true, null)
        if (i.isNotEmpty()){
            val isDay = (fragment.activity.getAppPreferences().agendaGroup == "day")
            val cal = Calendar.getInstance()
            // This is the first instance's start, or now when it has none, and it is never earlier
            // than now.
            val firstDate = i.firstOrNull()?.occurrence?.startDate.let {
                val d = it ?: cal.time
                if (d < cal.time) cal.time else d
            }

            val calStart = CalendarUtils.toCalendar(firstDate)
            // cal starts at now, and the loop adds a header only when a date differs from cal, so
            // the current month and day headers are added here. For example, with now on 10 March
            // and a first event on 12 March, MONTH(10 March) is added here and the loop adds
            // DAY(12 March).
            if (calStart.isSameMonth(cal)){
                adapterList.add(
                    DateItem(
                        cal.time,
                        DateItem.DateUIType.MONTH
                    )
                )
            }

            if (isDay && calStart.isSameDay(cal)){
                adapterList.add(
                    DateItem(
                        cal.time,
                        DateItem.DateUIType.DAY
                    )
                )
            }

            i.forEach { item ->
                item.occurrence?.startDate?.let { d ->
                    val calEventDate = Calendar.getInstance()

                    // A start earlier than cal is shown at cal's date, so events already under way
                    // join the current header.
                    calEventDate.timeInMillis = d.takeIf { it >= cal.time }?.time ?: cal.time.time

                    if (cal.isSameMonth(calEventDate).not()){
                        adapterList.add(
                            DateItem(
                                calEventDate.time,
                                DateItem.DateUIType.MONTH
                            )
                        )
                    }

                    if (isDay && cal.isSameDay(calEventDate).not()){
                        adapterList.add(
                            DateItem(
                                calEventDate.time,
                                DateItem.DateUIType.DAY
                            )
                        )
                    }

                    // cal follows the last dated item. Items without a start date get no header
                    // and leave cal unchanged.
                    cal.timeInMillis = calEventDate.timeInMillis
                }
                adapterList.add(item)
            }
        }

        fragment.recyclerViewAgenda?.adapter.let {
            val adapter = it as? SheetListAdapter
            adapter?.setItems(adapterList)
        }
        // The no-results text also shows when every sheet was filtered out.
        if (adapterList.isEmpty()) {
            fragment.textViewWhenNoResults.visibility = View.VISIBLE
        } else {
            fragment.textViewWhenNoResults.visibility = View.GONE
        }
    }
}
