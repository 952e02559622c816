/*
 * Shows the photos of one content sheet in a swipeable pager with a page indicator and a "picture
 * n/total" toolbar title, and lets the user share the current photo as a file. The sheet id and
 * start position come from the arguments or from saved state. onResume calls loadSheet, whose
 * Realm change listener passes each update of the sheet to setupSheetPhotos, or pops the back
 * stack when the sheet is gone or inactive. currentPosition is copied from the pager in onPause
 * and written out in onSaveInstanceState, so the pager comes back to the same photo. Downloaded
 * photos are kept in tempFiles by URL for repeat shares and deleted in onDestroyView, and views
 * are looked up through findViewCached, whose cache is cleared with the view.
 */
package com.mirivia.app720.app.features.sheetimages

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.mirivia.app720.ViewIds
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.carousel.CarouselPagerAdapter as SliderAdapter
import com.mirivia.app720.app.g.Dismissable
import com.mirivia.app720.util.ColorParser
import com.mirivia.app720.util.ShareIntentBuilder
import com.mirivia.app720.util.ViewPagerCustomDuration
import com.mirivia.app720.util2.convertDpToPixel
import com.mirivia.app720.util2.setTextOrGone
import app.content.model.ContentItem
import app.content.model.SheetImage as SheetPhoto
import com.mirivia.theswanhotelcollection.R
import com.github.chrisbanes.photoview.PhotoView
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import com.google.android.material.tabs.TabLayout
import com.squareup.picasso.Picasso
import com.afollestad.materialdialogs.MaterialDialog
import io.realm.ObjectChangeSet
import java.io.File
import java.util.HashMap

class ImagesSheetFragment : Fragment(), Dismissable {

    /**
     * Maps a photo URL to the cache-dir file it was downloaded into, so sharing the same photo
     * again skips the download; entries are added only after a successful download, and
     * onDestroyView deletes the files but keeps the entries, so dismiss also checks exists().
     */
    private val tempFiles = HashMap<String, File>()
    private lateinit var activity: AppActivity
    private lateinit var sheetId: String
    /**
     * Index of the photo to show: read from the arguments or saved state, updated from the pager
     * in onPause, and reset to 0 by setupSheetPhotos when it is out of range.
     */
    private var currentPosition = 0
    /**
     * Size of the last photo list applied; updateToolbarTitle uses it to choose between the
     * numbered title and the plain one.
     */
    private var photoCount = 0
    /**
     * Only one progress dialog is kept; a new download dismisses the previous one before showing
     * another.
     */
    var progressDialog: MaterialDialog? = null
    /**
     * The live Realm object from loadSheet; keeping it lets onPause and a repeated loadSheet
     * remove its change listener.
     */
    private var sheetSubscription: ContentItem? = null

    companion object {
        val TAG = "ImagesSheetFragment"
        private val ARG_SHEET_ID = "sheetId"
        private val ARG_POSITION = "position"

        /**
         * Both values go into the arguments under the same keys that onCreate and
         * onSaveInstanceState use.
         */
        fun newInstance(sheetId: String, position: Int): ImagesSheetFragment {
            val fragment = ImagesSheetFragment()
            val args = Bundle()
            args.putString(ARG_SHEET_ID, sheetId)
            args.putInt(ARG_POSITION, position)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity = getActivity() as AppActivity
        ColorParser.parseColor(activity.appPreferences)
        // Saved state takes priority, so after recreation the position saved in
        // onSaveInstanceState is used; on first creation the arguments must be present.
        var args = savedInstanceState ?: arguments!!
        sheetId = args.getString(ARG_SHEET_ID)!!
        currentPosition = args.getInt(ARG_POSITION)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_images_sheet, container, false)
    }

    /**
     * Runs on every change notification of the sheet and replaces the adapter's items instead of
     * building a new adapter. For example, a saved position of 5 with a sheet that now has 3
     * photos gives 5 >= 3, so the pager starts at photo 0.
     */
    private fun setupSheetPhotos(sheet: ContentItem) {
        photoCount = sheet.photos.size
        if (currentPosition >= photoCount) {
            currentPosition = 0
        }
        val viewPager = findViewCached<ViewPagerCustomDuration>(ViewIds.viewPagerImages)!!
        val adapter = viewPager.adapter as SliderAdapter<SheetPhoto>
        adapter.updateItems(sheet.photos.toList())
        // The indicator is wired to the pager only when there is more than one photo; with one or
        // no photos it is hidden.
        if (photoCount > 1) {
            val tabLayout = findViewCached<TabLayout>(ViewIds.tabLayoutIndicator)!!
            tabLayout.setVisibility(View.VISIBLE)
            tabLayout.setupWithViewPager(viewPager, true)
        } else {
            val tabLayout = findViewCached<TabLayout>(ViewIds.tabLayoutIndicator)!!
            tabLayout.setVisibility(View.GONE)
        }
        // Jumps without animation, so restoring a position doesn't visibly scroll through the
        // earlier photos.
        viewPager.setCurrentItem(currentPosition, false)
        updateToolbarTitle()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val viewPager = findViewCached<ViewPagerCustomDuration>(ViewIds.viewPagerImages)!!
        // The adapter is created once per view and gets its items later from setupSheetPhotos; the
        // lambda binds each page by setting the legend padding and text and loading the image URL
        // with Picasso.
        viewPager.adapter = SliderAdapter(activity, { viewPhoto: View, photo: SheetPhoto, adapterPosition: Int ->

            val imageViewPhoto = viewPhoto.findViewById<View>(R.id.imageViewSheetPhoto) as PhotoView
            val textViewPhotoLegend = viewPhoto.findViewById<View>(R.id.textViewPhotoLegend) as TextView
            // A single photo has no page indicator below it, so the legend needs less bottom padding
            findViewCached<ViewPagerCustomDuration>(ViewIds.viewPagerImages)?.adapter?.count?.apply {
                if (this == 1) {
                    textViewPhotoLegend.setPadding(textViewPhotoLegend.paddingStart, textViewPhotoLegend.paddingTop, textViewPhotoLegend.paddingEnd, textViewPhotoLegend.context.convertDpToPixel(16.0f))
                } else {
                    textViewPhotoLegend.setPadding(textViewPhotoLegend.paddingStart, textViewPhotoLegend.paddingTop, textViewPhotoLegend.paddingEnd, textViewPhotoLegend.context.convertDpToPixel(60.0f))
                }
            }
            textViewPhotoLegend.setTextOrGone(photo.title)
            Picasso.get().load(photo.url).into(imageViewPhoto)
        }, R.layout.holder_photo_sheet, viewPager = viewPager)
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR)
        // Only page selection is handled, which keeps the toolbar counter in step with swipes.
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                updateToolbarTitle()
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
    }

    /**
     * With photoCount 4 and the pager on item 2, the title is the picture string followed by
     * "3/4"; the pager index starts at 0, hence the + 1.
     */
    fun updateToolbarTitle() {
        if (photoCount > 1) {
            val label = "${activity.getString(R.string.picture)} ${findViewCached<ViewPagerCustomDuration>(ViewIds.viewPagerImages)!!.currentItem + 1}/$photoCount"
            val textViewToolbarTitle = activity.findViewById<TextView>(ViewIds.textViewToolbarTitle)!!
            textViewToolbarTitle.text = label
        } else {
            val textViewToolbarTitle = activity.findViewById<TextView>(ViewIds.textViewToolbarTitle)!!
            textViewToolbarTitle.text = activity.getString(R.string.picture)
        }
    }

    override fun onResume() {
        super.onResume()
        // The orientation is requested again on each resume, not only in onViewCreated.
        getActivity()?.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR)
        // Loads again on every resume because onPause removes the listener.
        loadSheet()
    }

    override fun onPause() {
        sheetSubscription?.removeAllChangeListeners()
        var viewPager = findViewCached<ViewPagerCustomDuration>(ViewIds.viewPagerImages)!!
        val currentItem = viewPager.currentItem
        // Keeps the pager's index so that onSaveInstanceState and the next setupSheetPhotos
        // restore it.
        if (currentItem > -1) {
            currentPosition = currentItem
        }
        super.onPause()
    }

    fun loadSheet() {
        sheetSubscription?.removeAllChangeListeners()
        // findFirstAsync returns an object that is filled in later; the listener runs once it has
        // loaded and again on each change.
        val sheetRealmResults = activity.dao.sheetRepository.queryActiveById(sheetId)
        val sheet = sheetRealmResults.findFirstAsync()
        sheet.addChangeListener { item: ContentItem, changeSet: ObjectChangeSet? ->
            if (!item.isValid || !item.active) {
                activity.supportFragmentManager.popBackStack()
            } else {
                // The share menu item is changed only while this fragment is on top, and its
                // visibility follows hasAudio.
                if (activity.isCurrentFragment(this)) {
                    activity.shareMenuItem?.isVisible = (item.hasAudio)
                }
                setupSheetPhotos(item)
            }
        }
        sheetSubscription = sheet
    }

    // Shares the current photo, downloading it to a temporary file first when it isn't cached yet
    override fun dismiss() {

        // Nothing can be shared before the view exists or after it is gone.
        if (findViewCached<ViewPagerCustomDuration>(ViewIds.viewPagerImages) == null) {
            return
        }
        val currentItem = findViewCached<ViewPagerCustomDuration>(ViewIds.viewPagerImages)!!.currentItem
        if (currentItem > -1) {
            val adapterItems = (findViewCached<ViewPagerCustomDuration>(ViewIds.viewPagerImages)?.adapter as? SliderAdapter<SheetPhoto>)?.items
            if (adapterItems != null) {
                if (adapterItems!!.size > currentItem) {
                    val item = adapterItems!![currentItem]
                    // A Realm object deleted after it was bound is invalid; such a photo, like one
                    // with a blank URL, is not shared.
                    val photo = if (item.isValid) {
                        item
                    } else {
                        null
                    }
                    if (photo != null && !photo.url.isBlank()) {
                        val tempFile = tempFiles.get(photo.url)
                        // A file downloaded earlier that is still on disk is shared straight away
                        // through the FileProvider.
                        if (tempFile != null && tempFile.exists()) {
                            ShareIntentBuilder(activity).apply {
                                setChooserTitle(activity.getString(R.string.share_with))
                                addImage(FileProvider.getUriForFile(activity, "com.mirivia.theswanhotelcollection.fileprovider", tempFile))
                                share()
                            }
                        } else {
                            progressDialog?.dismiss()
                            progressDialog = MaterialDialog.Builder(activity).apply {
                                content(R.string.pleas_wait)
                                progress(true, 100)
                                cancelable(true)
                            }.show()
                            // Keeps the extension of the photo's file name, so "room.jpg" gives
                            // ".jpg", while a name without a dot gives just ".".
                            val suffix = photo.fileName.substringAfterLast('.', "")
                            val temporaryFile = File.createTempFile("temp", ".$suffix", activity.cacheDir)
                            val url = photo.url
                            // TempFileResponse makes Fuel write the body into temporaryFile. The
                            // callback dismisses the progress dialog first, then on success
                            // records the file for reuse and shares it, and on failure shows an
                            // error dialog asking to try again.
                            Fuel.download(url)
                                    .destination(TempFileResponse(temporaryFile))
                                    .response { _, _, result ->
                                        progressDialog?.dismiss()
                                        when (result) {
                                            is Result.Success -> {
                                                tempFiles[url] = temporaryFile
                                                ShareIntentBuilder(activity).apply {
                                                    setChooserTitle(activity.getString(R.string.share_with))
                                                    addImage(FileProvider.getUriForFile(activity, "com.mirivia.theswanhotelcollection.fileprovider", temporaryFile))
                                                    share()
                                                }
                                            }
                                            is Result.Failure -> {
                                                MaterialDialog.Builder(activity).apply {
                                                    title(R.string.error)
                                                    content(R.string.try_again)
                                                    positiveText(android.R.string.ok)
                                                    cancelable(true)
                                                }.show()
                                            }
                                        }
                                    }
                        }
                    }
                }
            }
        }
    }

    override fun onDestroyView() {
        // Stops the adapter's timer so it does not keep running after the view is destroyed.
        var viewPager = findViewCached<ViewPagerCustomDuration>(ViewIds.viewPagerImages)!!
        (viewPager.adapter as? SliderAdapter<*>)?.cancelTimer()

        // Deletes every file downloaded for sharing while this view existed.
        for (entry in tempFiles) {
            val file = entry.value
            if (file.exists()) {
                file.delete()
            }
        }
        super.onDestroyView()
        // The cached views belong to the destroyed hierarchy, so the cache is cleared to keep a
        // new view from getting stale references.
        clearViewCache()
    }

    /**
     * Uses the same keys that onCreate reads, so the sheet and the photo position survive
     * recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(ARG_SHEET_ID, sheetId)
        outState.putInt(ARG_POSITION, currentPosition)
    }

    /**
     * Created on first use by findViewCached and maps a view id to the view found for it.
     */
    private var viewCache: HashMap<Int, View?>? = null

    fun clearViewCache() {
        viewCache?.clear()
    }

    // Looks up a view of the fragment's layout once and caches it by id
    fun <T : View> findViewCached(id: Int): T? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![id]
        if (view == null) {
            // Returns null before the view is created or after it is destroyed, without caching
            // anything.
            val parent: View = getView() ?: return null
            view = parent.findViewById<T>(id)
            // A null result from findViewById is stored too, but a null entry counts as a miss, so
            // the lookup runs again on the next call.
            viewCache!![id] = view
        }
        return view as T?
    }
}
