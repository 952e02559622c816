/*
 * Shows weekly opening-hours records as list rows, one per record, each with the localized weekday
 * name and either up to two time ranges, an all-day label or a closed label. updateItems swaps in
 * the record list, recomputes today's weekday in the same Monday-to-Sunday 1–7 numbering the
 * records use, and redraws every row. The ViewHolder then compares each record's weekday with that
 * value to tint the current day's row with a translucent version of the app's background color.
 */
package com.mirivia.app720.app.features.address

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mirivia.app720.ViewIds
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.helper.OccurrenceFormatter
import com.mirivia.theswanhotelcollection.R
import app.content.model.SalesHours as OpeningHours
import java.text.DateFormatSymbols
import java.util.Calendar
import java.util.Locale

class ScheduleAdapter(private val activity : AppActivity) : RecyclerView.Adapter<ScheduleAdapter.ViewHolder>() {
  private var items: List<OpeningHours>? = null
  private val dateFormatSymbols = DateFormatSymbols(Locale.getDefault())
  /**
   * Updated on every updateItems call, so the highlighted day stays correct even if the adapter
   * lives past midnight.
   */
  private var today = 1
  // Main color with a "20" alpha prefix, used to highlight today's row
  private val highlightColor = Color.parseColor("#20" + activity.getAppPreferences().backgroundColor.substring(1, activity.getAppPreferences().backgroundColor.length))

  override fun onBindViewHolder(holder: ViewHolder, position : Int) {
    // Only called for positions below getItemCount, which is 0 while items is null, so the
    // non-null assertion holds.
    holder.bind(items!![position])
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) : ViewHolder {
    val view = LayoutInflater.from(parent.context).inflate(R.layout.holder_schedule_basket, parent, false)
    return ViewHolder(view)
  }

  fun updateItems(list: List<OpeningHours>?) {
    items = list
    // Monday = 1 ... Sunday = 7
    today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1
    // Calendar numbers Sunday 1 through Saturday 7, so subtracting one gives Monday 1 and Sunday
    // 0; Wednesday (4) becomes 3, and Sunday's 0 is moved to 7.
    if (today == 0) {
      today = 7
    }
    notifyDataSetChanged()
  }

  override fun getItemCount() : Int {
    return if (items == null) 0 else items!!.size
  }

  fun getDateFormatSymbols() : DateFormatSymbols {
    return dateFormatSymbols
  }

  fun getToday() : Int {
    return today
  }

  fun getHighlightColor() : Int {
    return highlightColor
  }

  inner class ViewHolder(private val rowView: View) : RecyclerView.ViewHolder(rowView) {
    private val dayText : TextView = itemView.findViewById(ViewIds.textViewDay)
    private val firstRangeText : TextView = itemView.findViewById(ViewIds.textViewFirst)
    private val secondRangeText : TextView = itemView.findViewById(ViewIds.textViewSecond)

    /**
     * Holders are recycled, so every branch sets the background and both text views' visibility
     * explicitly, leaving nothing from a previous row.
     */
    fun bind(salesHours: OpeningHours) {
      // Weekday 7 (Sunday) maps to Calendar.SUNDAY, the others are shifted by one
      dayText.text = dateFormatSymbols.weekdays[if (salesHours.weekday == 7) 1 else salesHours.weekday + 1]
      // weekdays is indexed by Calendar day constants, so record weekday 3 reads index 4,
      // Wednesday.
      if (salesHours.weekday == today) {
        rowView.setBackgroundColor(highlightColor)
      } else {
        rowView.setBackgroundColor(Color.WHITE)
      }

      if (salesHours.open) {
        val open1Hour = salesHours.start
        val close1Hour = salesHours.end
        val open2Hour = salesHours.start2
        val close2Hour = salesHours.end2
        // An open day with no times at all shows the all-day label.
        if (open1Hour == null && close1Hour == null && open2Hour == null && close2Hour == null) {
          firstRangeText.setText(R.string.opened_all_days)
          firstRangeText.visibility = View.VISIBLE
          secondRangeText.visibility = View.GONE
        } else {
          var firstTimeSet = false
          var secondTimeSet = false
          // A range is shown only when both its start and end are present; a half-filled range is
          // skipped.
          if (open1Hour != null && close1Hour != null) {
            firstRangeText.text = OccurrenceFormatter.formatTime(open1Hour) + " - " + OccurrenceFormatter.formatTime(close1Hour)
            firstTimeSet = true
          }
          if (open2Hour != null && close2Hour != null) {
            if (firstTimeSet) {
              secondRangeText.text = OccurrenceFormatter.formatTime(open2Hour) + " - " + OccurrenceFormatter.formatTime(close2Hour)
              secondTimeSet = true
            } else {
              firstRangeText.text = OccurrenceFormatter.formatTime(open2Hour) + " - " + OccurrenceFormatter.formatTime(close2Hour)
              firstTimeSet = true
            }
          }
          if (firstTimeSet) {
            firstRangeText.visibility = View.VISIBLE
          } else {
            firstRangeText.visibility = View.GONE
          }
          if (secondTimeSet) {
            secondRangeText.visibility = View.VISIBLE
          } else {
            secondRangeText.visibility = View.GONE
          }
        }
      } else {
        firstRangeText.setText(R.string.closed)
        firstRangeText.visibility = View.VISIBLE
        secondRangeText.visibility = View.GONE
      }
    }
  }
}
