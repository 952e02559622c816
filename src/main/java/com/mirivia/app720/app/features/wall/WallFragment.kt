/*
 * Builds a home wall screen from live Realm queries: a vertical grid for messages, favorites,
 * agenda sheets, an inside/outside menu and one root category's child categories, plus a
 * horizontal snapping focus carousel that advances by itself. onResume calls subscribeToHomeData.
 * On every change, its connected-users query clears the WallAdapter and re-runs each load
 * function, and each of those drops the listeners of its previous result before replacing it.
 * onPause removes all these listeners and clears the adapter. The two root categories set
 * insideCategoryId and outsideCategoryId, which are resolved into child-category queries, while
 * insideMode picks which child list reaches the adapter. calendar holds the time of the last
 * carousel scroll, which the auto-scroll loop posted on handler reads.
 */
package com.mirivia.app720.app.features.wall

import app.download.groupsAllowed as filterByAllowedGroups
import android.graphics.Color
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.PagerSnapHelper
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.OnClickManager
import com.mirivia.app720.app.features.categories.CategoryClickListener
import com.mirivia.app720.helper.ColorBlender
import com.mirivia.app720.model.CategoryPair
import com.mirivia.app720.model.ItemList
import com.mirivia.app720.model.SheetList
import com.mirivia.app720.util.ColorParser
import com.mirivia.theswanhotelcollection.R
import com.google.android.material.appbar.AppBarLayout
import app.content.model.Category
import app.content.model.ContentItem
import app.content.model.Favorite
import app.content.model.Message
import app.content.model.SheetInstance
import app.content.model.User
import app.download.groupsAllowed
import app.download.isActiveAndAllowed
import app.download.toSheetsInstances
import io.realm.RealmResults
import kotlinx.android.synthetic.main.fragment_wall.*
import java.util.Calendar

/**
 * The fragment is passed twice to WallAdapter, and onCategoryClick opens the tapped category by
 * id.
 */
class WallFragment : Fragment(), CategoryClickListener {

    /**
     * Assigned in onCreate, so any use before onCreate throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var activity: AppActivity
    /**
     * Parsed from the app preferences in onCreate and used to tint the notification button
     * background in onViewCreated; it stays 0 before onCreate.
     */
    var accentColor: Int = 0
        private set

    /**
     * A Handler built without a looper binds to the looper of the creating thread. All auto-scroll
     * callbacks run through it and are removed in onPause, onDestroyView and onDestroy.
     */
    private val handler = Handler()
    /**
     * Snaps the focus carousel to one item at a time; the auto-scroll loop also asks it which view
     * is currently snapped.
     */
    val snapHelper = PagerSnapHelper()

    /**
     * Holds the time of the last focus-carousel scroll rather than the current time; onScrolled
     * updates it, and the auto-scroll loop only moves once 3000 ms have passed since.
     */
    val calendar: Calendar = Calendar.getInstance()
    /**
     * Ids of the first and second root categories. Both are null when the root categories are
     * missing, and outsideCategoryId is null unless there are exactly two.
     */
    var insideCategoryId: String? = null
    var outsideCategoryId: String? = null
    /**
     * Written by the AppBarLayout offset listener: 0 when fully expanded, negative while
     * collapsing.
     */
    var appBarOffset: Int = 0
    /**
     * Number of unseen allowed messages found by the last loadMessages pass.
     */
    var notificationCount: Int = 0

    /**
     * Each of these holds an async query whose change listener feeds the UI. Its listeners are
     * removed before the field is replaced, so an old query does not keep updating the views
     * alongside the new one.
     */
    private var favoritesResult: RealmResults<Favorite>? = null
    private var sheetsFocusResult: RealmResults<ContentItem>? = null
    private var sheetsResult: RealmResults<ContentItem>? = null
    private var messagesResult: RealmResults<Message>? = null
    private var categoriesResult: RealmResults<User>? = null
    private var insideOutsideResult: RealmResults<Category>? = null
    private var insideCategoryResult: RealmResults<Category>? = null
    private var outsideCategoryResult: RealmResults<Category>? = null
    private var insideCategoryRealm: Category? = null
    private var outsideCategoryRealm: Category? = null
    /**
     * Direction of the carousel's back-and-forth auto-scroll; it flips at either end.
     */
    private var scrollingForward = true
    /**
     * Chooses whether the inside or the outside root category's children are shown in the wall
     * grid.
     */
    var insideMode = true
        private set

    /**
     * insideMode is switched even when the matching result is missing or not loaded yet. In that
     * case the wall keeps its current categories until the listener of that result fires and sees
     * the new mode.
     */
    fun updateWallCategories(inside: Boolean) {
        if (inside) {
            insideMode = true
            val insideResult = insideCategoryResult ?: return
            // A result is invalid once its Realm is closed and not loaded while the async query is
            // pending; neither state has rows to show.
            if (!insideResult.isValid || !insideResult.isLoaded) return
            val adapter = recyclerViewWall.adapter as WallAdapter
            val sorted = insideResult.groupsAllowed()
            adapter.setCategories(sorted, activity.appPreferences.categoriesStyle)
        }
        else {
            insideMode = false
            val outsideResult = outsideCategoryResult ?: return
            if (!outsideResult.isValid || !outsideResult.isLoaded) return
            val adapter = recyclerViewWall.adapter as WallAdapter
            val sorted = outsideResult.groupsAllowed()
            adapter.setCategories(sorted, activity.appPreferences.categoriesStyle)
        }
    }

    override fun onDestroyView() {
        // Pending auto-scroll callbacks touch recyclerViewFocus, so they are dropped before the
        // view is destroyed.
        handler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()

        // The app bar is expanded with animation on every return to this screen.
        appBarLayoutHome.setExpanded(true, true)
        subscribeToHomeData()
        // onPause clears the handler, so each call here starts a single auto-scroll loop rather than
        // stacking another self-reposting one.
        scheduleAutoScroll()

    }

    override fun onPause() {
        super.onPause()

        // Stops Realm updates from reaching the views while paused; subscribeToHomeData installs
        // the listeners again in onResume.
        categoriesResult?.removeAllChangeListeners()
        sheetsResult?.removeAllChangeListeners()
        messagesResult?.removeAllChangeListeners()
        insideCategoryRealm?.removeAllChangeListeners()
        outsideCategoryRealm?.removeAllChangeListeners()
        insideOutsideResult?.removeAllChangeListeners()
        sheetsFocusResult?.removeAllChangeListeners()
        insideCategoryResult?.removeAllChangeListeners()
        outsideCategoryResult?.removeAllChangeListeners()
        favoritesResult?.removeAllChangeListeners()

        handler.removeCallbacksAndMessages(null)

        // The null-tolerant access lets this step run even when the synthetic view lookup returns
        // null.
        val adapter = recyclerViewWall?.adapter as? WallAdapter
        adapter?.clear()

        // Collapsed without animation here; onResume expands it again with animation.
        appBarLayoutHome?.setExpanded(false, false)

    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)

        // Only stores the offset in appBarOffset; nothing in this class reads it back.
        appBarLayoutHome.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { _, verticalOffset ->
            appBarOffset = verticalOffset
        })

        (buttonNotificationMessage.background as GradientDrawable).setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP)
        // The same adapter instance is shared with the span lookup and the category decoration
        // below, both of which index its items.
        val adapter = WallAdapter(activity, this, this)
        recyclerViewWall.adapter = adapter

        // The grid uses 4 columns on tablets and 2 otherwise; the same count drives span sizes and
        // the column math in the decoration.
        val columnNo = if (activity.resources.getBoolean(R.bool.isTablet)) 4 else 2
        val layoutManager = GridLayoutManager(activity, columnNo)
        // Category cells take one span, and every other item takes the full row.
        layoutManager.spanSizeLookup = WallSpanSizeLookup(adapter, columnNo)

        recyclerViewWall.layoutManager = layoutManager
        // Adds offsets only to Category cells. Their grid column is counted from the first
        // Category in the adapter's items, not from adapter position 0.
        recyclerViewWall.addItemDecoration(object: RecyclerView.ItemDecoration() {

            val spaceBetween = activity.resources.getDimension(R.dimen.wall_card_space_between).toInt()
            val spaceBorder = activity.resources.getDimension(R.dimen.wall_card_space_border).toInt()

            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                super.getItemOffsets(outRect, view, parent, state)

                val itemPosition = parent.getChildAdapterPosition(view)

                if (itemPosition == RecyclerView.NO_POSITION) return
                // Items that are not categories get no offsets at all.
                if (adapter.items!![itemPosition] !is Category) return

                // firstCategoryIndex falls back to 0 when no Category is present. totalCategories
                // is the number of categories plus that index, which is the position just past the
                // last category when the categories sit together.
                val firstCategoryIndex = adapter.items!!.indexOfFirst { it is Category }.takeIf { it != -1 } ?: 0
                val totalCategories = ((parent.adapter as WallAdapter).getCategories()?.size ?: 0) + firstCategoryIndex
                val categoryIndex = itemPosition - firstCategoryIndex

                // The column is categoryIndex % columnNo. Example with 2 columns and the first
                // category at position 3: position 3 gives index 0, so a border on the left;
                // position 4 gives index 1, the last column, so a border on the right. The middle
                // branch is only reached with 4 columns.
                if (categoryIndex % columnNo == 0) {
                    outRect.left = spaceBorder
                    outRect.right = spaceBetween / 2
                }
                else if (categoryIndex % columnNo == columnNo - 1) {
                    outRect.left = spaceBetween / 2
                    outRect.right = spaceBorder
                }
                else {
                    outRect.left = spaceBetween / 2
                    outRect.right = spaceBetween / 2
                }

                // Only the first row of categories gets the full border on top; later rows get
                // half of the gap.
                if (itemPosition < firstCategoryIndex + columnNo) {
                    outRect.top = spaceBorder
                }
                else {
                    outRect.top = spaceBetween / 2
                }

                // Marks the last row of categories. Example with 2 columns, firstCategoryIndex 3
                // and 5 categories: totalCategories is 8 and the last row is (8-3-1)/2 = 2.
                // Position 7 has categoryIndex 4 and row 2, so its bottom becomes spaceBorder*1.5.
                // Position 6 is in row 1 and gets half a gap.
                if (itemPosition >= totalCategories - columnNo && categoryIndex / columnNo == (totalCategories - firstCategoryIndex - 1) / columnNo) {
                    outRect.bottom = (spaceBorder * 1.5).toInt()
                }
                else {
                    outRect.bottom = spaceBetween / 2
                }

            }

        })

        val spaceBetween = activity.resources.getDimension(R.dimen.focus_space_between).toInt()
        val metrics = Point()
        // getSize writes the display size in pixels into metrics; only its width is used here.
        activity.windowManager.defaultDisplay.getSize(metrics)

        // On tablets the padding centers a card three quarters of the screen wide. Example: width
        // 1200 gives (1200-900)/2 = 150, so itemWidth is 900. On phones the padding comes from a
        // dimension resource.
        val sidePadding = if (activity.resources.getBoolean(R.bool.isTablet)){
            (metrics.x - metrics.x * 3 / 4) / 2
        }
        else
            activity.resources.getDimension(R.dimen.focus_space_border).toInt()

        // Card width is the screen width minus both side paddings, and FocusAdapter is given that
        // width.
        val itemWidth = metrics.x - sidePadding * 2
        val adapterSheets = FocusAdapter(activity, itemWidth)

        recyclerViewFocus.adapter = adapterSheets
        // The side padding goes only on the outer edges of the first and last cards.
        recyclerViewFocus.addItemDecoration(ItemSpacingDecoration(sidePadding, spaceBetween))

        snapHelper.attachToRecyclerView(recyclerViewFocus)

        buttonNotificationMessage.setOnClickListener(UnreadClickListener(this))

        // Every scroll, including the ones the auto-scroll loop starts, stamps calendar with the
        // current time.
        recyclerViewFocus.addOnScrollListener(object: RecyclerView.OnScrollListener() {

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                calendar.timeInMillis = Calendar.getInstance().timeInMillis

            }

        })

    }

    /**
     * Scrolls only when the adapter reports items and its items list is not empty.
     */
    fun scrollToTopOfWall() {

        val itemCount = recyclerViewWall?.adapter?.itemCount ?: 0

        if (itemCount > 0 && ((recyclerViewWall?.adapter as? WallAdapter)?.items?.size ?: 0) > 0) {

            recyclerViewWall.smoothScrollToPosition(0)

            // The cast holds because GridLayoutManager extends LinearLayoutManager.
            val lm = recyclerViewWall.layoutManager as LinearLayoutManager
            // Read right after the scroll starts, so it reflects where the list is at that moment.
            val isFirst = lm.findFirstVisibleItemPosition() == 0

            if (isFirst)
                appBarLayoutHome.setExpanded(true, true)

        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Interaction
    ////////////////////////////////////////////////////////////////////////////////

    override fun onCategoryClick(categoryId: String) {
        // Opening is delegated to OnClickManager with the hosting activity.
        OnClickManager.openCategoryById(activity, categoryId)
    }

    ////////////////////////////////////////////////////////////////////////////
    // Live Queries
    ////////////////////////////////////////////////////////////////////////////

    fun reloadCategories() {
        // Re-creates both root category queries from the current ids.
        resolveInsideCategory()
        resolveOutsideCategory()
    }

    /**
     * Removes the old listeners first. With a null id it returns and leaves both fields without
     * listeners. The async first-match query reports once it loads and on each later change.
     */
    fun resolveInsideCategory() {
        insideCategoryRealm?.removeAllChangeListeners()
        insideCategoryResult?.removeAllChangeListeners()

        insideCategoryId ?: return

        insideCategoryRealm = activity.dao.categoryRepository.queryById(insideCategoryId!!).findFirstAsync()
        insideCategoryRealm!!.addChangeListener<Category> { category, _ ->
            if (!category.isActive || !category.isActiveAndAllowed()) {
                insideCategoryResult?.removeAllChangeListeners()
                if (insideMode) (recyclerViewWall.adapter as WallAdapter).setCategories(emptyList(), activity.appPreferences.categoriesStyle)
            } else {
                // Otherwise the child-category query for this category is rebuilt.
                loadInsideCategoryWall(category)
            }
        }

    }

    /**
     * Works like resolveInsideCategory for the outside side, and clears the wall only while
     * insideMode is false.
     */
    fun resolveOutsideCategory() {
        outsideCategoryRealm?.removeAllChangeListeners()
        outsideCategoryResult?.removeAllChangeListeners()

        outsideCategoryId ?: return

        outsideCategoryRealm = activity.dao.categoryRepository.queryById(outsideCategoryId!!).findFirstAsync()
        outsideCategoryRealm!!.addChangeListener<Category> { category, _ ->
            if (!category.isActive || !category.isActiveAndAllowed()) {
                outsideCategoryResult?.removeAllChangeListeners()
                if (!insideMode) (recyclerViewWall.adapter as WallAdapter).setCategories(emptyList(), activity.appPreferences.categoriesStyle)
            } else {
                loadOutsideCategoryWall(category)
            }
        }
    }

    /**
     * Active sheets for the date query are filtered, turned into sheet instances sorted by
     * Category.dateAscSort, and passed as a SheetList. An empty result is passed as null rather
     * than as an empty list.
     */
    private fun loadSheets() {
        sheetsFocusResult?.removeAllChangeListeners()
        sheetsFocusResult = activity.dao.sheetRepository.queryActiveForDate(5).findAllAsync()
        sheetsFocusResult!!.addChangeListener { sheets, _ ->

            val contentItems = sheets.groupsAllowed().toSheetsInstances(Category.dateAscSort, true, null, null)
            (recyclerViewWall?.adapter as? WallAdapter?)?.setSheetsAgenda(if (contentItems.isNotEmpty()) SheetList(contentItems.toMutableList()) else null)

        }
    }

    fun loadFavorites() {
        favoritesResult?.removeAllChangeListeners()
        // Favorites are queried for the local user id from the preferences.
        favoritesResult = activity.dao.favoriteQueries.queryFavoritesSorted(activity.getAppPreferences().localId).findAllAsync()
        favoritesResult!!.addChangeListener { favorites, _ ->

            val favoriteItems = arrayListOf<Any>()

            // Sheet favorites become SheetInstance entries and category favorites add the category
            // itself. Favorites whose target is null, or that have any other type, are skipped.
            favorites.forEach {
                when (it.type) {
                    Favorite.sheetType -> {
                        if (it.sheet != null) {
                            // The occurrence is looked up by sheetOccurrenceId and detached with
                            // copyFromRealm. When the id is null or no occurrence matches, the
                            // instance gets null.
                            favoriteItems.add(SheetInstance(it.sheet!!, it.sheetOccurrenceId?.let { occ -> it.sheet!!.occurrences.find { occurrence -> occurrence.id == occ }?.let { copy -> it.sheet!!.realm.copyFromRealm(copy) }}))
                        }
                    }
                    Favorite.categoryType -> {
                        if (it.category != null) {
                            favoriteItems.add(it.category!!)
                        }
                    }
                }
            }

            (recyclerViewWall?.adapter as? WallAdapter)?.setFavorites(if (favoriteItems.isNotEmpty()) ItemList(favoriteItems) else null)

        }
    }

    /**
     * The carousel list starts with a fixed string entry when the preference imageURI is not
     * blank, followed by the allowed focused sheets. The carousel is hidden when the list ends up
     * empty.
     */
    fun loadFocusSheets() {
        sheetsResult?.removeAllChangeListeners()
        sheetsResult = activity.dao.sheetRepository.queryFocusedSorted().findAllAsync()
        sheetsResult!!.addChangeListener { sheets, _ ->
            val list = arrayListOf<Any>()
            if (activity.getAppPreferences().imageURI.isNotBlank()) list.add("Image de l'app")
            val filtered = sheets.groupsAllowed()
            list.addAll(filtered)
            (recyclerViewFocus?.adapter as? FocusAdapter?)?.setItems(list)
            recyclerViewFocus.visibility = if (list.isNotEmpty()) View.VISIBLE else View.GONE
        }
    }

    /**
     * Listens to the root categories and derives from them the mode, the menu and the two ids.
     */
    fun loadInsideOutsideCategories() {
        insideOutsideResult?.removeAllChangeListeners()
        insideOutsideResult = activity.dao.categoryRepository.queryRootCategories().findAllAsync()
        insideOutsideResult!!.addChangeListener { categories, _ ->

            val insideCategory = categories.firstOrNull()
            // The second root counts as outside only when exactly two roots exist; with three
            // roots, outsideCategory is null.
            val outsideCategory = if (categories.size == 2) categories[1] else null

            // If the side being shown has no content and the other side has some, the wall
            // switches to the other side.
            if (insideMode) {
                if ((insideCategory == null || !insideCategory.hasContent()) && outsideCategory != null && outsideCategory.hasContent())
                    updateWallCategories(false)
            }
            else {
                if ((outsideCategory == null || !outsideCategory.hasContent()) && insideCategory != null && insideCategory.hasContent())
                    updateWallCategories(true)
            }

            val adapter = recyclerViewWall.adapter as WallAdapter
            // The inside/outside menu appears only when both categories exist and both have
            // content.
            if (insideCategory == null || !insideCategory.hasContent() || outsideCategory == null || !outsideCategory.hasContent()) {
                adapter.setMenuInsideOutside(null)
            }
            else {
                adapter.setMenuInsideOutside(CategoryPair(insideCategory, outsideCategory))
            }

            // The queries are rebuilt only when a root id changed, not on every change
            // notification.
            if (insideCategoryId != insideCategory?.id || outsideCategoryId != outsideCategory?.id) {
                insideCategoryId = insideCategory?.id
                outsideCategoryId = outsideCategory?.id
                reloadCategories()
            }

        }
    }

    // A category has content when it holds active sub-categories.
    private fun Category.hasContent(): Boolean =
        activity.dao.realm.where(Category::class.java).equalTo("parentId", id).equalTo("active", true).count() > 0

    fun loadMessages() {
        messagesResult?.removeAllChangeListeners()
        messagesResult = activity.dao.messageQueries.queryActiveMessagesSorted().findAllAsync()
        // Each change recounts unseen messages among the allowed ones.
        messagesResult!!.addChangeListener { messages, _ ->
            val list = messages.groupsAllowed()

            val unreadList = arrayListOf<Any>()
            for (message in list) {
                if (!message.seen) {
                    unreadList.add(message)
                }
            }

            notificationCount = unreadList.size
            // When isOpen is false, both the button and the messages are hidden.
            val di = activity.getAppPreferences().isOpen
            if (notificationCount > 0 && di) {
                // notificationCount serves both as the plural quantity and as the format argument.
                buttonNotificationMessage.text = activity.resources.getQuantityString(R.plurals.message_notification_text, notificationCount, notificationCount)
                buttonNotificationMessage.visibility = View.VISIBLE
            }
            else {
                buttonNotificationMessage.visibility = View.GONE
            }

            val adapter = recyclerViewWall.adapter as WallAdapter
            adapter.setMessages(if (di) list else emptyList())

        }

    }

    fun loadInsideCategoryWall(category: Category) {
        insideCategoryResult?.removeAllChangeListeners()
        // The children result is kept even while the other mode is shown, so
        // updateWallCategories(true) can publish it later.
        insideCategoryResult = activity.dao.categoryRepository.findChildren(category)
        insideCategoryResult!!.addChangeListener { categories, _ ->

            if (insideMode) {
                val adapter = recyclerViewWall.adapter as WallAdapter
                val filtered = categories.groupsAllowed()
                adapter.setCategories(filtered, activity.appPreferences.categoriesStyle)
            }

        }
    }

    fun loadOutsideCategoryWall(category: Category) {
        outsideCategoryResult?.removeAllChangeListeners()
        // Mirror of loadInsideCategoryWall, publishing only while insideMode is false.
        outsideCategoryResult = activity.dao.categoryRepository.findChildren(category)
        outsideCategoryResult!!.addChangeListener { categories, _ ->

            if (!insideMode) {
                val adapter = recyclerViewWall.adapter as WallAdapter
                val filtered = categories.groupsAllowed()
                adapter.setCategories(filtered, activity.appPreferences.categoriesStyle)
            }

        }
    }

    /**
     * Removing every listener first lets this run again without stacking duplicate listeners.
     */
    fun subscribeToHomeData() {

        categoriesResult?.removeAllChangeListeners()
        sheetsResult?.removeAllChangeListeners()
        messagesResult?.removeAllChangeListeners()
        favoritesResult?.removeAllChangeListeners()
        insideCategoryRealm?.removeAllChangeListeners()
        outsideCategoryRealm?.removeAllChangeListeners()
        insideCategoryResult?.removeAllChangeListeners()
        outsideCategoryResult?.removeAllChangeListeners()
        sheetsFocusResult?.removeAllChangeListeners()
        insideOutsideResult?.removeAllChangeListeners()

        // The connected-users query, stored in categoriesResult, acts as the trigger: each change
        // clears the adapter and rebuilds every section.
        categoriesResult = activity.dao.salesHoursDao.queryConnectedUsers().findAllAsync()
        categoriesResult!!.addChangeListener { _, _ ->

            val adapter = recyclerViewWall?.adapter as? WallAdapter?
            adapter?.clear()

            loadInsideOutsideCategories()
            // Favorites, agenda sheets and messages load only when the preferences isPickup,
            // isSearchable and isOpen are set.
            if (activity.getAppPreferences().isPickup) loadFavorites()
            if (activity.getAppPreferences().isSearchable) loadSheets()
            loadFocusSheets()
            if (activity.getAppPreferences().isOpen) loadMessages()

            // Both categories are resolved from the current ids right away;
            // loadInsideOutsideCategories resolves them again if the ids change.
            resolveInsideCategory()
            resolveOutsideCategory()

        }
    }

    // Every 4 seconds, moves the focus carousel one item forward or back,
    // unless it was scrolled less than 3 seconds ago
    private fun scheduleAutoScroll() {
        // Each run posts the next run from its own branches. The loop ends if recyclerViewFocus is
        // null or no snapped position is found; onResume starts it again.
        handler.postDelayed({

            recyclerViewFocus?.let {

                val parent = parentFragment
                // Scrolls only while the parent fragment is the activity's current fragment.
                // Without a parent fragment it never scrolls but keeps polling.
                val scrollable = parent != null && activity.isCurrentFragment(parent)
                if (scrollable) {

                    val itemCount = recyclerViewFocus.adapter!!.itemCount
                    if (itemCount > 1) {

                        // Example: with a last scroll at 10000 ms, a check at 12500 ms does not
                        // scroll because 13000 is not below 12500; a check at 14000 ms does.
                        val lastTouched = calendar.timeInMillis + 3000
                        val elapsed = lastTouched < Calendar.getInstance().timeInMillis

                        if (elapsed) {

                            val centerView = snapHelper.findSnapView(recyclerViewFocus.layoutManager)
                            val position = centerView?.let { recyclerViewFocus.layoutManager.let { manager -> (manager as LinearLayoutManager).getPosition(centerView).takeIf { i -> i != RecyclerView.NO_POSITION } } }

                            if (position != null) {

                                // Reverses at the ends. With 3 items the positions go 0, 1, 2, 1,
                                // 0, 1 and so on.
                                if (position == 0) scrollingForward = true
                                else if (position == itemCount - 1) scrollingForward = false

                                val newPosition = position + if (scrollingForward) 1 else -1
                                if (newPosition >= 0 && newPosition <= itemCount - 1) recyclerViewFocus.smoothScrollToPosition(newPosition)

                                scheduleAutoScroll()

                            }

                        }
                        else scheduleAutoScroll()

                    }
                    else scheduleAutoScroll()

                }
                else scheduleAutoScroll()
            }

        }, 4000)
    }


    ////////////////////////////////////////////////////////////////////////////////
    // Fragment Cycle
    ////////////////////////////////////////////////////////////////////////////////

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        // The hosting activity must be an AppActivity, or the cast throws ClassCastException.
        activity = getActivity() as AppActivity
        accentColor = ColorParser.parseColor(activity.appPreferences)

        ColorBlender.blendColors(accentColor, Color.parseColor("#64000000"), 0.5f)

        // A synchronous query fills the ids before any async query runs; the same first and second
        // rule applies as in loadInsideOutsideCategories.
        val twoCategories = activity.dao.categoryRepository.queryRootCategories().findAll()
        insideCategoryId = if (twoCategories.isNotEmpty()) twoCategories.first().id else null
        outsideCategoryId = if (twoCategories.size == 2) twoCategories[1].id else null

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        return inflater.inflate(R.layout.fragment_wall, container,false)
    }

    override fun onDestroy() {
        // Removes any callbacks still pending when the fragment itself is destroyed.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Inner Classes
    ////////////////////////////////////////////////////////////////////////////////

    class WallSpanSizeLookup(val adapter: WallAdapter, val spanCount: Int): GridLayoutManager.SpanSizeLookup() {

        /**
         * Reads the adapter's items with !!, so items must be non-null whenever the grid lays out.
         */
        override fun getSpanSize(position: Int) = if (adapter.items!![position] is Category) 1 else spanCount

    }

    /**
     * Collapses the app bar, scrolls the first unseen message to the top, then marks messages
     * seen. The marking runs even when no unseen message is found.
     */
    class UnreadClickListener(private val fragment: WallFragment): View.OnClickListener {

        override fun onClick(view: View) {

            fragment.appBarLayoutHome.setExpanded(false, true)

            val adapter = fragment.recyclerViewWall.adapter as WallAdapter
            // index is null both when items is null and when no unseen Message exists.
            val index = adapter.items?.indexOfFirst { (it is Message) && !it.seen }.takeIf { it != -1 }

            if (index != null) {

                val smoothScroller = object : LinearSmoothScroller(fragment.recyclerViewWall.context) {
                    // SNAP_TO_START aligns the target's top with the list's top.
                    override fun getVerticalSnapPreference(): Int = LinearSmoothScroller.SNAP_TO_START
                }
                smoothScroller.targetPosition = index

                val layoutManager = fragment.recyclerViewWall.layoutManager as LinearLayoutManager
                layoutManager.startSmoothScroll(smoothScroller)

            }

            fragment.activity.dao.messageQueries.markFollowedMessagesSeen()

        }
    }

    /**
     * The first item gets sideSpace on its left, the last gets it on its right, and neighbours
     * each give half of spaceBetween. Example with sideSpace 150 and spaceBetween 20: the first
     * item gets 150 on the left and 10 on the right, and two adjacent items are separated by 20. A
     * single item takes the first branch.
     */
    class ItemSpacingDecoration(private val sideSpace: Int, private val spaceBetween: Int): RecyclerView.ItemDecoration() {

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            super.getItemOffsets(outRect, view, parent, state)

            val itemPosition = parent.getChildAdapterPosition(view)
            if (itemPosition == RecyclerView.NO_POSITION) return

            val itemCount = parent.adapter!!.itemCount

            if (itemPosition == 0) {
                outRect.left = sideSpace
                outRect.right = spaceBetween / 2
            }
            else if (itemPosition == itemCount - 1) {
                outRect.left = spaceBetween / 2
                outRect.right = sideSpace
            }
            else {
                outRect.left = spaceBetween / 2
                outRect.right = spaceBetween / 2
            }

        }
    }
}
