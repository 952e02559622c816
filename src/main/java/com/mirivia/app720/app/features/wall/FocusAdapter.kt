/*
 * Feeds a RecyclerView with a mix of String items and content items imported as Sheet, both
 * inflated from the same focus_sheet layout. The item type is chosen from the item's runtime
 * class, and every row is given itemWidth as its width and two-thirds of it as its height. String
 * rows hide the title and show the app-level image set in preferences. Sheet rows show the main
 * photo and the subtitle and open the sheet when tapped. setItems replaces the list and redraws
 * every row.
 */
package com.mirivia.app720.app.features.wall

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mirivia.app720.ViewIds
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.OnClickManager
import com.mirivia.app720.helper.ImageLoaderHelper
import com.mirivia.theswanhotelcollection.R
import com.facebook.drawee.view.SimpleDraweeView
import app.content.model.Download
import app.content.model.ContentItem as Sheet
import app.download.queryDownloadDownloaded

class FocusAdapter(val activity: AppActivity, private val itemWidth: Int) : androidx.recyclerview.widget.RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Null until setItems is called, when getItemCount reports 0.
     */
    private var items: List<Any>? = null

    fun setItems(items: List<Any>?) {
        this.items = items
        this.notifyDataSetChanged()
    }

    override fun getItemCount() = items?.size ?: 0

    override fun getItemViewType(position: Int): Int {
        // Items of any other class throw, so only Strings and Sheets may be passed.
        return when(items!![position]) {
            is String -> TYPE_FOCUS_TEXT
            is Sheet -> TYPE_FOCUS_SHEET
            else -> throw IllegalStateException()
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is FocusTextHolder -> holder.bind(items!![position] as String)
            is FocusSheetHolder -> holder.bind(items!![position] as Sheet)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder = when(viewType) {
            TYPE_FOCUS_TEXT -> {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.focus_sheet, parent, false)
                FocusTextHolder(v)
            }
            TYPE_FOCUS_SHEET -> {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.focus_sheet, parent, false)
                FocusSheetHolder(v)
            }
            else -> throw IllegalStateException()
        }

        holder.itemView.layoutParams = holder.itemView.layoutParams.apply {
            width = itemWidth
            // Integer division truncates; for example, itemWidth 300 gives 200, and 301 gives 602
            // / 3 = 200.
            height = itemWidth * 2 / 3
        }

        return holder
    }

    inner class FocusTextHolder(v: View) : RecyclerView.ViewHolder(v) {

        private val imageView = itemView.findViewById<SimpleDraweeView>(ViewIds.simpleDraweeViewFocus)
        private val titleView = itemView.findViewById<TextView>(ViewIds.textViewFocus)

        /**
         * Draws on preferences rather than on the passed text: the title is hidden and only the
         * configured image is shown.
         */
        fun bind(text: String) {
            titleView.visibility = View.GONE
            val imageURI = activity.appPreferences.imageURI
            // The image is loaded only when preferences hold a non-blank URI.
            if (!imageURI.isBlank()) {
                // Looks up a downloaded record of the appImage kind for the app's localId (as a
                // string) and imageName; findFirst may return null, and that result is handed to
                // loadImage together with the URI.
                var imageRequest = activity.dao.realm.queryDownloadDownloaded(
                    Download.ImageRequestKind.appImage(),
                    activity.appPreferences.localId.toString(),
                    activity.getAppPreferences().imageName).findFirst()
                ImageLoaderHelper.loadImage(imageRequest, imageURI, imageView)
            }
            // Text rows do not respond to taps.
            itemView.setOnClickListener(null)
        }
    }

    inner class FocusSheetHolder(v: View) : RecyclerView.ViewHolder(v) {

        private val imageView = itemView.findViewById<SimpleDraweeView>(ViewIds.simpleDraweeViewFocus)
        private val titleView = itemView.findViewById<TextView>(ViewIds.textViewFocus)

        fun bind(sheet: Sheet) {

            // The main photo may be null, because firstOrNull finds none, and it is passed on
            // unchanged.
            ImageLoaderHelper.loadHotelImage(activity.dao.realm, activity.getAppPreferences(), sheet.photos.firstOrNull { it.isMain }, imageView, false)
            titleView.text = sheet.subtitle
            titleView.visibility = View.VISIBLE

            var identifier = sheet.identifier
            // The identifier is captured at bind time, and each bind installs a fresh listener for
            // the item now shown.
            itemView.setOnClickListener {
                OnClickManager.openSheet(activity, identifier,null)
            }
        }
    }

    companion object {
        private const val TYPE_FOCUS_TEXT = 0
        private const val TYPE_FOCUS_SHEET = 1
    }
}
