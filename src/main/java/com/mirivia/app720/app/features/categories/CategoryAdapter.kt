/*
 * Feeds a RecyclerView from a nullable list of Category objects. Each position's view type depends
 * on whether that category's image is blank: a blank image gives a CategoryViewHolder styled with
 * the shared style string, and any other gives a CategoryImageViewHolder. setCategories swaps the
 * list and the style together and redraws every row.
 */
package com.mirivia.app720.app.features.categories

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.content.model.BusinessProfile
import app.content.model.Category
import com.mirivia.app720.app.AppActivity
import com.mirivia.theswanhotelcollection.R

/**
 * Adapter displaying categories.
 */
class CategoryAdapter(onCategoryClickListener: CategoryClickListener, private val activity: AppActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {

        private const val TYPE_CATEGORY = 1
        private const val TYPE_CATEGORY_IMAGE = 2

    }

    /**
     * Holds the categories to display in the adapter.
     */
    private var categories: List<Category>? = null

    /**
     * Holds the category listener for the adapter.
     */
    private var listener: CategoryClickListener= onCategoryClickListener

    /**
     * This style is used until the first setCategories call, and it is passed only to plain
     * holders.
     */
    private var categoriesStyle: String = BusinessProfile.filledStyles

    /**
     * Set the new content of the adapter.
     *
     * @param categories the categories from the content
     */
    fun setCategories(categories: List<Category>?, categoriesStyle: String) {
        this.categories = categories
        this.categoriesStyle = categoriesStyle
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        // A null list reports zero rows, so RecyclerView never asks for a position from it.
        return if (categories != null) categories!!.size else 0
    }

    override fun getItemViewType(position: Int): Int {
        // The !! relies on the zero count above; for example, an image of "  " counts as blank and
        // gives TYPE_CATEGORY.
        return if (categories!![position].image.isNullOrBlank()) TYPE_CATEGORY else TYPE_CATEGORY_IMAGE
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (categories != null) {
            val category = categories!![position]
            if (category.visible) {
                if (holder is CategoryViewHolder) {
                    holder.bind(category, categoriesStyle)
                } else if (holder is CategoryImageViewHolder) {
                    holder.bind(category)
                }
            } else {
                // A hidden category keeps its position but collapses to GONE; each holder's bind
                // sets VISIBLE again, because holders are recycled.
                holder.itemView.visibility = View.GONE
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): RecyclerView.ViewHolder {
        // Any view type other than TYPE_CATEGORY gets the image holder.
        return if (i == TYPE_CATEGORY) {
            CategoryViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.holder_category, parent, false), activity, listener)
        } else {
            CategoryImageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.holder_category_image, parent, false), activity, listener)
        }
    }

}
