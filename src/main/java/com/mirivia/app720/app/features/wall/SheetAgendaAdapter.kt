/*
 * Shows sheet instances as fixed-size agenda boxes in a RecyclerView, each with a title, an
 * optional start/end date block and optional hours. setSheetInstances stores the list and rebinds
 * everything. onCreateViewHolder inflates a box sized from the adapter's width, and
 * onBindViewHolder passes each instance to the holder's bind. bind picks the dated or undated
 * layout depending on whether the sheet has a matching occurrence, and sets the click that opens
 * the sheet. setDayMonthText builds the date text using the adapter's accent color and shared
 * formats.
 */
package com.mirivia.app720.app.features.wall

import android.graphics.Typeface
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.OnClickManager
import com.mirivia.app720.ViewIds
import com.mirivia.app720.helper.OccurrenceFormatter
import com.mirivia.app720.util2.convertSpToPx
import com.mirivia.app720.util2.setTextOrGone
import com.mirivia.theswanhotelcollection.R

import app.content.model.SheetInstance

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Adapter showing sheet instances as agenda boxes
 */
class SheetAgendaAdapter(val activity : AppActivity, private val itemWidth: Int) : RecyclerView.Adapter<SheetAgendaAdapter.AgendaViewHolder>() {

    /**
     * Stays null until setSheetInstances is called; a null list and an empty list both give an
     * item count of zero.
     */
    private var mSheetInstances: List<SheetInstance>? = null
    private val accentColor: Int = activity.themeColor
    /**
     * All holders share these formats: "dd" gives a two-digit day of the month and "MMM" a short
     * month name in the default locale.
     */
    val dayFormat = SimpleDateFormat("dd", Locale.getDefault())
    val monthFormat = SimpleDateFormat("MMM", Locale.getDefault())

    /**
     * The view holder for the holder_sheet_agenda layout
     */
    inner class AgendaViewHolder(v: View, width: Int, isTablet : Boolean) : RecyclerView.ViewHolder(v) {

        private val dateLayout: LinearLayout = itemView.findViewById(ViewIds.linearLayoutDate)
        private val dateStartView: TextView = itemView.findViewById(ViewIds.textViewDateStart)
        private val dotsView : View = itemView.findViewById(ViewIds.textViewDots)
        private val dateEndView: TextView = itemView.findViewById(ViewIds.textViewDateEnd)
        val titleView: TextView = itemView.findViewById(ViewIds.textViewTitle)
        val hoursView: TextView = itemView.findViewById(ViewIds.textViewSheetAgendaHours)

        // Each box gets a 3:2 ratio: a width of 300 px gives a height of 300*2/3 = 200 px, and
        // because of integer division a width of 301 px also gives 200.
        init {
            val params = itemView.layoutParams
            params.width = width
            params.height = width * 2 / 3
            itemView.layoutParams = params
        }

        /**
         * Bind a sheet to this holder
         */
        fun bind(sheetInstance: SheetInstance) {
            val sheet = sheetInstance.sheet
            titleView.text = sheet.subtitle

            val selected = sheetInstance.occurrence
            // The occurrence is looked up on the sheet by the selected id, and a null selection
            // passes null to findOccurrence.
            val occurrence = sheet.findOccurrence(selected?.id)
            val sheetIdentifier = sheet.identifier
            // With an occurrence, the date block, hours and variation-aware click are set; without
            // one, the date block and hours are hidden and the click opens the sheet with no
            // variation.
            if (occurrence != null) {
                val dayStartTime = activity.getAppPreferences().columnCount
                val startDate =
                    OccurrenceFormatter.getStartDate(occurrence, dayStartTime)
                val endDate = OccurrenceFormatter.getEndDate(occurrence, dayStartTime)
                setDayMonthText(dateStartView, dayFormat.format(startDate), monthFormat.format(startDate).uppercase(Locale.getDefault()))
                // With no end date the box shows only the start date, and INVISIBLE rather than
                // GONE keeps the space of the dots and the end date.
                if (endDate != null) {
                    setDayMonthText(dateEndView, dayFormat.format(endDate), monthFormat.format(endDate).uppercase(Locale.getDefault()))
                    dotsView.visibility = View.VISIBLE
                    dateEndView.visibility = View.VISIBLE
                } else {
                    dotsView.visibility = View.INVISIBLE
                    dateEndView.visibility = View.INVISIBLE
                }
                dateLayout.visibility = View.VISIBLE
                itemView.setOnClickListener {
                    OnClickManager.openSheet(activity, sheetIdentifier, null, variationId = sheetInstance.occurrence?.id)
                }
                hoursView.setTextOrGone(OccurrenceFormatter.instance.formatTimeRange(occurrence))
            } else {
                itemView.setOnClickListener {
                    OnClickManager.instance.openSheet(activity, sheetIdentifier, null)
                }
                dateLayout.visibility = View.GONE
                hoursView.visibility = View.GONE
            }

            // Limit the title to the lines that fit, leaving one line for the hours when shown
            titleView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int,
                                            oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                    // The listener removes itself first so it runs once, because changing lines
                    // and text below starts another layout pass.
                    titleView.removeOnLayoutChangeListener(this)
                    val lineHeight: Int = titleView.lineHeight
                    // Integer division counts only whole lines, so a title 100 px tall with 24 px
                    // lines fits 4.
                    var maxNumLines: Int = titleView.height / lineHeight
                    // Lines are reset only when the laid-out count differs. When hours are visible
                    // one line is left for them, but at least one line remains, so 4 becomes 3
                    // while 1 stays 1.
                    if (titleView.lineCount != maxNumLines) {
                        titleView.setLines(
                            if (hoursView.visibility == View.VISIBLE) (maxNumLines - 1).coerceAtLeast(1) else maxNumLines
                        )
                        titleView.ellipsize = TextUtils.TruncateAt.END
                        // The text is set again after the line count and ellipsize change, so it
                        // is measured anew and cut with an ellipsis at the end.
                        titleView.text = sheet.subtitle

                        // Refresh the hours view after the title lines changed
                        hoursView.post(object : Runnable {
                            // Posted so it runs after the current layout work, and the hours view
                            // is re-laid out only when it is visible.
                            override fun run() {
                                if (hoursView.visibility == View.VISIBLE) {
                                    hoursView.invalidate()
                                    hoursView.requestLayout()
                                }
                            }
                        })
                    }
                }
            })
        }
    }

    /**
     * Set a spanned text with the day above the month on the given view
     */
    private fun setDayMonthText(dateView: TextView, day: String, month: String) {
        // The newline sits at index day.length and gets no span, so the day covers 0 until
        // day.length and the month covers day.length + 1 to the end; in "07\nMAR" the day is 0..2
        // and the month is 3..6.
        val text = "$day\n$month"
        val spannableString = SpannableString(text)
        // The day is drawn at 26 sp converted to pixels, in the accent color and bold, while the
        // month gets only the 12 sp size.
        spannableString.setSpan(
            AbsoluteSizeSpan(dateView.context.convertSpToPx(26.0f)), 0, day.length,
            0
        )
        spannableString.setSpan(
            ForegroundColorSpan(accentColor),
            0,
            day.length,
            0)

        spannableString.setSpan(
            StyleSpan(Typeface.BOLD),
            0,
            day.length,
            0
        )
        spannableString.setSpan(
            AbsoluteSizeSpan(dateView.context.convertSpToPx(12.0f)),
            day.length + 1,
            text.length,
            0
        )
        dateView.text = spannableString
    }

    /**
     * Set the sheets to show in the adapter
     * @param sheetInstances The instance sheets to show
     */
    fun setSheetInstances(sheetInstances: List<SheetInstance>?) {
        // notifyDataSetChanged rebinds every visible box because no per-item changes are computed.
        mSheetInstances = sheetInstances
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = mSheetInstances?.size ?: 0

    override fun onBindViewHolder(holder: AgendaViewHolder, position: Int) {
        // The non-null assertion holds because getItemCount returns 0 while the list is null, so
        // no position is bound then.
        holder.bind(mSheetInstances!![position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AgendaViewHolder {
        // The view is inflated against the parent without attaching, so it has layoutParams for
        // the holder's init to resize before the RecyclerView attaches it.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.holder_sheet_agenda, parent, false)
        val isTablet: Boolean = activity.resources.getBoolean(R.bool.isTablet)
        return AgendaViewHolder(view, itemWidth, isTablet)
    }
}
