/*
 * Lists a sheet's occurrences as tinted rows showing their time range, with an all-day label when
 * there is no range. Tapping a row opens a bottom sheet of options for that occurrence.
 * setOccurrences replaces the list and redraws all rows, and a null list shows no rows. The
 * fragment and sheet id given at construction are passed to every options sheet, together with the
 * tapped occurrence's id.
 */
package com.mirivia.app720.app.features.sheet

import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.content.model.SheetOccurrence
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.helper.OccurrenceFormatter
import com.mirivia.theswanhotelcollection.R

class SheetOccurrenceAdapter(
    val activity: AppActivity,
    val fragment: Fragment,
    val color: Int,
    sheetTitle: String,
    val sheetId: String
) : RecyclerView.Adapter<SheetOccurrenceAdapter.OccurrenceViewHolder>() {

    /**
     * Null until setOccurrences gets a list; while it is null the count is zero, so the assertion
     * in onBindViewHolder is not reached.
     */
    private var occurrences: List<SheetOccurrence>? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OccurrenceViewHolder {
        return OccurrenceViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.viewholder_sheet_occurrence,
                parent,
                false
            )
        )
    }

    override fun getItemCount(): Int {
        return occurrences?.size ?: 0
    }

    override fun onBindViewHolder(holder: OccurrenceViewHolder, position: Int) {
        holder.bind(occurrences!![position])
    }

    fun setOccurrences(occurrences: List<SheetOccurrence>?) {
        this.occurrences = occurrences
        notifyDataSetChanged()
    }

    inner class OccurrenceViewHolder constructor(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        /**
         * Tints the background once per holder; the cast requires the row layout's background to
         * be a GradientDrawable and throws otherwise.
         */
        init {
            (itemView.background as GradientDrawable).setColorFilter(
                color,
                PorterDuff.Mode.SRC_ATOP
            )
        }

        /**
         * The row view itself must be a TextView; when formatTimeRange returns null, the localized
         * all-day string is shown instead.
         */
        fun bind(sheetOccurrence: SheetOccurrence) {
            (itemView as TextView).text = OccurrenceFormatter.formatTimeRange(sheetOccurrence)
                    ?: itemView.context.getString(R.string.all_the_day)
            // A new options fragment is built on each tap, keyed by this occurrence's id, and
            // shown under a fixed tag.
            itemView.setOnClickListener {
                BottomSheetOptionsFragment.newInstance(
                    fragment,
                    sheetId,
                    sheetOccurrence.id
                ).show(activity.supportFragmentManager, BottomSheetOptionsFragment.fragmentTag)
            }
        }
    }
}
