/*
 * Drives a RecyclerView whose list mixes Category and SheetInstance items, choosing one of three
 * row layouts per item. setCategories swaps the list and the style string together and redraws
 * every row. getItemViewType maps each item to a type, onCreateViewHolder inflates the matching
 * layout and sets every row to itemWidth, and onBindViewHolder casts the item back according to
 * the holder class. Categories with a blank image use the plain holder, which also receives the
 * style; the others use the image holder. Sheet rows show the main photo or a placeholder under a
 * caption of up to three lines, and open the sheet when tapped.
 */
package com.mirivia.app720.app.features.wall

import android.graphics.Color
import android.net.Uri
import android.text.Spanned
import android.text.SpannableStringBuilder
import android.text.style.AbsoluteSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.OnClickManager
import com.mirivia.app720.app.features.categories.CategoryClickListener
import com.mirivia.app720.app.features.categories.CategoryImageViewHolder
import com.mirivia.app720.app.features.categories.CategoryViewHolder
import com.mirivia.app720.helper.ImageLoaderHelper
import com.mirivia.app720.helper.OccurrenceFormatter
import com.mirivia.app720.util2.convertSpToPx
import com.mirivia.theswanhotelcollection.R
import com.facebook.drawee.view.SimpleDraweeView
import app.content.model.BusinessProfile
import app.content.model.Category
import app.content.model.SheetInstance

class CategoryAdapter(
    private val activity: AppActivity,
    private val itemWidth: Int,
    private val listener: CategoryClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Null until setCategories is called; getItemCount reports 0 in that case, so the !! lookups
     * in the other methods only run once a list has been set.
     */
    private var items: List<Any>? = null
    /**
     * Only the plain CategoryViewHolder receives this style; the image holder's bind does not take
     * it.
     */
    private var categoriesStyle: String = BusinessProfile.filledStyles

    fun setCategories(items: List<Any>?, categoriesStyle: String) {
        this.items = items
        this.categoriesStyle = categoriesStyle
        // Redraws the whole list with no diffing, so a style change reaches every visible row at
        // once.
        this.notifyDataSetChanged()
    }

    override fun getItemCount() = items?.size ?: 0

    override fun getItemViewType(position: Int): Int {
        // Any item that is neither a Category nor a SheetInstance throws, so callers must pass
        // only those two kinds; for example, a Category whose image is "  " counts as blank and
        // gets TYPE_CATEGORY.
        return when (items!![position]) {
            is Category -> if ((items!![position] as Category).image.isBlank()) TYPE_CATEGORY else TYPE_CATEGORY_IMAGE
            is SheetInstance -> TYPE_SHEET
            else -> throw IllegalStateException()
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Each cast relies on getItemViewType having picked this holder from the same position's
        // item.
        when (holder) {
            is CategoryImageViewHolder -> holder.bind(items!![position] as Category)
            is CategoryViewHolder -> holder.bind(items!![position] as Category, categoriesStyle)
            is SheetFavoriteHolder -> holder.bind(items!![position] as SheetInstance)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder = when (viewType) {
            TYPE_CATEGORY -> {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.holder_category, parent, false)
                CategoryViewHolder(v, activity, listener)
            }
            TYPE_CATEGORY_IMAGE -> {
                val v =
                    LayoutInflater.from(parent.context).inflate(R.layout.holder_category_image, parent, false)
                CategoryImageViewHolder(v, activity, listener)
            }
            TYPE_SHEET -> {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.holder_sheet_favorite_home, parent, false)
                SheetFavoriteHolder(v, activity)
            }
            else -> throw IllegalStateException()
        }

        // Only the width is overridden; the height stays as the inflated layout defines it.
        holder.itemView.layoutParams = holder.itemView.layoutParams.apply {
            width = itemWidth
        }

        return holder
    }

    /**
     * A nested class rather than an inner one, so it is given the activity directly instead of
     * reaching the adapter's copy.
     */
    class SheetFavoriteHolder(v: View, val activity: AppActivity) : RecyclerView.ViewHolder(v) {

        private val imageView = itemView.findViewById<SimpleDraweeView>(R.id.simpleDraweeViewSheetFavoriteHome)
        private val titleView = itemView.findViewById<TextView>(R.id.textViewSheetFavoriteHomeTitle)

        fun bind(sheetInstance: SheetInstance) {
            val sheet = sheetInstance.sheet
            itemView.visibility = View.VISIBLE

            // Uses the first photo flagged isMain; when none is flagged, the placeholder branch
            // runs.
            val mainPhoto = sheet.photos.firstOrNull { it.isMain }

            // White text sits on the legend background over a photo; black text with no background
            // is used over the placeholder.
            var textColor = Color.BLACK
            if (mainPhoto != null) {
                textColor = Color.WHITE
                ImageLoaderHelper.loadHotelImage(
                    activity.dao.realm,
                    activity.appPreferences,
                    mainPhoto,
                    imageView
                )
                titleView.background =
                    ContextCompat.getDrawable(activity, R.drawable.background_legend_photo_category)
            } else {
                // no main photo: show a bundled drawable by its resource id
                val placeholderUri = Uri.Builder().scheme("res").path("2131165525").build()
                imageView.setImageURI(placeholderUri)
                // Clears any legend background left from an earlier bind with a photo, because
                // holders are reused.
                titleView.background = null
            }
            titleView.setTextColor(textColor)

            // The caption is the subtitle, then an optional date line, then an optional time line,
            // each on its own line.
            val content = SpannableStringBuilder()
            content.append(sheet.subtitle)

            var occurrence = sheetInstance.occurrence
            if (occurrence != null) {
                val columnCount = activity.appPreferences.columnCount
                content.append("\n")
                val occurrenceFormatter = OccurrenceFormatter
                val dateText = occurrenceFormatter.formatDateRange(columnCount, occurrence,
                    activity.shortDateFormat, activity.longDateFormat)
                content.append(dateText)
                // After the append, the span runs from length minus dateText.length to length, so
                // it covers only the date; for example, "Spa" plus "\n" gives 4 characters, and a
                // 5-character date spans 4 to 9 at 12sp.
                content.setSpan(
                    AbsoluteSizeSpan(itemView.context.convertSpToPx(12f)),
                    content.length - dateText.length,
                    content.length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )

                // The time line is added only when the formatter returns a non-null range; it is
                // set at 11sp while the subtitle keeps the view's own text size.
                var timeText: String? = occurrenceFormatter.formatTimeRange(occurrence)
                if (timeText != null) {
                    content.append("\n")
                    content.append(timeText)
                    content.setSpan(
                        AbsoluteSizeSpan(itemView.context.convertSpToPx(11f)),
                        content.length - timeText.length,
                        content.length,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                }

            }
            titleView.text = content

            var identifier = sheet.identifier
            // The occurrence id is passed as variationId, or null when the instance has no
            // occurrence.
            itemView.setOnClickListener {
                OnClickManager.openSheet(activity, identifier, null,
                    variationId = sheetInstance.occurrence?.id)
            }

        }
    }

    companion object {
        private const val TYPE_CATEGORY = 0
        private const val TYPE_CATEGORY_IMAGE = 1
        private const val TYPE_SHEET = 2
    }
}
