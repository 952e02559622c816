/*
 * Shows one content item, loaded by its identifier from Realm, either as a photo grid or as a
 * detail page. The detail page has a photo carousel, header fields, an action button, a floating
 * button menu and a list of content sections. The identifier and mode flags come from the
 * arguments built by newInstance, are saved again in onSaveInstanceState, and are read back in
 * onCreate. On each resume, observeCategories watches all categories; every change re-runs
 * observeSheet, whose listener calls updateSheet and then bindSheet to refill the views, while
 * observeAds queues a popup for an unseen ad. onPause removes these listeners and pending
 * callbacks, so updates only arrive between resume and pause.
 */
package com.mirivia.app720.app.features.sheet

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import androidx.core.view.ViewCompat

import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.OnClickManager
import com.mirivia.app720.app.carousel.CarouselPagerAdapter
import com.mirivia.app720.app.g.Source
import com.mirivia.app720.app.features.audio.AudioInfo
import com.mirivia.app720.app.features.audio.AudioPlayer
import com.mirivia.app720.app.features.audio.AudioPlayerView
import com.mirivia.app720.app.features.audio.FloatingAudioView
import com.mirivia.app720.app.features.productsheet.ProductSheetFragment
import com.mirivia.app720.app.features.sheet.BottomSheetOptionsFragment as OccurrenceRequest
import com.mirivia.app720.util.ViewPagerCustomDuration
import com.mirivia.app720.util2.convertDpToPixel
import com.mirivia.app720.util2.screenWidthInPixel
import com.mirivia.app720.util2.getLatLng
import com.mirivia.app720.util2.setTextOrGone
import com.mirivia.app720.helper.FavoriteButtons
import com.mirivia.app720.helper.OccurrenceFormatter
import com.mirivia.app720.helper.PriceFormatter
import com.mirivia.app720.helper.PubImageHelper
import com.mirivia.app720.helper.SheetShareHelper
import com.mirivia.app720.helper.TaxonomyTagHelper
import com.mirivia.app720.helper.UiStyleHelper
import com.mirivia.app720.model.MessageBody
import com.mirivia.app720.util.GridSpacingItemDecoration
import com.mirivia.app720.util.ColorParser
import com.mirivia.app720.util.divider.DividerItemDecoration as HeaderItemDecoration
import com.mirivia.app720.helper.CalendarUtils
import app.content.model.Ad
import app.content.model.Category
import app.content.model.ContentItem
import app.content.model.DataSource
import app.content.model.Download
import app.content.model.Favorite
import app.content.model.SheetImage
import app.download.postSort
import app.download.isActiveAndAllowed
import app.download.queryDownloadDownloaded
import com.mirivia.theswanhotelcollection.R
import com.github.chrisbanes.photoview.PhotoView
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.squareup.picasso.Picasso

import io.realm.OrderedRealmCollectionChangeListener
import io.realm.RealmObjectChangeListener
import io.realm.RealmResults

import kotlinx.android.synthetic.main.fragment_sheet.*

import java.io.File
import java.util.Date

/**
 * The Source members are backed by the available flag and sheetTitle, both written only by
 * updateSheet.
 */
class SheetFragment: Fragment(), Source {
    /**
     * Set by updateSheet: false when a live, active and allowed item is bound, and true only when
     * the item is missing or not allowed while another fragment is current.
     */
    private var available = false
    /**
     * Subtitle of the last bound item, returned by getLabel; it stays empty until the first
     * successful bind.
     */
    private var sheetTitle = ""

    override fun isAvailable(): Boolean = available

    override fun getLabel(): String = sheetTitle


    private lateinit var appActivity: AppActivity
    /**
     * Read in onCreate with a non-null assertion, so a bundle without "sheet_id" makes onCreate
     * throw; other classes can read it but only this fragment sets it.
     */
    var sheetId = ""
        private set
    private var categoryId: String? = null
    private var techSheetClientId: String? = null
    private var sheetOccurrenceId: String? = null
    /**
     * Parsed once in onCreate from the app preferences, then used to tint the price, the place and
     * schedule icons, the floating buttons and the tour bar.
     */
    private var accentColor = 0
    /**
     * Fixed per instance, since newInstance derives it from the item type; onCreateView and
     * onViewCreated use it to choose which layout branch to keep and set up.
     */
    private var isGallery = false
    /**
     * Passed to queryByCategory when bindSheet loads the other items of the same category.
     */
    private var isAgendaFutur = true
    /**
     * These three flags are computed in bindSheet and read by openFabMenu to decide which small
     * buttons to reveal; before the first bind all are false, so opening the menu reveals nothing.
     */
    private var favoriteVisible = false
    private var agendaVisible = false
    private var shareVisible = false
    /**
     * openFabMenu sets this true and hideMenuButtons sets it false; the delayed reveal tasks check
     * it so a button does not appear after the menu was closed.
     */
    var menuOpen = false
        private set

    /**
     * Created by the ad listener the first time an unseen ad arrives and reused afterwards;
     * onPause clears its queue.
     */
    var sheetHandler: Handler? = null

    /**
     * The three live query handles are kept so that their change listeners can be removed on
     * pause, or before a new query replaces them.
     */
    private var adResults: RealmResults<Ad>? = null
    private var sheetResults: RealmResults<Category>? = null
    private var sheetRealm: ContentItem? = null
    /**
     * Posts the staggered reveals of the menu buttons; hideMenuButtons clears all of them at once.
     */
    private val menuHandler = Handler()

    /**
     * Saved state takes precedence over the arguments; if neither bundle exists, the !! below
     * throws.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The cast throws if the host is not an AppActivity, and every later call that goes
        // through appActivity relies on it.
        appActivity = activity as AppActivity
        accentColor = ColorParser.parseColor(appActivity.getAppPreferences())

        val bundle = (savedInstanceState ?: arguments)!!

        with(bundle) {
            sheetId = getString("sheet_id")!!
            categoryId = getString("categoryId")
            isGallery = getBoolean("isGallery")
            techSheetClientId = getString("techSheetClientId")
            sheetOccurrenceId = getString("sheetOccurrenceId")
            isAgendaFutur = getBoolean("isAgendaFutur")
        }
    }

    /**
     * Writes the same six keys that onCreate reads, so a recreated fragment shows the same item,
     * occurrence and mode.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        with(outState) {
            putString("sheet_id", sheetId)
            putString("categoryId", categoryId)
            putBoolean("isGallery", isGallery)
            putString("techSheetClientId", techSheetClientId)
            putString("sheetOccurrenceId", sheetOccurrenceId)
            putBoolean("isAgendaFutur", isAgendaFutur)
        }
    }

    /**
     * The carousel timer lives on this sheet's pager and is stopped here. This fragment's audio
     * view is removed from the shared controller.
     */
    override fun onDestroyView() {
        val vp = view?.findViewById<ViewPagerCustomDuration>(R.id.viewPagerImages)
        val adapter = vp?.adapter
        // The pager or its adapter may be absent, so the timer is only cancelled when a carousel
        // adapter is actually attached.
        if (adapter is CarouselPagerAdapter<*>) {
            adapter.cancelTimer()
        }

        // A gallery sheet's layout has no player view.
        view?.findViewById<AudioPlayerView>(R.id.audioPlayerView)?.let { appActivity.getAudioController()?.removeListener(it) }

        // super is called last, so the views are still reachable while the timer and audio
        // listener are released.
        super.onDestroyView()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // The root is cast to ConstraintLayout so that one of its two child branches can be
        // removed below.
        val view = inflater.inflate(R.layout.fragment_sheet, container, false) as ConstraintLayout

        // Only one branch stays in the tree: gallery mode drops the coordinator layout and keeps
        // the grid, while every other mode drops the grid and keeps the coordinator layout.
        if (isGallery) {
            view.removeView(view.findViewById<CoordinatorLayout>(R.id.coordinatorLayoutSheet))
        } else {
            view.removeView(view.findViewById<RecyclerView>(R.id.recyclerViewGallery))
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // On API 20 and lower, each button gets compat padding and a 0.5dp elevation; styleFab
        // zeroes the margins of the three small buttons, while the menu button keeps a 4dp bottom
        // margin.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
            floatingActionButtonFavorite.styleFab()
            floatingActionButtonShare.styleFab()
            floatingActionButtonAgenda.styleFab()
            floatingActionButtonMenu.useCompatPadding = true
            floatingActionButtonMenu.compatElevation = appActivity.convertDpToPixel(0.5f).toFloat()
            var lp: ConstraintLayout.LayoutParams = floatingActionButtonMenu.layoutParams as ConstraintLayout.LayoutParams
            lp.setMargins(0,0,0, appActivity.convertDpToPixel(4f))
            floatingActionButtonMenu.layoutParams = lp
        }

        if (isGallery) {
            // The grid has 4 columns on tablets and 3 otherwise.
            recyclerViewGallery.layoutManager = GridLayoutManager(appActivity, if (appActivity.resources.getBoolean(R.bool.isTablet)) 4 else 3)
            recyclerViewGallery.addItemDecoration(GridSpacingItemDecoration(appActivity))
            recyclerViewGallery.adapter = PhotoGalleryAdapter(appActivity, sheetId)
        } else {
            // Scales the page-change animation duration by a factor of 5.0.
            viewPagerImages.setScrollDurationFactor(5.0)

            // The height is a third of the screen width times 1.8 on tablets or 2.0 otherwise; for
            // example, a 1080 px wide phone gives 1080 / 3 = 360, then 360 × 2.0 = 720 px.
            viewPagerImages.layoutParams = viewPagerImages.layoutParams.apply {
                height =
                    ((appActivity.screenWidthInPixel / 3) * if (appActivity.resources.getBoolean(R.bool.isTablet))
                        1.8f
                    else
                        2.0f).toInt()
            }

            // The binder runs for each carousel page and sets its legend, image and click target;
            // auto-scroll is requested here and switched per photo set in bindSheet.
            viewPagerImages.setAdapter(CarouselPagerAdapter<SheetImage>(appActivity, { v, photo, position ->
                with(v) {
                    val iv = findViewById<View>(R.id.imageViewSheetPhoto) as PhotoView
                    val tv = findViewById<View>(R.id.textViewPhotoLegend) as TextView

                    // The legend's bottom padding is 16dp when the pager holds one page and 34dp
                    // otherwise; bindSheet shows the page indicator only when there is more than
                    // one photo.
                    viewPagerImages?.adapter?.count?.let {
                        if (it == 1) {
                            tv.setPadding(tv.paddingStart, tv.paddingTop, tv.paddingEnd,
                                    tv.context.convertDpToPixel(16f))
                        } else {
                            tv.setPadding(tv.paddingStart, tv.paddingTop, tv.paddingEnd,
                                    tv.context.convertDpToPixel(34f))
                        }
                    }

                    tv.setTextOrGone(photo.title)

                    iv.setZoomable(false)

                    // A downloaded copy with a non-empty local path is preferred; otherwise a
                    // non-blank URL is loaded, and if neither exists the image is cleared so a
                    // reused page does not keep an earlier photo.
                    val downloaded = appActivity.dao.realm
                            .queryDownloadDownloaded(Download.ImageRequestKind.sheetPhoto(),
                                    sheetId, photo.fileName).findFirst()
                    val request = if (downloaded != null && downloaded.localPath.isNotEmpty()) {
                        Picasso.get().load(File(downloaded.localPath))
                    }
                    else if(!photo.url.isBlank()) {
                        Picasso.get().load(photo.url)
                    }
                    else {
                        null
                    }

                    if (request != null) {
                        request.centerCrop()
                        request.fit()
                        request.into(iv)
                    }
                    else {
                        iv.setImageDrawable(null)
                    }

                    // A tap opens the schedule for the photo's own sheetId at this page position.
                    val groupId = photo.sheetId
                    v.setOnClickListener {
                        OnClickManager.openSheetSchedule(appActivity, groupId, position)
                    }
                }
            }, R.layout.holder_image_sheet, viewPager = viewPagerImages, autoScrollEnabled = true))

            // Tints the price text and the left compound drawables of the place and schedule
            // fields with the accent color.
            textViewPrice.setTextColor(accentColor)
            textViewPlace.compoundDrawables[0].setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP)
            textViewSchedule.compoundDrawables[0].setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP)

            // bindSheet later fills this adapter through setItems, and the header decoration is
            // built on the same adapter instance.
            val adapter = SheetContentAdapter(appActivity, this, accentColor, sheetId, techSheetClientId, categoryId)

            recyclerViewSheet.adapter = adapter
            recyclerViewSheet.addItemDecoration(HeaderItemDecoration(adapter))
            // Recycled map rows clear their map so they keep nothing from their previous item.
            recyclerViewSheet.setRecyclerListener(recyclerListener)
        }

        // The buttons are tinted in both modes; the favorite button starts GONE until the menu
        // reveals it.
        floatingActionButtonAgenda.setColorFilter(accentColor)
        floatingActionButtonShare.setColorFilter(accentColor)
        floatingActionButtonMenu.setColorFilter(Color.WHITE)
        floatingActionButtonMenu.backgroundTintList = ColorStateList.valueOf(accentColor)
        floatingActionButtonFavorite?.visibility = View.GONE

        // A single button toggles the menu, and menuOpen decides the direction.
        floatingActionButtonMenu.setOnClickListener {
            if(!menuOpen) {
                openFabMenu()
            }
            else hideMenuButtons()
        }
    }

    /**
     * Observation has to restart here because onPause removes every listener; the first category
     * result triggers the first item load.
     */
    override fun onResume() {
        super.onResume()

        observeCategories()
        observeAds()
    }

    /**
     * Removes all three listeners and any pending ad popup, so no bind or dialog runs while the
     * fragment is paused.
     */
    override fun onPause() {
        adResults?.removeAllChangeListeners()
        sheetResults?.removeAllChangeListeners()
        sheetRealm?.removeAllChangeListeners()
        // A popup ad still waiting is dropped; the next resume schedules it again.
        sheetHandler?.removeCallbacksAndMessages(null)

        super.onPause()
    }

    /**
     * Replaces any earlier item query with an asynchronous lookup by sheetId; the listener fires
     * when the item loads and on every later change, and each time calls updateSheet.
     */
    fun observeSheet() {
        sheetRealm?.removeAllChangeListeners()

        sheetRealm = appActivity.dao.sheetRepository.querySheetById(sheetId)
                .findFirstAsync()?.apply {
                    addChangeListener(RealmObjectChangeListener<ContentItem> { sheet, _ ->
                        updateSheet(sheet)
                    })
                }
    }

    /**
     * Watches the ads for this item. On each change, the first ad not yet seen this session is
     * shown after 2000 ms, and any popup already pending is removed first, so only one is ever
     * queued.
     */
    private fun observeAds() {
        adResults?.removeAllChangeListeners()
        adResults = appActivity.dao.adRepository
                .getFullSheetAds(sheetId)
                .findAllAsync()
                .apply {
                    addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<Ad>> { ads, _ ->
                        ads.firstOrNull { !appActivity.myPreferenceManager.isAdSeenThisSession(it.id.toString()) }?.let { ad ->
                            if (sheetHandler == null) {
                                sheetHandler = Handler()
                            } else {
                                sheetHandler?.removeCallbacksAndMessages(null)
                            }
                            // The delayed task uses only this copied id. The ad is marked seen
                            // only when the popup actually runs, so a popup cancelled by onPause
                            // is not counted.
                            val adId = ad.id

                            sheetHandler?.postDelayed({
                                PubImageHelper.showPubImageDialog(appActivity, adId)
                                appActivity.myPreferenceManager.addSeenAd(adId.toString())
                            }, 2000)
                        }
                    })
                }
    }

    /**
     * Any change to the whole category table, including its first asynchronous load, re-runs the
     * item query, so category edits rebind the page. The item listener is dropped first, so none
     * is active until the category results arrive.
     */
    fun observeCategories() {
        sheetResults?.removeAllChangeListeners()
        sheetRealm?.removeAllChangeListeners()

        sheetResults = appActivity.dao.realm.where(Category::class.java)
                .findAllAsync()
                .apply {
                    addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<Category>> { _, _ ->
                        observeSheet()
                    })
                }
    }


    /**
     * Gives a small button compat padding, a 0.5dp elevation and zero margins; it is used only on
     * API 20 and lower.
     */
    private fun FloatingActionButton.styleFab() {
        useCompatPadding = true
        compatElevation = appActivity.convertDpToPixel(0.5f).toFloat()

        val lp: ConstraintLayout.LayoutParams = layoutParams as ConstraintLayout.LayoutParams
        lp.setMargins(0,0,0,0)
        layoutParams = lp
    }

    /**
     * Binds only a live item that passes isActiveAndAllowed. Otherwise it leaves the page through
     * the back stack if this fragment is on screen, or just sets available to true.
     */
    private fun updateSheet(sheet: ContentItem?) {
        if(sheet != null && sheet.isValid && sheet.isActiveAndAllowed()) {
            available = false

            // The toolbar belongs to the activity, so its title changes only while this fragment
            // is the current one; sheetTitle is updated either way.
            if (appActivity.isCurrentFragment(this)) {
                appActivity.findViewById<TextView>(R.id.textViewToolbarTitle).text = sheet.subtitle
            }

            sheetTitle = sheet.subtitle
            bindSheet(sheet)
        }
        else {
            if(appActivity.isCurrentFragment(this)) {
                appActivity.supportFragmentManager.popBackStack()
            } else {
                available = true
            }
        }
    }

    /**
     * Handles results from the options sheet: adding or removing a favorite recolors the favorite
     * button with the matching color, while other options, cancelled results and missing extras
     * change nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == OccurrenceRequest.requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                val option = data?.getSerializableExtra(OccurrenceRequest.sheetOptionKey) as? OccurrenceRequest.SheetOption

                if (option != null) {
                    when (option) {
                        OccurrenceRequest.SheetOption.ADD_TO_FAVORITES -> {
                            floatingActionButtonFavorite.setColorFilter(
                                FavoriteButtons.getFavoriteColor(appActivity, true))
                        }
                        OccurrenceRequest.SheetOption.REMOVE_FROM_FAVORITES -> {
                            floatingActionButtonFavorite.setColorFilter(
                                FavoriteButtons.getFavoriteColor(appActivity, false))
                        }
                        else -> { }
                    }
                }
            }
        }
    }

    /**
     * Passes each recycled row of the content list to MapFragmentRecycler.
     */
    private val recyclerListener = RecyclerView.RecyclerListener { holder ->
        MapFragmentRecycler.onViewRecycled(holder)
    }

    /**
     * Rotates the menu button to 135 degrees and reveals the enabled small buttons one after
     * another at 10, 100 and 190 ms. Each is made INVISIBLE first and then shown with show(), and
     * every delayed reveal checks menuOpen, so closing the menu within that time leaves the button
     * hidden.
     */
    private fun openFabMenu() {
        ViewCompat.animate(floatingActionButtonMenu)
            .rotation(135f)
            .withLayer()
            .setDuration(300)
            .setInterpolator(OvershootInterpolator())
            .start()

        if (favoriteVisible) {
            floatingActionButtonFavorite?.visibility = View.INVISIBLE
            menuHandler.postDelayed({
                if (menuOpen) {
                    floatingActionButtonFavorite?.show()
                }
            }, 10)
        }
        if (shareVisible) {
            floatingActionButtonShare?.visibility = View.INVISIBLE
            menuHandler.postDelayed({
                if (menuOpen) {
                    floatingActionButtonShare?.show()
                }
            }, 100)
        }
        if (agendaVisible) {
            floatingActionButtonAgenda?.visibility = View.INVISIBLE
            menuHandler.postDelayed({
                if (menuOpen) {
                    floatingActionButtonAgenda?.show()
                }
            }, 190)
        }

        menuOpen = true
    }

    /**
     * Rotates the menu button back to 0 degrees. Pending reveals are removed before the buttons
     * are hidden, so a reveal still queued cannot show a button afterwards.
     */
    private fun hideMenuButtons() {
        ViewCompat.animate(floatingActionButtonMenu)
            .rotation(0f)
            .withLayer()
            .setDuration(300)
            .setInterpolator(OvershootInterpolator())
            .start()

        menuOpen = false
        menuHandler.removeCallbacksAndMessages(null)

        floatingActionButtonFavorite.hide()
        floatingActionButtonShare.hide()
        floatingActionButtonAgenda.hide()
    }

    /**
     * Styles the action bar from the item's saved and completed flags. Unsaved gives white text
     * and icon over a background built with false. Saved gives green text and icon over one built
     * with true, and adds a green checkmark on the right when the item is completed. The right
     * image is made INVISIBLE rather than GONE.
     */
    private fun styleActionButton(iconId: Int, sheet: ContentItem) {
        val colorPrimary = ContextCompat.getColor(appActivity, R.color.action_button_green)

        if (!sheet.saved) {

            UiStyleHelper.applyBackground(
                linearlayoutAction,
                ContextCompat.getColor(appActivity, R.color.action_button_green),
                false,
                UiStyleHelper.createCornerRadii(true, true, appActivity.convertDpToPixel(5f).toFloat()),
                appActivity.convertDpToPixel(1f))

            textViewSheetAction.setTextColor(Color.WHITE)

            imageViewActionLeft
                    .setImageDrawable(
                            ContextCompat.getDrawable(appActivity, iconId)!!.apply {
                                setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
                            })
            imageViewActionLeft.visibility = View.VISIBLE
            imageViewActionRight.visibility = View.INVISIBLE
        } else {

            UiStyleHelper.applyBackground(
                linearlayoutAction,
                ContextCompat.getColor(appActivity, R.color.action_button_green),
                true,
                UiStyleHelper.createCornerRadii(true, true, appActivity.convertDpToPixel(5f).toFloat()),
                appActivity.convertDpToPixel(1f))

            textViewSheetAction.setTextColor(colorPrimary)

            imageViewActionLeft
                    .setImageDrawable(
                            ContextCompat.getDrawable(appActivity, iconId)!!.apply {
                                setColorFilter(colorPrimary, PorterDuff.Mode.SRC_ATOP)
                            })
            imageViewActionLeft.visibility = View.VISIBLE

            if (sheet.completed) {
                imageViewActionRight
                        .setImageDrawable(
                                ContextCompat.getDrawable(appActivity, R.drawable.app360_checkmark_big)!!.apply {
                                    setColorFilter(colorPrimary, PorterDuff.Mode.SRC_ATOP)
                                })
                imageViewActionRight.visibility = View.VISIBLE
            } else {
                imageViewActionRight.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Fills every view from the item in a fixed order: menu buttons, tour bar, product or gallery
     * content, carousel, header and action button, and finally the section list handed to the
     * content adapter. For gallery items it returns early, after updating the grid.
     */
    private fun bindSheet(sheet: ContentItem) {
        // The category is null when categoryId is null or not found; the same-category section is
        // then skipped.
        val category = categoryId?.let { appActivity.dao.categoryRepository.findCategory(it) }
        val occurrence = sheet.findOccurrence(sheetOccurrenceId)

        // The favorite button needs the pickup preference and either a matching occurrence or no
        // occurrences at all. For example, with pickup on and two occurrences, none of which
        // matches sheetOccurrenceId, both favorite and agenda are false; share follows hasAudio.
        favoriteVisible = appActivity.getAppPreferences().isPickup && (occurrence != null || sheet.occurrences.isEmpty())
        agendaVisible = occurrence != null
        shareVisible = sheet.hasAudio
        // Only whether the count is positive matters: it becomes hasFabMenu, which decides the
        // menu button's visibility and is also passed to setItems.
        val fabEnabledCount = (if (favoriteVisible) 1 else 0) + 0 +
                (if (agendaVisible) 1 else 0) + (if (shareVisible) 1 else 0)

        val occurrenceId = occurrence?.occurrenceId

        FavoriteButtons.bindFavoriteButton(floatingActionButtonFavorite, appActivity, favoriteVisible,
            Favorite.sheetType, sheetId, occurrenceId)
        floatingActionButtonAgenda.setOnClickListener(BounceClickListener(occurrence, sheet))

        // ---- Gestion Animation
        val hasFabMenu = (fabEnabledCount > 0)

        // The menu button's rotation is reset on every bind, and hideMenuButtons below sets
        // menuOpen to false, so a rebind always leaves the menu closed.
        ViewCompat.animate(floatingActionButtonMenu)
                .rotation(0f)
                .withLayer()
                .setDuration(300)
                .setInterpolator(OvershootInterpolator())
                .start()

        if(hasFabMenu) {
            floatingActionButtonMenu?.visibility = View.VISIBLE
        }
        else {
            floatingActionButtonMenu?.visibility = View.GONE
        }

        SheetShareHelper.bindShareButton(floatingActionButtonShare, appActivity, shareVisible, sheetId, techSheetClientId)
        hideMenuButtons()

        // ---- Parcours
        val dao = appActivity.dao
        // The tour bar is hidden when the neighbor lookup fails or when the item has neither a
        // previous nor a next neighbor.
        val neighbors = SheetNeighbors(appActivity, dao, sheetId, categoryId)

        if (!neighbors.found || (neighbors.previous == null && neighbors.next == null)) {
            constraintLayoutParcours.visibility = View.GONE
        } else {
            val previous = neighbors.previous
            val next = neighbors.next

            // A side with no neighbor is made INVISIBLE rather than GONE, keeping the bar's
            // layout, and its click listener is removed so a tap there does nothing.
            if (previous == null) {
                textViewParcoursLabelLeft.visibility = View.INVISIBLE
                textViewParcoursTitleLeft.visibility = View.INVISIBLE
                imageViewParcoursLeft.visibility = View.INVISIBLE
                viewFocusParcoursLeft.setOnClickListener(null)
            } else {
                textViewParcoursLabelLeft.visibility = View.VISIBLE
                textViewParcoursTitleLeft.visibility = View.VISIBLE
                imageViewParcoursLeft.visibility = View.VISIBLE
                textViewParcoursTitleLeft.text = previous.subtitle

                val previousId = previous.identifier
                viewFocusParcoursLeft.setOnClickListener {
                    OnClickManager.openSheet(appActivity, previousId, categoryId, OnClickManager.Transition.FROM_RIGHT_TO_LEFT, true)
                }
            }

            // The next side opens its item with replace = true, while the previous side uses the
            // right-to-left transition.
            if (next == null) {
                textViewParcoursLabelRight.visibility = View.INVISIBLE
                textViewParcoursTitleRight.visibility = View.INVISIBLE
                imageViewParcoursRight.visibility = View.INVISIBLE
                viewFocusParcoursRight.setOnClickListener(null)
            } else {
                textViewParcoursLabelRight.visibility = View.VISIBLE
                imageViewParcoursRight.visibility = View.VISIBLE

                // The last sheet of the tour shows the end label instead of its title
                if (!next.isTourEnd) {
                    textViewParcoursLabelRight.text = appActivity.getString(R.string.text_continue)
                    textViewParcoursTitleRight.text = next.subtitle
                    textViewParcoursTitleRight.visibility = View.VISIBLE
                } else {
                    textViewParcoursLabelRight.text = appActivity.getString(R.string.end_tour)
                    textViewParcoursTitleRight.text = ""
                    textViewParcoursTitleRight.visibility = View.GONE
                }

                val nextId = next.identifier

                viewFocusParcoursRight.setOnClickListener {
                    OnClickManager.openSheet(appActivity, nextId, categoryId, replace = true)
                }
            }
            constraintLayoutParcours.visibility = View.VISIBLE
            constraintLayoutParcours.setBackgroundColor(accentColor)
        }

        // Product items embed a ProductSheetFragment in the child manager; because replace uses a
        // fixed container and tag, a rebind swaps in a fresh instance instead of adding a second
        // one.
        if(sheet.type == ContentItem.TYPE_PRODUCT) {
            frameLayoutProduct.visibility = View.VISIBLE

            childFragmentManager.beginTransaction().apply {
                replace(R.id.frameLayoutProduct, ProductSheetFragment.newInstance(sheetId, false), "ProductFragment")
            }.commit()
        }
        else if(sheet.type == ContentItem.TYPE_GALLERY) {
            (recyclerViewGallery?.adapter as? PhotoGalleryAdapter)?.setPhotos(sheet.photos)
            // Gallery items stop here, so the carousel, header, action button and sections are
            // never built for them.
            return
        }

        // The photos are copied into a plain list before being handed to the carousel.
        val photos = sheet.photos.toList()

        // With no photos, the carousel is emptied and both the pager and its indicator are hidden.
        if(photos.isEmpty()) {
            (viewPagerImages.adapter as CarouselPagerAdapter<SheetImage>)
                    .updateItems(emptyList(), false)
            viewPagerImages.visibility = View.GONE
            tabLayoutIndicator.visibility = View.GONE
        }
        else {
            viewPagerImages.visibility = View.VISIBLE

            // The indicator and auto-scroll are turned on only for more than one photo, so a
            // single photo stays still.
            if (photos.size > 1) {
                tabLayoutIndicator.visibility = View.VISIBLE
                tabLayoutIndicator.setupWithViewPager(viewPagerImages, true)
            } else {
                tabLayoutIndicator.visibility = View.GONE
            }

            (viewPagerImages.adapter as CarouselPagerAdapter<SheetImage>)
                    .updateItems(photos.toList(), photos.size > 1)

        }

        // The header block applies only to TYPE_SHEET and TYPE_ABOUT; any other type hides
        // constraintLayoutTypeSheet and skips the action button logic.
        if((sheet.type == ContentItem.TYPE_SHEET || sheet.type == ContentItem.TYPE_ABOUT)) {
            // Audio is set up only for a non-empty URI and a positive audioDuration. The duration
            // is in seconds and the player takes milliseconds, so 3 gives 3000.
            if ((sheet.audioFileUri.isNotEmpty()) && (sheet.audioDuration > 0)) {
                val offset = (sheet.audioDuration * 1000).toInt()

                val audioInfo = AudioInfo(
                    sheet.audioFileUri,
                    sheet.audioTitle,
                    sheetId,
                    sheet.subtitle,
                    categoryId,
                    offset
                )

                audioPlayerView.setupAudio(audioInfo)

                // The shared controller is created on the first bind of an item with audio, and
                // the activity's floating audio view is attached to it once, at creation.
                if (appActivity.getAudioController() == null) {
                    appActivity.setAudioController(AudioPlayer(appActivity))

                    appActivity.getAudioController()?.let { ac ->
                        ac.addListener(appActivity.findViewById<FloatingAudioView>(R.id.floatingAudioView))
                    }
                }

                // Every bind passes here, so the view is taken off first and is listed only once.
                appActivity.getAudioController()?.removeListener(audioPlayerView)
                appActivity.getAudioController()?.addListener(audioPlayerView)

                audioPlayerView.visibility = View.VISIBLE
            } else {
                audioPlayerView.visibility = View.GONE
            }

            // For non-about items the price comes from the rating, formatted as a double; a null
            // rating gives a null price.
            textViewTitle.text = sheet.subtitle

            textViewPlace.setTextOrGone(sheet.placeName)

            if (sheet.type != ContentItem.TYPE_ABOUT) {
                val price = sheet.rating?.let {
                    PriceFormatter.formatPrice(appActivity, it.toDouble())
                }

                textViewPrice.setTextOrGone(price)
            } else {
                textViewPrice.setTextOrGone("5.11.0")
            }

            if (sheet.type != ContentItem.TYPE_ABOUT) {
                // Items from other sources show the reference wrapped in the sheet_ref_label_start
                // string, while SOURCE_APP360 items show it raw; in both branches an empty
                // reference is passed as null.
                if (sheet.source != DataSource.SOURCE_APP360) {
                    val reference: String? = sheet.reference.takeIf { it.isNotEmpty() }

                    textViewRef.setTextOrGone(reference?.let {
                        appActivity.getString(R.string.sheet_ref_label_start, it)
                    })
                } else {
                    val reference = sheet.reference

                    textViewRef.setTextOrGone(if (reference.isEmpty()) null else reference)
                }
            } else {
                // About items show a date in place of a reference, built from the preference
                // timestamp and formatted with the activity's short date format.
                val shortDateFormat = appActivity.shortDateFormat
                val date = Date()
                // timestamp is in seconds and Date needs milliseconds: 86,400 becomes
                // 86,400,000.
                date.time = appActivity.getAppPreferences().timestamp * 1000

                textViewRef.setTextOrGone(shortDateFormat.format(date))
            }

            // The intercept frame takes the visibility that bindTags leaves on the tag container,
            // so it is GONE exactly when the tags are GONE.
            TaxonomyTagHelper.bindTags(appActivity, tagContainerLayout, sheet)

            if (tagContainerLayout.visibility == View.GONE) {
                interceptFrameLayoutTag.visibility = View.GONE
            } else {
                interceptFrameLayoutTag.visibility = View.VISIBLE
            }

            // Comportement du bouton action..

            imageViewActionRight.visibility = View.GONE
            // The action bar is reset before one of three cases is chosen: both icons hidden, the
            // plain background with 6dp corners, and white text.
            imageViewActionLeft.visibility = View.GONE

            UiStyleHelper.applyBackground(
                linearlayoutAction,
                ContextCompat.getColor(appActivity, R.color.action_button_green),
                false,
                UiStyleHelper.createCornerRadii(true, true, appActivity.convertDpToPixel(6f).toFloat()),
                appActivity.convertDpToPixel(1f))
            textViewSheetAction.setTextColor(Color.WHITE)

            // Without a category, use the sheet tag matching the feature key or name
            val cityFilter = categoryId ?:
            if(appActivity.getNavigationFeature().isAvailable())
                sheet.sheetCategories.firstOrNull {
                    it.name == appActivity.getNavigationFeature().getKey() ||
                            it.name == appActivity.getNavigationFeature().getName()
                }?.name
            else null

            // The feature action is used when the feature is available and the filter equals the
            // feature key, or equals the feature name while the item has exactly one address. For
            // example, a filter equal to the name on an item with two addresses falls through to
            // the button action type.
            if (appActivity.getNavigationFeature().isAvailable() &&
                (cityFilter == appActivity.getNavigationFeature().getKey() ||
                        (cityFilter == appActivity.getNavigationFeature().getName() &&
                        sheet.addresses.size == 1
                )))
            {
                textViewSheetAction.text = appActivity.appFeatureController.getSummary(appActivity)
                // A key match starts the feature controller with null, and a name match starts it
                // with this sheetId.
                linearlayoutAction.setOnClickListener {
                    if (cityFilter == appActivity.getNavigationFeature().getKey()) {
                        appActivity.appFeatureController.initialize(appActivity, null)
                    } else if (cityFilter == appActivity.getNavigationFeature().getName()) {
                        appActivity.appFeatureController.initialize(appActivity, sheetId)
                    }
                }

                linearlayoutAction.visibility = View.VISIBLE

            } else if (sheet.buttonActionType.isNotEmpty() && sheet.buttonActionType != ContentItem.TYPE_NONE) {
                // A non-empty button action type other than TYPE_NONE shows buttonTitle with its
                // first character title-cased, so "play" becomes "Play".
                textViewSheetAction.setTextColor(Color.WHITE)
                textViewSheetAction.text = sheet.buttonTitle.replaceFirstChar { it.titlecase() }

                linearlayoutAction.setOnClickListener {
                    // On each tap the item is looked up again and dispatch happens only if it
                    // still exists, but the object dispatched is the one captured at bind time.
                    val currentSheet = appActivity.dao.sheetRepository.querySheetById(sheetId).findFirst()

                    if(currentSheet != null)
                        OnClickManager.dispatchSheet(appActivity, sheet, categoryId)
                }

                // Action button icon by button type
                if (!sheet.type.equals(ContentItem.TYPE_PRODUCT, ignoreCase = true)) {
                    // Only the quiz, free quiz, memory and puzzle types get icon styling; other
                    // types keep the reset style. Product items are excluded through a
                    // case-insensitive type comparison.
                    val actionButtonType = sheet.buttonActionType

                    if (actionButtonType == ContentItem.TYPE_QUIZZ ||
                            actionButtonType == ContentItem.TYPE_FREE_QUIZZ) {
                        styleActionButton(R.drawable.app360_quizz, sheet)
                    } else if (actionButtonType == ContentItem.TYPE_MEMORY) {
                        styleActionButton(R.drawable.app360_memory, sheet)
                    } else if (actionButtonType == ContentItem.TYPE_PUZZLE) {
                        styleActionButton(R.drawable.app360_puzzle, sheet)
                    }
                }

                linearlayoutAction.visibility = View.VISIBLE
            }
            else {
                // The listener is removed so that a hidden bar keeps no earlier action.
                linearlayoutAction.setOnClickListener(null)
                linearlayoutAction.visibility = View.GONE
            }

            constraintLayoutTypeSheet.visibility = View.VISIBLE
        } else {
            constraintLayoutTypeSheet.visibility = View.GONE
        }

        // The section list follows the display order: body, occurrences, technical sheet,
        // addresses with map, contacts, extra information, suggestions and same category. Each
        // group is added only when it has content, and every group except the body starts with a
        // SectionHeader.
        val filteredData = mutableListOf<Any>()

        with(sheet.body) {
            if (isNotBlank()) {
                filteredData.add(MessageBody(this))
            }
        }

        // Unpublished items hide the date and schedule and list no occurrences.
        if (sheet.published) {
            textViewDate.setTextColor(accentColor)

            if (occurrence != null) {
                textViewDate.setTextOrGone(OccurrenceFormatter.formatDateRange(appActivity.getAppPreferences().columnCount,
                    occurrence, appActivity.mediumDateFormat, appActivity.longDateFormat))
                textViewSchedule.setTextOrGone(OccurrenceFormatter.formatTimeRange(occurrence))
            } else {
                textViewDate.visibility = View.GONE
                textViewSchedule.visibility = View.GONE
            }

            val timeZoneOffset = appActivity.getAppPreferences().columnCount

            // Occurrences are listed only when there are more than one. They are grouped by their
            // start day and end day, each set to start of day, so two showings at 10:00 and 15:00
            // on the same day share one group; a null end date gives its own key.
            if (sheet.occurrences.size > 1) {
                filteredData.add(SectionHeader(appActivity.getString(R.string.sheet_title_occurrences)))

                // Occurrences grouped by start day and end day
                for(entry in sheet.occurrences.groupBy {
                    val startDate = CalendarUtils.toCalendar(OccurrenceFormatter.getStartDate(it, timeZoneOffset))
                    CalendarUtils.setStartOfDay(startDate)
                    val endDate = OccurrenceFormatter.getEndDate(it, timeZoneOffset)?.let { CalendarUtils.toCalendar(it) }?.apply {
                        CalendarUtils.setStartOfDay(this)
                    }
                    Pair(startDate.time, endDate?.time)
                }) {
                    filteredData.add(SheetContentAdapter.OccurrencesGrouped(entry))
                }
            }
        } else {
            textViewDate.visibility = View.GONE
            textViewSchedule.visibility = View.GONE
        }

        // A null or empty technical sheet adds nothing; otherwise its sections follow their header
        // directly.
        sheet.techSheet?.sections?.takeUnless { it.isEmpty() }?.let { techSheet ->
            filteredData.add(SectionHeader(appActivity.getString(R.string.sheet_section_title_fiche_technique)))
            filteredData.addAll(techSheet)
        }

        // Deleted items list no addresses. The map row appears only when some address has
        // coordinates: three addresses of which two have coordinates give a map with two points,
        // followed by all three address rows.
        if (!sheet.deleted) {
            val addresses = sheet.addresses

            if (addresses.isNotEmpty()) {
                filteredData.add(SectionHeader(appActivity.getString(R.string.addresses)))

                val latLngs = mutableListOf<LatLng>()

                latLngs.addAll(addresses.mapNotNull { it.getLatLng() })

                if (latLngs.isNotEmpty()) {
                    filteredData.add(SheetContentAdapter.MapAddresses(latLngs) {
                        OnClickManager.openSheetLocation(appActivity, sheetId, categoryId)
                    })
                }

                filteredData.addAll(addresses)
            }
        }

        val phones = sheet.phones
        val mails = sheet.mails

        // Phones and mails share one contact header, with phones listed first.
        if (phones.isNotEmpty() || mails.isNotEmpty()) {
            filteredData.add(SectionHeader(appActivity.getString(R.string.sheet_section_title_contact)))

            if (phones.isNotEmpty()) {
                filteredData.addAll(phones)
            }

            if (mails.isNotEmpty()) {
                filteredData.addAll(mails)
            }
        }

        val websites = sheet.websites
        val files = sheet.files

        // Websites and files share one header, with websites listed first.
        if (websites.isNotEmpty() || files.isNotEmpty()) {
            filteredData.add(SectionHeader(appActivity.getString(R.string.sheet_section_title_informations_complementaires)))

            if (websites.isNotEmpty()) {
                filteredData.addAll(websites)
            }

            if (files.isNotEmpty()) {
                filteredData.addAll(files)
            }
        }

        // Suggestions whose linked item is missing, no longer valid or not allowed are dropped;
        // the header uses suggestionsTitle when it is non-empty, and the default string otherwise.
        sheet.suggestions.toList().mapNotNull {
            it.sheet?.takeIf { result -> result.isValid && result.isActiveAndAllowed() }
        }.takeIf { it.isNotEmpty() }?.let { suggestions ->
            filteredData.add(SectionHeader(sheet.suggestionsTitle.takeIf { it.isNotEmpty() }
                ?: appActivity.getString(R.string.sheet_section_title_suggestions)))
            filteredData.add(SheetSection(appActivity, suggestions, category, true))
        }

        // Needs suggestionsEnabled and a known category. The results are sorted by postSort using
        // the current user location, and the current item is removed, so nothing is added when it
        // is the only one in its category.
        if (sheet.suggestionsEnabled && category != null) {
            val sameCategorySheets = appActivity.dao.sheetRepository.queryByCategory(category, isAgendaFutur, true, true).findAll()

            sameCategorySheets.postSort(category, appActivity.mUserLocationViewModel.getLocation().value)
                .filter { it.identifier != sheetId }
                .takeIf { it.isNotEmpty() }?.let { others ->
                    filteredData.add(SectionHeader(appActivity.getString(R.string.in_the_same_category)))
                    filteredData.add(SheetSection(appActivity, others, category, false))
                }
        }

        (recyclerViewSheet?.adapter as? SheetContentAdapter)?.apply {
            // The adapter's expanded flag follows hasAudio, and the current item is stored on it
            // before the new rows are set.
            expanded = sheet.hasAudio

            currentSheet = sheet

            setItems(filteredData, hasFabMenu)
        }
    }

    /**
     * Row type for a section title in the content list.
     */
    class SectionHeader(val title: String)

    /**
     * Row type holding a group of items; isSuggestions is true for linked suggestions and false
     * for items from the same category.
     */
    class SheetSection(activity: AppActivity,
                       val sheets: List<ContentItem>,
                       val category: Category?,
                       val isSuggestions: Boolean)

    companion object {
        private val TAG = "GalleryFragment"

        /**
         * Exposes the private TAG value through a getter.
         */
        val tag
            get() = TAG

        /**
         * Builds the arguments that onCreate reads. isGallery comes from the item type, so the
         * mode is fixed when the instance is created; techSheetClientId defaults to null, and
         * every other argument must be given.
         */
        fun newInstance(sheet: ContentItem,
                        categoryId: String?,
                        techSheetClientId: String? = null,
                        sheetOccurrenceId: String?,
                        isAgendaFuture: Boolean) =
                SheetFragment().apply {
                    arguments = Bundle().apply {
                        putString("categoryId", categoryId)
                        putString("sheet_id", sheet.identifier)
                        putBoolean("isGallery", sheet.type == ContentItem.TYPE_GALLERY)
                        putString("techSheetClientId", techSheetClientId)
                        putString("sheetOccurrenceId", sheetOccurrenceId)
                        putBoolean("isAgendaFutur", isAgendaFuture)
                    }
                }
    }
}
