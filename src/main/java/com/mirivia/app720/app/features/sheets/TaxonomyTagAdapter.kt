/*
 * Lists the tags of one taxonomy as chips, where at most one tag per taxonomy can be selected. The
 * selection lives in the fragment's selectedTaxonomyTags map, keyed by taxonomy id with the tag id
 * as value, so it is shared with that fragment. setData must be called before any rows appear. A
 * click updates the map, rebinds every row, and then forwards the click to the given listener.
 */
package com.mirivia.app720.app.features.sheets

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.content.model.SheetStep
import app.content.model.SheetTag2
import com.mirivia.app720.ViewIds
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.util.ColorParser
import com.mirivia.app720.util2.convertDpToPixel
import com.mirivia.theswanhotelcollection.R

class TaxonomyTagAdapter(val activity: AppActivity, val sheetsFragment: SheetsFragment, val onClickListener: View.OnClickListener) : RecyclerView.Adapter<TaxonomyTagAdapter.TagViewHolder>() {

    inner class TagViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val textView: TextView

        init {
            textView = itemView.findViewById(ViewIds.textViewTaxonomyTag)
        }

        fun bind(taxonomy: SheetStep, taxonomyTag: SheetTag2) {
            textView.setOnClickListener {
                // Clicking a tag that is not the taxonomy's selected one selects it and replaces
                // any other tag of the same taxonomy; clicking the selected tag removes the
                // taxonomy's entry.
                val selectedTag = sheetsFragment.selectedTaxonomyTags[taxonomy.id]
                if (selectedTag == null || selectedTag != taxonomyTag.id) {
                    sheetsFragment.selectedTaxonomyTags[taxonomy.id] = taxonomyTag.id
                } else {
                    sheetsFragment.selectedTaxonomyTags.remove(taxonomy.id)
                }

                // All rows are rebound so that the tag which lost its selection is redrawn too,
                // before the listener sees the new state.
                notifyDataSetChanged()
                onClickListener.onClick(textView)
            }

            val selectedTag = sheetsFragment.selectedTaxonomyTags[taxonomy.id]

            textView.setText(taxonomyTag.title)
            // The layout background must be a GradientDrawable, or this cast throws; its fill and
            // its 1-pixel stroke are changed in place.
            val drawable = textView.background as GradientDrawable
            if (selectedTag == null || selectedTag != taxonomyTag.id) {
                textView.setTextColor(darkTextColor)
                drawable.setColor(Color.WHITE)
                drawable.setStroke(1, darkTextColor)
            } else {
                textView.setTextColor(Color.WHITE)
                // colorIndex 0 uses the light grey; any other value is a 1-based index into the
                // palette from the preferences, so colorIndex 3 reads entry 2.
                val color = when {
                    taxonomyTag.colorIndex == 0 -> lightTextColor
                    else -> ColorParser.parseColorAt(activity.getAppPreferences(), taxonomyTag.colorIndex-1)
                }

                drawable.setColor(color)
                drawable.setStroke(1, color)
            }
        }
    }

    private var taxonomy: SheetStep? = null
    private var tags: List<SheetTag2>? = null
    val lightTextColor: Int
    val darkTextColor: Int

    private val tagMargin = activity.convertDpToPixel(12f)

    init {
        lightTextColor = androidx.core.content.ContextCompat.getColor(activity, R.color.colorGreyLight)
        darkTextColor = androidx.core.content.ContextCompat.getColor(activity, R.color.colorGreyDark)
    }

    fun setData(taxonomy: SheetStep, tags: List<SheetTag2>) {
        this.taxonomy = taxonomy
        this.tags = tags

        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return tags?.size ?: 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TagViewHolder {
        return TagViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.viewholder_taxonomy_tag, parent, false)
        )
    }

    override fun onBindViewHolder(holder: TagViewHolder, position: Int) {
        val tax = taxonomy
        val tags = tags

        // Before setData both fields are null, getItemCount returns 0, and nothing is bound.
        if (tax != null && tags != null) {
            val view = holder.itemView
            val lParams = holder.itemView.layoutParams as RecyclerView.LayoutParams
            // The first chip gets a left margin and the last gets a right one, which pads both
            // ends of the row. A list of one matches position 0 first, so it gets only the left
            // margin.
            when (position) {
                0 -> {
                    lParams.setMargins(tagMargin, 0, 0, 0)
                }
                itemCount - 1 -> {
                    lParams.setMargins(0, 0, tagMargin, 0)
                }
                else -> {
                    lParams.setMargins(0, 0, 0, 0)
                }
            }
            view.layoutParams = lParams

            holder.bind(tax, tags[position])
        }
    }
}
