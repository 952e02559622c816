/*
 * Shows a mixed list of sheet rows, section headers and a footer legend in a RecyclerView, and
 * supplies divider drawables to a decoration. setItems replaces the list and refreshes everything.
 * getItemViewType maps each item to one of four view types, onCreateViewHolder inflates the
 * matching layout, and onBindViewHolder casts the item to match its holder. Row values are looked
 * up for the clientId given at construction, and both divider drawables are loaded from the
 * activity on first use.
 */
package com.mirivia.app720.app.features.section

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.mirivia.app720.ViewIds
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.features.sheet.SheetFragment
import com.mirivia.app720.util.divider.DividerProvider
import app.content.model.ChoiceField as TechSheetRow
import com.mirivia.theswanhotelcollection.R

/**
 * Items mix three kinds: TechSheetRow, SheetFragment.SectionHeader and String (the footer legend).
 * Any other kind throws in getItemViewType.
 */
class SectionAdapter(val activity: AppActivity, val clientId: String?) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), DividerProvider {

    /**
     * Loaded once on first request; the !! throws if the drawable resource cannot be resolved.
     */
    val dividerDrawable: Drawable by lazy {
        ContextCompat.getDrawable(activity, R.drawable.divider_grey_medium_dark_1px)!!
    }

    val marginDividerDrawable: Drawable by lazy {
        ContextCompat.getDrawable(activity, R.drawable.divider_margin_start_1px)!!
    }

    // The divider between the first two items is inset, all others span the full width
    override fun getDividerAbove(position: Int, index: Int): Drawable? {
        // Only the pairs (index 0, position 1) and (index 1, position 0) get the inset drawable;
        // any other pair, such as index 2 with position 0, gets the full-width one.
        return when {
            index == 0 && position == 1 -> marginDividerDrawable
            index == 1 && position == 0 -> marginDividerDrawable
            else -> dividerDrawable
        }
    }

    /**
     * This method and the two below ignore position: last and within-group dividers are full
     * width, and the first divider is inset.
     */
    override fun getLastDivider(position: Int): Drawable? {
        return dividerDrawable
    }

    override fun getFirstDivider(position: Int): Drawable? {
        return marginDividerDrawable
    }

    override fun getDividerWithinGroup(position: Int): Drawable? {
        return dividerDrawable
    }

    inner class TechRowHolder(v: View) : RecyclerView.ViewHolder(v) {

        private val titleView: TextView
        private val valueView: TextView

        init {
            // Looked up once per holder so bind only sets text; both row layouts, long and short,
            // must contain these two ids.
            titleView = itemView.findViewById(R.id.textViewTitle)
            valueView = itemView.findViewById(R.id.textViewValue)
        }

        fun bind(ficheTechniqueRow: TechSheetRow) {
            titleView.text = ficheTechniqueRow.getTitle()
            // Shows the value stored for this page's client, then defaultValue; if both are null
            // the field is cleared rather than keeping recycled text.
            val value = ficheTechniqueRow.getValues().firstOrNull { it.clientId == clientId }?.value ?: ficheTechniqueRow.getDefaultValue()
            valueView.text = value ?: ""
        }

    }

    inner class LegendHolder(v: View) : RecyclerView.ViewHolder(v) {

        private val legendView: TextView = itemView.findViewById(ViewIds.textViewLegend)

        fun bind(legend: String) {
            legendView.text = legend
        }
    }

    inner class HeaderHolder(v: View) : RecyclerView.ViewHolder(v) {

        /**
         * Assumes the header layout's root view is itself a TextView; any other root throws
         * ClassCastException here.
         */
        fun bind(title: String) {
            (itemView as TextView).text = title
        }
    }

    /**
     * Null until the first setItems, and getItemCount reports 0 while it is null.
     */
    private var items: List<Any>? = null

    fun setItems(items: List<Any>) {
        this.items = items
        // No diff is computed, so every visible row is rebound on each update.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    override fun getItemViewType(position: Int): Int {
        // Throws only if called before setItems; with no items, getItemCount is 0, so RecyclerView
        // has no position to ask about.
        val item = items?.get(position) ?: throw IllegalStateException()
        // A LONGTEXT_TYPE row gives 0 and the long-text layout; any other row type, such as
        // TEXT_TYPE, gives 1 and the short-text layout.
        return when (item) {
            is TechSheetRow -> if (item.getType() == TechSheetRow.LONGTEXT_TYPE) 0 else 1
            is SheetFragment.SectionHeader -> 2
            is String -> 3
            else -> throw IllegalStateException()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // These numbers must match those returned by getItemViewType, or the else branch throws.
        return when (viewType) {
            0 -> TechRowHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.viewholder_row_long_text,
                    parent,
                    false
                )
            )
            1 -> TechRowHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.viewholder_row_short_text,
                    parent,
                    false
                )
            )
            2 -> HeaderHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.viewholder_sheet_content_header_title,
                    parent,
                    false
                )
            )
            3 -> LegendHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.viewholder_section_legend,
                    parent,
                    false
                )
            )
            else -> throw IllegalStateException()
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The early return skips binding when the position lies past the current list.
        items?.let { items ->
            if (position >= items.size) return
            // The view type ties each holder to its item kind, so the casts hold; a mismatched
            // item would throw ClassCastException.
            when (holder) {
                is HeaderHolder -> holder.bind((items[position] as SheetFragment.SectionHeader).title)
                is TechRowHolder -> holder.bind(items[position] as TechSheetRow)
                is LegendHolder -> holder.bind(items[position] as String)
            }
        }
    }


}
