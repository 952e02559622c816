/*
 * Shows other content items as fixed-width cards, each with a title, its main photo and the date
 * of its first occurrence. Tapping a card opens that item as a sheet. setSheets supplies the list
 * and the current sheet id, and then redraws every row. That id goes along with every sheet opened
 * from a card.
 */
package com.mirivia.app720.app.features.sheet

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.content.model.ContentItem
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.OnClickManager
import com.mirivia.app720.helper.ImageLoaderHelper
import com.mirivia.app720.helper.OccurrenceFormatter
import com.mirivia.app720.util.ColorParser
import com.mirivia.app720.util2.setTextOrGone
import com.mirivia.theswanhotelcollection.R
import com.facebook.drawee.view.SimpleDraweeView
import kotlinx.android.synthetic.main.holder_sheet_other.view.*

class OtherSheetAdapter(
    private val activity: AppActivity,
    private val width: Int
) :
    RecyclerView.Adapter<OtherSheetAdapter.OtherSheetViewHolder>() {

    // Null until setSheets runs, so getItemCount reports zero and the non-null assertion in
    // onBindViewHolder is never reached before a list exists.
    private var sheets: List<ContentItem>? = null
    var sheetId: String? = null
        private set
    // Read once from the app preferences when the adapter is built, then used for the date text of
    // every card.
    private val color = ColorParser.parseColor(activity.appPreferences)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OtherSheetViewHolder {
        val viewHolder = OtherSheetViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.holder_sheet_other,
                parent,
                false
            )
        )
        viewHolder.apply {
            // Overrides the layout file's width with the constructor value; for example, a width
            // of 400 px makes every card 400 px wide.
            itemView.layoutParams = itemView.layoutParams.apply { this.width = this@OtherSheetAdapter.width }
        }
        return viewHolder
    }

    override fun getItemCount(): Int {
        return sheets?.size ?: 0
    }

    override fun onBindViewHolder(holder: OtherSheetViewHolder, position: Int) {
        holder.bind(sheets!![position])
    }

    // Every row is redrawn, so a rebound list never shows the cards of an earlier one.
    fun setSheets(sheets: List<ContentItem>, sheetId: String?) {
        this.sheets = sheets
        this.sheetId = sheetId
        notifyDataSetChanged()
    }

    inner class OtherSheetViewHolder constructor(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        private val textViewDate: TextView
        private val textViewTitle: TextView
        private val imageView: SimpleDraweeView

        init {
            textViewDate = itemView.textViewOtherSheetDate
            textViewTitle = itemView.textViewOtherSheetTitle
            imageView = itemView.simpleDraweeViewSheetOther

            // Set once per holder rather than in bind, because the colour is a val and stays the
            // same for the life of the adapter.
            textViewDate.setTextColor(color)
        }

        fun bind(sheet: ContentItem) {
            textViewTitle.text = sheet.subtitle
            // Picks the first photo flagged as main; if none is flagged, null is passed to the
            // image loader.
            val sheetImage = sheet.photos.firstOrNull { it.isMain }
            ImageLoaderHelper.loadHotelImage(
                activity.dao.realm,
                activity.appPreferences,
                sheetImage,
                imageView
            )

            // Only the first occurrence is shown; both format arguments receive the activity's
            // medium date format.
            val occurrence = sheet.occurrences.firstOrNull()
            if (occurrence != null) {
                val columnCount = activity.appPreferences.columnCount
                val shortDateFormat = activity.mediumDateFormat
                val fullDateFormat = activity.mediumDateFormat
                val dateStr =
                    OccurrenceFormatter.formatDateRange(columnCount, occurrence, shortDateFormat, fullDateFormat)
                textViewDate.setTextOrGone(dateStr)
            } else {
                // Set on every bind because holders are reused, so a card with no occurrence must
                // not keep an earlier card's date line.
                textViewDate.visibility = View.GONE
            }

            val identifier = sheet.identifier

            // The identifier is captured at bind time, but sheetId is read from the adapter when
            // the click happens, so a later setSheets changes the id that existing listeners pass.
            itemView.setOnClickListener { OnClickManager.openSheet(activity, identifier, sheetId) }
        }

    }

}
