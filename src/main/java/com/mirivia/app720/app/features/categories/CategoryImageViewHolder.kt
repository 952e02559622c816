package com.mirivia.app720.app.features.categories

import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.download.queryDownload
import app.content.model.Category
import app.content.model.Download
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.util.onClickDebounced as bindDebouncedClick
import com.mirivia.theswanhotelcollection.R
import com.facebook.drawee.view.SimpleDraweeView
import java.io.File

/**
 * Card holder class which displays a category with an image.
 *
 */
class CategoryImageViewHolder(v: View, private val activity: AppActivity, val listener: CategoryClickListener) : RecyclerView.ViewHolder(v) {

    /**
     * Holds the text view that display the category label.
     */
    private val categoryLabel: TextView = itemView.findViewById(R.id.textViewCategoryImage)

    /**
     * Holds the image view that displays the image for the category.
     */
    private val categoryImage: SimpleDraweeView = itemView.findViewById(R.id.simpleDraweeViewCategory)

    /**
     * Binds the data from the category object into this holder.
     *
     * @param category the category to bind
     */
    fun bind(category: Category) {
        // The adapter may have hidden this recycled view for an invisible category, so visibility
        // is restored on every bind.
        itemView.visibility = View.VISIBLE


        // Holds the download for the category image
        val download = activity.dao.realm.queryDownload(Download.ImageRequestKind.categoryImage(), category.id, category.imageName).findFirst()

        // Checks whether there is a download available for this category
        if (download != null && download.downloaded && download.localPath.isNotEmpty()) {

            // Checks whether the file for the download exists on the device
            val file = File(download.localPath)
            // A download can be recorded as complete after its file is gone, so the file is
            // checked before use.
            if (file.exists()) {

                // Uses the downloaded image to display within the view rather than the
                // external URL
                categoryImage.setImageURI(Uri.Builder().scheme("file").path(download.localPath).build())
            } else {

                // No file available on the device, so the external image is used
                categoryImage.setImageURI(Uri.parse(download.url))
            }
        } else {

            // No download available, so the category's image URL is used
            categoryImage.setImageURI(Uri.parse(category.image))
        }

        // Updates the title text for this label
        categoryLabel.text = category.title

        // Holds the category id for the selected category
        val categoryId = category.id

        // When the user clicks on the category then will inform the listener with the
        // id of the category.
        itemView.bindDebouncedClick {
            listener.onCategoryClick(categoryId)
        }
    }

}
