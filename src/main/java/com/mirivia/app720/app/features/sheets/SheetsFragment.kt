/*
 * Shows the sheets of one category as a list fed by asynchronous Realm queries, with optional tag
 * filters, past/future switching for agenda and tour categories, inline, carousel and popup ads,
 * and map, tour and favorite buttons. onStart registers the listeners. The connected-users query
 * re-runs observeCategory. Its category listener calls refreshCategory, then showCategory and
 * loadSheetsForCategory, whose sheet queries call renderSheets, which builds the tag filters and
 * hands the list to showSheets. Each Realm result is kept in a field so its listeners can be
 * removed before a new query replaces it, and all of them are removed in onStop. isFutureSelected
 * decides which of the two sheet results is drawn and is saved with the instance state.
 */
package com.mirivia.app720.app.features.sheets

import app.download.groupsAllowed as filterByAllowedGroups
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.OnClickManager
import com.mirivia.app720.app.carousel.CarouselPagerAdapter
import com.mirivia.app720.app.carousel.SheetListAdapter
import com.mirivia.app720.app.g.Source
import com.mirivia.app720.util2.convertDpToPixel
import com.mirivia.app720.helper.FavoriteButtons
import com.mirivia.app720.helper.IconHelper
import com.mirivia.app720.helper.PubImageHelper
import com.mirivia.app720.helper.UiStyleHelper
import com.mirivia.app720.util.ColorParser
import com.mirivia.app720.util.divider.DividerItemDecoration
import com.mirivia.app720.util.divider.DividerProvider
import com.mirivia.app720.util.decoration.header.HeaderItemDecoration
import com.mirivia.theswanhotelcollection.R
import io.realm.OrderedCollectionChangeSet
import io.realm.OrderedRealmCollectionChangeListener
import io.realm.RealmObjectChangeListener
import io.realm.RealmResults
import kotlinx.android.synthetic.main.fragment_sheets.*
import app.content.model.Ad
import app.content.model.Category
import app.content.model.ContentItem
import app.content.model.Favorite
import app.content.model.SheetInstance as SheetStep
import app.content.model.SheetTag2
import app.content.model.SheetStep as Taxonomy
import app.content.model.User
import app.download.groupsAllowed
import app.download.postSort
import app.download.toSheetsInstances

/**
 * Implements Source through getLabel and isAvailable, which expose the toolbar title and the
 * pendingRefresh flag.
 */
class SheetsFragment : Fragment(), Source {
    /**
     * Read in onCreate from the saved state or the arguments; a missing value throws there, so it
     * must be set through newInstance or the bundle.
     */
    lateinit var categoryId: String
    private lateinit var activity: AppActivity
    /**
     * Theme colour parsed once in onCreate and reused for the agenda, map and tour button
     * backgrounds and text.
     */
    private var selectedColor = 0
    /**
     * Created lazily by scheduleAdScroll and used only to post and cancel the delayed popup ad.
     */
    var handler: Handler? = null
    /**
     * Sheet to scroll to on the next showSheets call; it is cleared after that call, so the scroll
     * happens once.
     */
    private var clickedSheetId: String? = null
    /**
     * Holds the inline listing-ads query watched by observeCategoryChanges, despite its name.
     */
    private var categoryRealmResult: RealmResults<Ad>? = null
    private var adsRealmResult: RealmResults<Ad>? = null
    private var scheduledAdsRealmResult: RealmResults<Ad>? = null
    private var featuredRealmResult: RealmResults<User>? = null
    private var categoryObject: Category? = null
    /**
     * Future and past results are both filled only for agenda and tour categories; other
     * categories use only futureSheetsResult.
     */
    private var futureSheetsResult: RealmResults<ContentItem>? = null
    private var pastSheetsResult: RealmResults<ContentItem>? = null
    /**
     * fabShrunk and fabExtended keep show and hide from being repeated on every scroll state
     * change.
     */
    private var fabShrunk = false
    private var fabExtended = false
    private var favoriteEnabled = false
    private var toolbarTitle: String = ""
    /**
     * Chooses which sheet result renderSheets draws; forced to true for categories that are
     * neither agenda nor tour.
     */
    var isFutureSelected: Boolean = true
        private set
    /**
     * Set when the category disappears while another screen is current; returned by isAvailable.
     */
    private var pendingRefresh = false
    /**
     * Values are compared against sheet tag ids in filteredByTag; cleared on every
     * renderTaxonomies call.
     */
    private val selectedTagsLazy: HashMap<Int, Long> by lazy { HashMap<Int, Long>() }
    /**
     * Called by the category listener and after later inline-ad changes. A category that is no
     * longer valid or fails groupsAllowed stops the sheet listeners and empties the list. The
     * fragment is then popped if it is on screen, otherwise only flagged.
     */
    private fun refreshCategory(updatedCategory: Category) {
        if (updatedCategory.isValid && updatedCategory.groupsAllowed()) {
            pendingRefresh = false
            showCategory(updatedCategory)
        } else {
            futureSheetsResult?.removeAllChangeListeners()
            pastSheetsResult?.removeAllChangeListeners()
            (recyclerView?.adapter as? SheetListAdapter)?.setItems(emptyList())
            if (activity.isCurrentFragment(this)) {
                activity.supportFragmentManager.popBackStack()
            } else {
                // The category is gone while another screen is shown; leave it once visible again
                pendingRefresh = true
            }
        }
    }
    /**
     * Gets its input already grouped by renderSheets or from a tag click, applies the tag filter,
     * mixes in the category's inline ads and then scrolls to the clicked sheet if one is pending.
     * Nothing happens until the adapter has been set in onViewCreated.
     */
    private fun showSheets(sheets: List<SheetStep>, category: Category) {
        val sheetTagFiltered = sheets.filteredByTag()
        val inlineAds = activity.dao.adRepository.getCategoryListingAds(category.id).findAll()
        val sheetListAdapter = recyclerView?.adapter as? SheetListAdapter
        if (sheetListAdapter != null) {
            val scrollPosition: Int
            // Ads are only mixed in when at least one sheet survives the filter, so an empty
            // filter result never shows ads alone.
            if (sheetTagFiltered.isNotEmpty() && !inlineAds.isNullOrEmpty()) {
                val items = ArrayList<Any>()
                items.addAll(sheetTagFiltered)
                // Each ad goes to its own position, shifted by the ads already inserted before it
                inlineAds.forEachIndexed { index, ad ->
                    items.add(minOf(ad.position + index, items.size), ad)
                }
                // The index is searched in the mixed list, so it already accounts for the ads
                // inserted before the clicked sheet.
                scrollPosition = if (clickedSheetId != null) {
                    items.indexOfFirst { it is SheetStep && it.sheet.identifier == clickedSheetId }
                } else -1
                clickedSheetId = null
                sheetListAdapter.setItems(items)
            } else {
                sheetListAdapter.setItems(sheetTagFiltered)
                scrollPosition = if (clickedSheetId != null) {
                    // No match also yields -1, which skips the scroll below.
                    sheetTagFiltered.indexOfFirst { it.sheet.identifier == clickedSheetId }
                } else -1
                clickedSheetId = null
            }
            if (scrollPosition != -1) {
                (recyclerView?.layoutManager as? LinearLayoutManager)?.scrollToPosition(scrollPosition)
            }
        }
    }
    /**
     * Called from both sheet listeners of an agenda or tour category. The past/future switch is
     * shown only when both periods have sheets and the category is not hidden. Otherwise it is
     * hidden, and the view may jump to the period that has content.
     */
    fun updateAgendaVisibility(category: Category) {
        if (category.type != Category.getAgendaType() && category.type != Category.getTourType()) {
            linearlayoutAgenda.visibility = View.GONE
        } else {
            val futureResult = futureSheetsResult
            val pastResult = pastSheetsResult
            // isNullOrEmpty treats a missing result the same as an empty one, so a single missing
            // period hides the switch.
            if (!futureResult.isNullOrEmpty() && !pastResult.isNullOrEmpty()) {
                linearlayoutAgenda.visibility = if (!category.hidden) View.VISIBLE else View.GONE
                return
            }
            linearlayoutAgenda.visibility = View.GONE
            // Switch to the only period that has sheets
            if (isFutureSelected && futureResult != null && futureResult.isLoaded && futureResult.isEmpty()
                && pastResult != null && pastResult.isLoaded && pastResult.isNotEmpty()
            ) {
                setAgendaFilter(false)
            } else if (!isFutureSelected && pastResult != null && pastResult.isLoaded && pastResult.isEmpty()
                && futureResult != null && futureResult.isLoaded && futureResult.isNotEmpty()
            ) {
                setAgendaFilter(true)
            }
        }
    }
    override fun getLabel(): String {
        return toolbarTitle
    }
    /**
     * A sheet passes only if its tag ids contain every selected value, so selecting more tags
     * narrows the list. With no selection the same list is returned unchanged.
     */
    fun List<SheetStep>.filteredByTag(): List<SheetStep> {
        val selectedTaxonomyTags = selectedTaxonomyTags.values
        if (selectedTaxonomyTags.isNotEmpty()) {
            return filter { sheetStepItem ->
                val taxonomyTags = sheetStepItem.sheet.tags.map { it.id }
                taxonomyTags.containsAll(selectedTaxonomyTags)
            }
        } else return this
    }
    override fun isAvailable(): Boolean {
        return pendingRefresh
    }
    /**
     * The toolbar text is only changed while this fragment is current, but the title is always
     * stored for getLabel. The map button listener reads isFutureSelected at click time, not when
     * it is set.
     */
    fun showCategory(category: Category) {
        if (activity.isCurrentFragment(this)) {
            activity.findViewById<TextView>(R.id.textViewToolbarTitle).text = category.title
        }
        toolbarTitle = category.title
        buttonShowMap.setOnClickListener {
            OnClickManager.openCategoryDetail(activity, categoryId, isFutureSelected, category.icon, category.subtitle)
        }
        loadSheetsForCategory(category)
    }
    /**
     * Reloads the category by id instead of using a captured one, filters the results by allowed
     * groups, and sorts them with the user's current location. It converts them into sheet
     * instances for the selected period and updates the map, tour, tag and list views from that
     * list.
     */
    fun renderSheets(sheetsRealmResult: RealmResults<ContentItem>) {
        val category = activity.dao.categoryRepository.findCategory(categoryId)
        category?.let { categoryDetail ->
            val categoryStartDate = categoryDetail.startDate
            val categoryEndDate = categoryDetail.endDate
            val sheetsFilteredByGroups = sheetsRealmResult.filterByAllowedGroups()
            val sortedSheetSteps = sheetsFilteredByGroups.postSort(
                categoryDetail,
                activity.mUserLocationViewModel.getLocation().value
            )
            val sheetsToDisplay = sortedSheetSteps.toSheetsInstances(
                categoryDetail.sortType,
                isFutureSelected,
                (categoryStartDate?.let { d -> categoryEndDate?.let { e -> d to e } }),
                activity.getAppPreferences().columnCount
            )
            // The map button needs both a map type and at least one displayed sheet with an
            // address.
            if (categoryDetail.mapType.isNotEmpty() && sheetsToDisplay.any { it.sheet.addresses.size > 0 }) {
                constraintlayoutShowMap.visibility = View.VISIBLE
            } else constraintlayoutShowMap.visibility = View.GONE
            if (categoryDetail.type == Category.getTourType() && sheetsToDisplay.isNotEmpty()) {
                // The tour button opens the last sheet of the displayed list, captured now, so a
                // later render must rebind it.
                val lastSheetId = sheetsToDisplay.last().sheet.identifier
                buttonTour.setOnClickListener {
                    OnClickManager.openSheet(activity, lastSheetId, categoryId)
                }
                constraintlayoutTour.visibility = View.VISIBLE
            } else {
                buttonTour.setOnClickListener(null)
                constraintlayoutTour.visibility = View.GONE
            }
            renderTaxonomies(sheetsToDisplay, categoryDetail)
            showSheets(sheetsToDisplay, categoryDetail)
            // True when the adapter holds at least one item after showSheets, ads included.
            val hasSheetsToShow = !recyclerView?.adapter.let { adapter ->
                val sheetListAdapter = adapter as? SheetListAdapter
                sheetListAdapter?.getItems().isNullOrEmpty()
            }
            if (hasSheetsToShow) {
                recyclerView.visibility = View.VISIBLE
                textViewWhenNoResults.visibility = View.GONE
            } else {
                recyclerView.visibility = View.GONE
                textViewWhenNoResults.visibility = View.VISIBLE
            }
        } ?: run {
            val sheetListAdapter = recyclerView?.adapter as? SheetListAdapter
            sheetListAdapter?.setItems(emptyList())
            linearlayoutAgenda.visibility = View.GONE
        }
    }
    /**
     * Rebuilds the tag filter rows from the tags of the given sheets, one row per taxonomy found
     * in Realm, ordered by taxonomy position with tags ordered by tag position. Every call clears
     * the current selection, including calls triggered by Realm updates.
     */
    fun renderTaxonomies(
        sheets: List<SheetStep>,
        category: Category
    ) {
        selectedTaxonomyTags.clear()
        linearLayoutTaxonomies.removeAllViews()
        if (sheets.any { it.sheet.tags.isNotEmpty() }) {
            val taxonomies = HashMap<Int, Taxonomy>()
            val taxonomiesTags = HashMap<Int, ArrayList<SheetTag2>>()
            sheets.forEach { sheetStep ->
                sheetStep.sheet.tags.forEach { sheetTag ->
                    val list = taxonomiesTags[sheetTag.taxonomyId]
                    if (list == null) {
                        taxonomiesTags[sheetTag.taxonomyId] = arrayListOf(sheetTag)
                    } else if (!list.contains(sheetTag)) {
                        list.add(sheetTag)
                    }
                    // Each taxonomy is looked up in Realm only once per render. Tags whose
                    // taxonomy is not found get no row, since rows are built only from the
                    // taxonomies map.
                    if (taxonomies.containsKey(sheetTag.taxonomyId) == false) {
                        activity.dao.realm.where(Taxonomy::class.java).equalTo("id", sheetTag.taxonomyId).findFirst()?.let {
                            taxonomies[sheetTag.taxonomyId] = it
                        }
                    }
                }
            }
            if (taxonomies.size > 0) {
                taxonomies.values.sortedBy { it.position }.forEach { taxonomy ->
                    val tags = taxonomiesTags[taxonomy.id]?.sortedBy { it.position }
                    if (tags != null) {
                        val taxonomyLayout = layoutInflater.inflate(R.layout.taxonomy_layout, linearLayoutTaxonomies, false)
                        taxonomyLayout.findViewById<TextView>(R.id.textViewTitleTaxonomy).text = taxonomy.title
                        val recyclerView: RecyclerView = taxonomyLayout.findViewById(R.id.recyclerViewTaxonomies)
                        // The click redraws from the unfiltered sheets captured here; showSheets
                        // then applies the current selection through filteredByTag.
                        val onClickTag = View.OnClickListener { showSheets(sheets, category) }
                        // The adapter receives this fragment as well as the click listener.
                        val taxonomyTagAdapter = TaxonomyTagAdapter(activity, this, onClickTag)
                        recyclerView.adapter = taxonomyTagAdapter
                        val drawable: Drawable? = ContextCompat.getDrawable(activity, R.drawable.taxonomy_dividerspace)
                        recyclerView.addItemDecoration(DividerItemDecoration(object : DividerProvider {
                            override fun getDividerWithinGroup(group: Int) = drawable
                        }))
                        taxonomyTagAdapter.setData(taxonomy, tags)
                        linearLayoutTaxonomies.addView(taxonomyLayout)
                    }
                }
                linearLayoutTaxonomies.visibility = View.VISIBLE
            } else linearLayoutTaxonomies.visibility = View.GONE
        } else linearLayoutTaxonomies.visibility = View.GONE
    }
    /**
     * Must be called before the next render to have effect, because showSheets consumes and clears
     * the id.
     */
    fun setClickedSheetId(pClickedSheetId: String?) {
        clickedSheetId = pClickedSheetId
    }
    /**
     * Drops the old category and sheet listeners before starting a new async lookup. This way only
     * the newest category object drives refreshCategory, which will set up fresh sheet queries.
     */
    fun observeCategory() {
        categoryObject?.removeAllChangeListeners()
        futureSheetsResult?.removeAllChangeListeners()
        pastSheetsResult?.removeAllChangeListeners()
        val categoryResult = activity.dao.categoryRepository.queryActiveById(categoryId).findFirstAsync()
        // The listener fires once the async lookup completes and again on every later change to
        // the category.
        categoryResult.addChangeListener(RealmObjectChangeListener<Category> { categoryDetail, _ -> refreshCategory(categoryDetail) })
        categoryObject = categoryResult
    }
    /**
     * Replaces the sheet queries for the category. Other categories get one query and always show
     * the future period. Agenda and tour categories get a past query (second argument false) and a
     * future query (true), and each draws only while its period is selected.
     */
    fun loadSheetsForCategory(categoryDetail: Category) {
        futureSheetsResult?.removeAllChangeListeners()
        pastSheetsResult?.removeAllChangeListeners()
        if (categoryDetail.type != Category.getAgendaType() && categoryDetail.type != Category.getTourType()) {
            isFutureSelected = true
            futureSheetsResult?.removeAllChangeListeners()
            val futureResult = activity.dao.sheetRepository.queryByCategory(categoryDetail, null, true, true).findAllAsync()
            futureResult.addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<ContentItem>> { result, _ -> renderSheets(result) })
            futureSheetsResult = futureResult
        } else {
            // Styles the buttons first; at this point it may redraw from the previous result,
            // whose listeners were just removed.
            setAgendaFilter(isFutureSelected)
            pastSheetsResult?.removeAllChangeListeners()
            val pastResult = activity.dao.sheetRepository.queryByCategory(categoryDetail, false, true, true).findAllAsync()
            pastResult.addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<ContentItem>> { result, _ ->
                if (isFutureSelected == false) renderSheets(result)
                updateAgendaVisibility(categoryDetail)
            })
            pastSheetsResult = pastResult
            futureSheetsResult?.removeAllChangeListeners()
            val futuresSheetsResult = activity.dao.sheetRepository.queryByCategory(categoryDetail, true, true, true).findAllAsync()
            futuresSheetsResult.addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<ContentItem>> { result, _ ->
                if (isFutureSelected) renderSheets(result)
                updateAgendaVisibility(categoryDetail)
            })
            futureSheetsResult = futuresSheetsResult
        }
    }
    /**
     * Watches the connected-users query; every change to it, including the first load, restarts
     * observeCategory. The category and sheet listeners are cleared first so none from the
     * previous pass stay active.
     */
    fun observeFeatured() {
        featuredRealmResult?.removeAllChangeListeners()
        categoryObject?.removeAllChangeListeners()
        futureSheetsResult?.removeAllChangeListeners()
        pastSheetsResult?.removeAllChangeListeners()
        val featuredResult = activity.dao.salesHoursDao.queryConnectedUsers().findAllAsync()
        featuredResult?.addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<User>> { _, _ -> observeCategory() })
        featuredRealmResult = featuredResult
    }
    /**
     * The first delivery is skipped, so only later changes to the inline listing ads redraw the
     * current category through refreshCategory.
     */
    private fun observeCategoryChanges() {
        categoryRealmResult?.removeAllChangeListeners()
        val inlineAdsResult = activity.dao.adRepository.getCategoryListingAds(categoryId).findAllAsync()
        inlineAdsResult.addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<Ad>> { _, changeSet ->
            if (changeSet.state != OrderedCollectionChangeSet.State.INITIAL) {
                categoryObject?.let { refreshCategory(it) }
            }
        })
        categoryRealmResult = inlineAdsResult
    }
    /**
     * Keeps the carousel in step with the category's carousel ads and hides the pager when there
     * are none.
     */
    private fun observeAds() {
        adsRealmResult?.removeAllChangeListeners()
        val carouselAdsResult = activity.dao.adRepository.getCategoryAds(categoryId).findAllAsync()
        carouselAdsResult.addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<Ad>> { ads, _ ->
            if (ads.isNotEmpty()) {
                viewPagerAds.visibility = View.VISIBLE
            } else {
                viewPagerAds.visibility = View.GONE
            }
            (viewPagerAds?.adapter as? CarouselPagerAdapter<Ad>)?.updateItems(ads, true)
        })
        adsRealmResult = carouselAdsResult
    }
    /**
     * On every change, picks the first ad not seen in this session and shows it after 2000 ms. Any
     * previously posted popup is cancelled first, so only the newest pending one runs. When no
     * unseen ad is found, an already pending post is left in place.
     */
    private fun scheduleAdScroll() {
        scheduledAdsRealmResult?.removeAllChangeListeners()
        val popupAdsResult = activity.dao.adRepository.getFullCategoryAds(categoryId).findAllAsync()
        popupAdsResult.addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<Ad>> { ads, _ ->
            // Only the first ad that has not been shown yet is displayed, after a short delay
            val ad = ads.firstOrNull { !activity.myPreferenceManager.isAdSeenThisSession(it.id.toString()) }
            if (ad != null) {
                if (handler == null) {
                    handler = Handler()
                } else {
                    handler?.removeCallbacksAndMessages(null)
                }
                val adId = ad.id
                // The ad is marked as seen only when the dialog is actually shown, so a post
                // cancelled in onStop can appear again later.
                handler?.postDelayed({
                    PubImageHelper.showPubImageDialog(activity, adId)
                    activity.myPreferenceManager.addSeenAd(adId.toString())
                }, 2000L)
            }
        })
        scheduledAdsRealmResult = popupAdsResult
    }
    /**
     * Does nothing unless favorites are enabled; together with shrinkFavoriteButton it alternates
     * show and hide calls.
     */
    fun extendFavoriteButton() {
        if (favoriteEnabled && !fabExtended) {
            floatingActionButtonFavorite?.show()
            fabExtended = true
            fabShrunk = false
        }
    }
    fun shrinkFavoriteButton() {
        if (favoriteEnabled && !fabShrunk) {
            floatingActionButtonFavorite?.hide()
            fabShrunk = true
            fabExtended = false
        }
    }
    /**
     * The saved state takes precedence over the arguments. A missing "isFuturSelected" reads as
     * false, which is why newInstance sets it explicitly.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity = super.getActivity() as AppActivity
        selectedColor = ColorParser.parseColor(activity.getAppPreferences())
        val bundle = savedInstanceState ?: arguments
        // Both non-null assertions throw if neither bundle carries a category id.
        categoryId = bundle!!.getString("categoryId")!!
        isFutureSelected = bundle.getBoolean("isFuturSelected")
        clickedSheetId = bundle.getString("sheetIdClicked")
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Views are reached later through the synthetic layout accessors, so they exist only
        // between onCreateView and onDestroyView.
        return inflater.inflate(R.layout.fragment_sheets, container, false) as ViewGroup
    }
    override fun onDestroyView() {
        (viewPagerAds?.adapter as? CarouselPagerAdapter<*>)?.cancelTimer()
        super.onDestroyView()
    }
    override fun onSaveInstanceState(outState: Bundle) {
        // Keys must match those read in onCreate, including the "isFuturSelected" spelling.
        outState.putString("categoryId", categoryId)
        outState.putBoolean("isFuturSelected", isFutureSelected)
        outState.putString("sheetIdClicked", clickedSheetId)
        super.onSaveInstanceState(outState)
    }
    /**
     * Stores the selected period, applies the selected and unselected styles to the two agenda
     * buttons, and redraws from the result held for that period, if any. Called by the button
     * clicks, by loadSheetsForCategory and by updateAgendaVisibility.
     */
    fun setAgendaFilter(isFuture: Boolean) {
        isFutureSelected = isFuture
        if (isFuture) {
            UiStyleHelper.applyBackground(
                buttonAgendaPast,
                selectedColor,
                true,
                UiStyleHelper.createCornerRadii(false, true, activity.convertDpToPixel(5f).toFloat()),
                activity.convertDpToPixel(1f)
            )
            UiStyleHelper.applyBackground(
                buttonAgendaFutur,
                selectedColor,
                false,
                UiStyleHelper.createCornerRadii(true, false, activity.convertDpToPixel(5f).toFloat()),
                activity.convertDpToPixel(1f)
            )
            // The selected button gets white text and the other one the theme colour.
            buttonAgendaPast.setTextColor(selectedColor)
            buttonAgendaFutur.setTextColor(Color.WHITE)
        } else {
            UiStyleHelper.applyBackground(
                buttonAgendaPast,
                selectedColor,
                false,
                UiStyleHelper.createCornerRadii(false, true, activity.convertDpToPixel(5f).toFloat()),
                activity.convertDpToPixel(1f)
            )
            UiStyleHelper.applyBackground(
                buttonAgendaFutur,
                selectedColor,
                true,
                UiStyleHelper.createCornerRadii(true, false, activity.convertDpToPixel(5f).toFloat()),
                activity.convertDpToPixel(1f)
            )
            buttonAgendaFutur.setTextColor(selectedColor)
            buttonAgendaPast.setTextColor(Color.WHITE)
        }
        (if (isFutureSelected) futureSheetsResult else pastSheetsResult)?.let { results ->
            renderSheets(results)
        }
    }
    /**
     * Registers all listeners each time the fragment starts; onStop removes them, so the pair must
     * stay balanced.
     */
    override fun onStart() {
        super.onStart()
        observeFeatured()
        observeCategoryChanges()
        observeAds()
        scheduleAdScroll()
    }
    /**
     * Removes every Realm listener, cancels any pending popup and clears the list. The next
     * onStart repopulates everything from fresh queries.
     */
    override fun onStop() {
        categoryRealmResult?.removeAllChangeListeners()
        adsRealmResult?.removeAllChangeListeners()
        scheduledAdsRealmResult?.removeAllChangeListeners()
        featuredRealmResult?.removeAllChangeListeners()
        categoryObject?.removeAllChangeListeners()
        futureSheetsResult?.removeAllChangeListeners()
        pastSheetsResult?.removeAllChangeListeners()
        handler?.removeCallbacksAndMessages(null)
        recyclerView?.adapter.let { adapter ->
            (adapter as? SheetListAdapter)?.clearItems()
        }
        super.onStop()
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ViewCompat.setNestedScrollingEnabled(recyclerView, false)
        // The adapter's callback controls whether the index bar is shown, since it starts hidden
        // here.
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.setIndexBarColor("#ffffffff")
        recyclerView.setIndexBarTextColor(activity.getAppPreferences().backgroundColor)
        recyclerView.setIndexbarMargin(0F)
        recyclerView.setIndexBarTransparentValue(1F)
        recyclerView.setIndexBarVisibility(false)
        val adapter = SheetListAdapter(activity, this, categoryId) { indexBarVisible ->
            recyclerView?.setIndexBarVisibility(indexBarVisible)
        }
        recyclerView.adapter = adapter
        // The header decoration reads from the same adapter instance that holds the list.
        recyclerView.addItemDecoration(HeaderItemDecoration(adapter))
        buttonAgendaFutur.setOnClickListener { setAgendaFilter(true) }
        buttonAgendaPast.setOnClickListener { setAgendaFilter(false) }
        floatingActionButtonFavorite.setOnClickListener {
            FavoriteButtons.toggleFavorite(activity, activity.dao, floatingActionButtonFavorite, activity.getAppPreferences().localId, Favorite.categoryType, categoryId, null)
        }
        UiStyleHelper.applyBackground(
            buttonShowMap,
            selectedColor,
            false,
            UiStyleHelper.createCornerRadii(true, true, activity.convertDpToPixel(5f).toFloat()),
            activity.convertDpToPixel(1f)
        )
        UiStyleHelper.applyBackground(
            buttonTour,
            selectedColor,
            false,
            UiStyleHelper.createCornerRadii(true, true, activity.convertDpToPixel(5f).toFloat()),
            activity.convertDpToPixel(1f)
        )
        // Favorites are enabled from the isPickup preference; the show and hide methods do nothing
        // when it is false.
        favoriteEnabled = activity.getAppPreferences().isPickup
        FavoriteButtons.bindFavoriteButton(floatingActionButtonFavorite, activity, favoriteEnabled, Favorite.categoryType, categoryId, null)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(
                recyclerView: RecyclerView,
                newState: Int
            ) {
                // Dragging hides the favorite button; any other scroll state, settling or idle,
                // shows it again.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) shrinkFavoriteButton() else extendFavoriteButton()
                super.onScrollStateChanged(recyclerView, newState)
            }
        })
        val pagerParams = viewPagerAds.layoutParams as ConstraintLayout.LayoutParams
        // The ad pager height is set to the icon size before its adapter is attached.
        pagerParams.height = IconHelper.getIconSize(activity)
        viewPagerAds.layoutParams = pagerParams
        viewPagerAds.setScrollDurationFactor(3.0)
        viewPagerAds.adapter = PubImageHelper.createBannerAdAdapter(activity, viewPagerAds)
    }
    /**
     * Backed by the lazy map and shared by filteredByTag and renderTaxonomies.
     */
    val selectedTaxonomyTags: HashMap<Int, Long>
        get() = selectedTagsLazy
    companion object {
        val sheetsFragmentTag = "SheetsFragment"
        val tourFragmentTag = "TourFragment"
        /**
         * Sets the category id and starts on the future period, which onCreate reads when no saved
         * state exists.
         */
        fun newInstance(categoryId: String): SheetsFragment {
            val fragment = SheetsFragment()
            val arguments = Bundle()
            arguments.putString("categoryId", categoryId)
            arguments.putBoolean("isFuturSelected", true)
            fragment.arguments = arguments
            return fragment
        }
    }
}
