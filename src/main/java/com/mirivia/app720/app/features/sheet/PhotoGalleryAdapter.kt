/*
 * Shows a content item's images in a grid of fixed-size cells, each of which opens the item's
 * schedule view at that image's index when tapped. The cell size is computed once, when the
 * adapter is built, from the screen width and a column count of 4 on tablets or 3 otherwise. Every
 * cell then uses that size as its height. The image list is replaced as a whole through setPhotos.
 */
package com.mirivia.app720.app.features.sheet

import android.graphics.Point
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.OnClickManager
import com.mirivia.app720.helper.ImageLoaderHelper
import com.mirivia.app720.util2.convertDpToPixel
import com.mirivia.theswanhotelcollection.R
import app.content.model.SheetImage

class PhotoGalleryAdapter(
    private val activity: AppActivity,
    sheetId: String
) : RecyclerView.Adapter<PhotoGalleryAdapter.PhotoViewHolder>() {
    inner class PhotoViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val imageView: ImageView = itemView.findViewById(R.id.imageViewPhoto)

        init {
            // Each cell fills the width it is given and is columnWidth pixels tall.
            itemView.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, columnWidth)
        }

        fun bindPhoto(image: SheetImage, index: Int) {
            ImageLoaderHelper.loadHotelImage(activity.dao.realm, activity.appPreferences, image, imageView)

            // The image's own sheetId and the bound position are captured at bind time, so a
            // recycled holder opens the image it currently shows.
            val floorId = image.sheetId
            imageView.setOnClickListener {
                OnClickManager.openSheetSchedule(activity, floorId, index)
            }
        }
    }

    var columnWidth: Int
    private var photos: List<SheetImage>? = null

    /**
     * Example: a screen 1080 px wide, 4dp converting to about 10 px and 3 columns gives (1080 -
     * 10) / 3 = 356 px after integer division.
     */
    init {
        val windowManager = activity.windowManager
        val display = windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)

        val numberOfColumns = if (activity.resources.getBoolean(R.bool.isTablet)) 4 else 3
        val padding = activity.convertDpToPixel(4f)

        columnWidth = (size.x - padding) / numberOfColumns
    }

    override fun onBindViewHolder(holder: PhotoViewHolder, position: Int) {
        // With no photos set, itemCount is 0 and nothing is bound.
        photos?.let { h ->
            holder.bindPhoto(
                h[position],
                position
            )
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoViewHolder {
        val view = LayoutInflater.from(
                parent.context).inflate(R.layout.holder_gallery_photo, parent, false)
        return PhotoViewHolder(view)
    }

    /**
     * Passing null clears the grid.
     */
    fun setPhotos(photoList: List<SheetImage>?) {
        photos = photoList
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return photos?.size ?: 0
    }
}
