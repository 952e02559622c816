package com.mirivia.app720.app.features.categories

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.content.model.BusinessProfile
import app.content.model.Category
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.helper.ColorBlender
import com.mirivia.app720.helper.IconHelper
import com.mirivia.app720.util.onClickDebounced as bindDebouncedClick
import com.mirivia.theswanhotelcollection.R
import com.squareup.picasso.Picasso

/**
 * Card holder class which displays a category.
 */
class CategoryViewHolder(v: View, private val activity: AppActivity, val listener: CategoryClickListener) : RecyclerView.ViewHolder(v) {

    /**
     * Holds the text view that display the category label.
     */
    private val categoryLabel: TextView = itemView.findViewById(R.id.textViewCategory)

    /**
     * Holds the image view that displays the icon for the category.
     */
    private val categoryImage: ImageView = itemView.findViewById(R.id.imageViewCategory)

    /**
     * Binds the data from the category object to display in this holder.
     *
     * @param category the category to display in this holder
     */
    fun bind(category: Category, categoriesStyle: String) {
        // The adapter may have hidden this recycled view for an invisible category, so visibility
        // is restored on every bind.
        itemView.visibility = View.VISIBLE
        // Throws if the category's colour key is missing from the preference colours.
        val color = activity.getAppPreferences().colors[category.color]!!
        // Color without the leading '#', so that an alpha prefix can be added
        val colorStr = color.substring(1)
        Picasso.get().load(IconHelper.instance.getCategoryIconId(activity, category.icon)).into(categoryImage)
        categoryLabel.text = category.title

        val radius = activity.resources.getDimension(R.dimen.wall_card_background_radius)
        // Styles are compared as strings, and any value that is neither solid nor outlined falls
        // through to the last branch.
        if (categoriesStyle == BusinessProfile.filledStyles) {
            categoryLabel.setTextColor(Color.WHITE)
            // The icon is tinted with a 0.8 blend of the category colour and white, so it differs
            // from the solid fill of the same colour.
            categoryImage.setColorFilter(ColorBlender.blendColors(Color.parseColor(color), Color.WHITE, 0.8f), PorterDuff.Mode.SRC_ATOP)
            val background = GradientDrawable()
            background.setColor(Color.parseColor(color))
            // Eight values give the x and y radius for each of the four corners, all equal here.
            background.cornerRadii = floatArrayOf(radius, radius, radius, radius, radius, radius, radius, radius)
            itemView.background = background
        } else if (categoriesStyle == BusinessProfile.outlinedStyles) {
            categoryLabel.setTextColor(Color.BLACK)
            // Prefixing two hex digits gives an ARGB string: "#FF0000" becomes "#24FF0000", with
            // alpha 0x24 (36 of 255). This only parses if the stored colour is "#RRGGBB".
            categoryImage.setColorFilter(Color.parseColor("#24$colorStr"), PorterDuff.Mode.SRC_ATOP)
            val background = GradientDrawable()
            // The dimension is in pixels and is truncated to an int for the stroke width.
            background.setStroke(activity.resources.getDimension(R.dimen.wall_card_rounding_border_width).toInt(), Color.parseColor("#AA$colorStr"))
            background.setColor(Color.WHITE)
            background.cornerRadii = floatArrayOf(radius, radius, radius, radius, radius, radius, radius, radius)
            itemView.background = background
        } else {
            categoryLabel.setTextColor(Color.BLACK)
            categoryImage.setColorFilter(Color.parseColor("#64$colorStr"), PorterDuff.Mode.SRC_ATOP)
            val background = GradientDrawable()
            background.setStroke(activity.resources.getDimension(R.dimen.wall_card_rounding_border_width).toInt(), Color.parseColor("#64$colorStr"))
            background.setColor(Color.parseColor("#24$colorStr"))
            background.cornerRadii = floatArrayOf(radius, radius, radius, radius, radius, radius, radius, radius)
            itemView.background = background
        }

        // Holds the category id for the selected category
        val categoryId = category.id

        // When the user clicks on the category then will inform the listener with the
        // id of the category.
        itemView.bindDebouncedClick {
            listener.onCategoryClick(categoryId)
        }
    }

}
