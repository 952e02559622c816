/*
 * Shows a category's child categories in a grid, with a banner ad carousel, a delayed popup ad and
 * a favourite button. onResume starts a chain: observeCategory watches connected users, each
 * change calls loadCategory to watch the category by id, and each valid, active, allowed category
 * reaches bindCategory, which sets the title and watches the children that feed CategoryAdapter.
 * If the category becomes invalid or not allowed, the list is cleared and a top-level fragment
 * pops itself, or sets pendingShow when it isn't current. onPause removes every Realm listener and
 * pending callback, so each resume rebuilds the whole chain.
 */
package com.mirivia.app720.app.features.categories

import app.download.groupsAllowed as filterByAllowedGroups
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.content.model.Ad
import app.content.model.Category
import app.content.model.Favorite
import app.content.model.User
import app.download.groupsAllowed
import app.download.isActiveAndAllowed
import com.mirivia.app720.ViewIds
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.OnClickManager
import com.mirivia.app720.app.carousel.CarouselPagerAdapter
import com.mirivia.app720.app.g.Source
import com.mirivia.app720.helper.FavoriteButtons
import com.mirivia.app720.helper.IconHelper
import com.mirivia.app720.helper.PubImageHelper
import com.mirivia.theswanhotelcollection.R
import io.realm.ObjectChangeSet
import io.realm.OrderedCollectionChangeSet
import io.realm.OrderedRealmCollectionChangeListener
import io.realm.RealmObject
import io.realm.RealmObjectChangeListener
import io.realm.RealmResults
import kotlinx.android.synthetic.main.fragment_categories.*

class CategoriesFragment : Fragment(), CategoryClickListener, Source {
    // region Variables
    private lateinit var activity: AppActivity

    // Live results for the banner carousel; the popup uses scheduledAdsResults, from
    // getFullCategoryAds.
    private var adsResults: RealmResults<Ad>? = null
    private var scheduledAdsResults: RealmResults<Ad>? = null

    // Created on the first unseen popup ad and reused afterwards; onPause clears its queue but
    // keeps the instance.
    var handler: Handler? = null;
    private var featuredResults: RealmResults<User>? = null
    // Holds the async Category from findFirstAsync, typed as RealmObject so its listeners can be
    // removed before it is replaced.
    private var categoryListener: RealmObject? = null
    private var categoryResults: RealmResults<Category>? = null
    // favoriteShown and favoriteHidden record the last transition, so show() or hide() runs once
    // per change; both start false, so the first call either way takes effect.
    private var favoriteShown: Boolean = false
    private var favoriteHidden: Boolean = false
    private var favoriteEnabled: Boolean = false

    lateinit var categoryId: String
    // When true, neither the banner nor the popup ads are observed; restored from saved state or
    // arguments.
    private var insideOrOutside: Boolean = false
    private var categoryTitle: String = ""

    override fun getLabel() = categoryTitle

    // True only after updateCategories found the category gone while this fragment wasn't current,
    // so the pop is still owed.
    override fun isAvailable() = pendingShow

    private var pendingShow: Boolean = false
    // endregion

    private fun updateCategories(category: Category) {
        // isValid is false once the Category has been deleted from the Realm; either failure
        // empties the grid and stops child updates.
        if (category.isValid && category.isActiveAndAllowed()) {
            pendingShow = false
            bindCategory(category)
        } else {
            (recyclerView?.adapter as? CategoryAdapter)?.setCategories(emptyList(), activity.appPreferences.categoriesStyle)
            categoryResults?.removeAllChangeListeners()
            // Only a top-level fragment leaves the back stack; a nested one just stays empty.
            if (parentFragment == null) {
                if (activity.isCurrentFragment(this)) {
                    activity.supportFragmentManager.popBackStack()
                } else {
                    // Pop later, once this fragment becomes the current one
                    pendingShow = true
                }
            }
        }
    }

    private fun observeAds() {
        // Removing the old listener first keeps repeated resumes from stacking listeners on stale
        // results.
        adsResults?.removeAllChangeListeners()

        adsResults =
            activity.dao.adRepository.getCategoryAds(categoryId).findAllAsync().apply {
                addChangeListener(object : OrderedRealmCollectionChangeListener<RealmResults<Ad>> {
                    override fun onChange(items: RealmResults<Ad>, changeSet: OrderedCollectionChangeSet?) {
                        // The banner is hidden when the category has no ads and the adapter gets
                        // the live results.
                        val hasItems = !items.isEmpty()
                        viewPagerAds.visibility = if (hasItems) View.VISIBLE else View.GONE
                        (viewPagerAds?.adapter as? CarouselPagerAdapter<Ad>)?.updateItems(items, true)
                    }
                })
            }
    }

    // On each change, picks the first ad not yet seen this session and shows it in a dialog 2000
    // ms later. Any earlier pending post is dropped first, so at most one popup waits. Example:
    // ids 5 and 7 with 5 already seen → 7 is shown after 2 s. If every ad is seen, nothing new is
    // posted.
    private fun scheduleAdRotation() {
        scheduledAdsResults?.removeAllChangeListeners()

        scheduledAdsResults =
            activity.dao.adRepository.getFullCategoryAds(categoryId).findAllAsync().apply {
                addChangeListener(object : OrderedRealmCollectionChangeListener<RealmResults<Ad>> {
                    override fun onChange(items: RealmResults<Ad>, changeSet: OrderedCollectionChangeSet?) {
                        val firstUnseen = items.firstOrNull {
                            !activity.myPreferenceManager.isAdSeenThisSession(it.id.toString())
                        }
                        if (firstUnseen != null) {
                            if (handler == null) {
                                handler = Handler();
                            } else {
                                handler?.removeCallbacksAndMessages(null);
                            }
                            // The id is captured now, so the runnable shows the ad picked for this
                            // change.
                            val diff = firstUnseen.id
                            handler?.postDelayed(object : Runnable {
                                override fun run() {
                                    PubImageHelper.instance.showPubImageDialog((activity as AppActivity), diff)
                                    // The ad is marked seen only when the popup actually runs; a
                                    // pause within the 2 s clears the post, and the ad stays
                                    // unseen for the next resume.
                                    activity.myPreferenceManager.addSeenAd(diff.toString())
                                }
                            }, 2000)

                        }
                    }
                })
            }
    }

    // region User Interaction Functions
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // onCreate prefers this saved state over the arguments.
        outState.putString(CATEGORY_ID_KEY, categoryId)
        outState.putBoolean(INSIDE_OR_OUTSIDE_KEY, insideOrOutside)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity = getActivity() as AppActivity
        // Throws if there are neither saved state nor arguments, or if the category id is missing.
        val bundle = (savedInstanceState ?: arguments)!!
        categoryId = bundle.getString(CATEGORY_ID_KEY)!!
        insideOrOutside = bundle.getBoolean(INSIDE_OR_OUTSIDE_KEY)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_categories, container, false) as ViewGroup
    }

    override fun onResume() {
        super.onResume()
        // The category chain is always restarted, even when insideOrOutside is true.
        observeCategory()
        if (!insideOrOutside) {
            observeAds()
            scheduleAdRotation()
        }
    }

    override fun onPause() {
        super.onPause()
        // Mirrors onResume and the category observers: each handle set up there is passed through
        // removeAllChangeListeners(), the pending popup is dropped and the banner timer is cancelled.
        adsResults?.removeAllChangeListeners()
        scheduledAdsResults?.removeAllChangeListeners()
        featuredResults?.removeAllChangeListeners()
        categoryListener?.removeAllChangeListeners()
        categoryResults?.removeAllChangeListeners()
        handler?.removeCallbacksAndMessages(null)
        val adapter = viewPagerAds?.adapter as? CarouselPagerAdapter<*>
        adapter?.cancelTimer()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val integer: Int
        // Four columns on tablets, two otherwise; the item decoration reuses the same count.
        if (activity.resources.getBoolean(R.bool.isTablet)) {
            integer = 4
        } else {
            integer = 2
        }

        recyclerView.layoutManager = GridLayoutManager(activity, integer)
        recyclerView.adapter = CategoryAdapter(this, activity)
        recyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {

            private val spanCount = integer
            private val spacing = activity.resources.getDimension(R.dimen.wall_card_space_between).toInt()
            private val borderSpacing = activity.resources.getDimension(R.dimen.wall_card_space_border).toInt()

            // Outer edges get borderSpacing and inner gaps get half of spacing on each side, so
            // two neighbouring cells add up to one full spacing.
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                super.getItemOffsets(outRect, view, parent, state)
                val pos = parent.getChildAdapterPosition(view)

                if (pos == RecyclerView.NO_POSITION) {
                    return
                }

                val itemCount = parent.adapter!!.itemCount

                // With two columns every position is either first or last column; the middle
                // branch only applies with four.
                if (pos % spanCount == 0) {
                    //First column
                    outRect.left = borderSpacing
                    outRect.right = spacing / 2
                } else if (pos % spanCount == spanCount - 1) {
                    //Last column
                    outRect.left = spacing / 2
                    outRect.right = borderSpacing
                } else {
                    outRect.left = spacing / 2
                    outRect.right = spacing / 2
                }

                if (pos < spanCount) {
                    //First row
                    outRect.top = borderSpacing
                } else {
                    outRect.top = spacing / 2
                }

                // Both checks are needed for a partial last row: spanCount 2, 5 items → pos 4 is 4
                // ≥ 3 and 4/2 = 4/2, so it gets the border; pos 3 is 3 ≥ 3 but 3/2 ≠ 4/2, so it
                // gets half spacing.
                if (pos >= itemCount - spanCount && pos / spanCount == (itemCount - 1) / spanCount) {
                    //Last row
                    outRect.bottom = borderSpacing
                } else {
                    outRect.bottom = spacing / 2
                }
            }
        })

        // The favourite button works only when the pickup preference is on and the fragment is
        // top-level.
        favoriteEnabled =  activity.getAppPreferences().isPickup && (parentFragment == null)
        FavoriteButtons.instance.bindFavoriteButton(floatingActionButtonFavorite, activity, favoriteEnabled,
            Favorite.categoryType, categoryId, null)

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // 1 is RecyclerView.SCROLL_STATE_DRAGGING, so the button shows while the list is
                // dragged and hides when it is idle or settling.
                if (newState == 1) {
                    showFavoriteButton()
                } else {
                    hideFavoriteButton()
                }
                super.onScrollStateChanged(recyclerView, newState)
            }
        })

        viewPagerAds.layoutParams = (viewPagerAds.layoutParams as ConstraintLayout.LayoutParams).apply {
            // The banner is as tall as an app icon.
            this.height = IconHelper.instance.getIconSize(activity)
        }

        viewPagerAds.apply {
            setScrollDurationFactor(3.0)
            setAdapter(PubImageHelper.instance.createBannerAdAdapter(activity, this))
        }
    }
    // endregion

    // region Realm Functions
    fun loadCategory() {
        categoryListener?.removeAllChangeListeners()
        categoryResults?.removeAllChangeListeners()
        // Runs again on every change to the user results, so the previous listener and child
        // results have their listeners removed before being replaced.
        categoryListener = activity.dao.categoryRepository.queryActiveById(categoryId).findFirstAsync().apply {
            addChangeListener(object : RealmObjectChangeListener<Category> {
                override fun onChange(
                    category: Category,
                    changeSet: ObjectChangeSet?
                ) {
                    updateCategories(category)
                }
            })
        } as Category?
    }
    // endregion

    // region Helper Functions
    fun bindCategory(category: Category) {
        // Toolbar title and label change only for a top-level fragment; the toolbar is written
        // only while this fragment is current.
        if (parentFragment == null) {
            if (activity.isCurrentFragment(this)) {
                activity.findViewById<TextView>(ViewIds.textViewToolbarTitle).text = category.title
            }
            categoryTitle = category.title
        }

        categoryResults?.removeAllChangeListeners()
        // Replaced on every category update; the adapter gets only the children that groupsAllowed
        // keeps.
        categoryResults = activity.dao.categoryDao.findChildren(category).apply {
            addChangeListener(object :
                OrderedRealmCollectionChangeListener<RealmResults<Category>> {
                override fun onChange(items: RealmResults<Category>, changeSet: OrderedCollectionChangeSet?) {
                    (recyclerView?.adapter as? CategoryAdapter)?.setCategories(items.groupsAllowed(), activity.getAppPreferences().categoriesStyle)
                }
            })
        }
    }
    // The connected users are never read; any change to them just calls loadCategory again, which
    // rebuilds the category and child observers.
    fun observeCategory() {
        featuredResults?.removeAllChangeListeners()
        categoryListener?.removeAllChangeListeners()
        categoryResults?.removeAllChangeListeners()
        featuredResults =
            activity.dao.salesHoursDao.queryConnectedUsers().findAllAsync().apply {
                addChangeListener(object : OrderedRealmCollectionChangeListener<RealmResults<User>> {
                    override fun onChange(items: RealmResults<User>, changeSet: OrderedCollectionChangeSet?) {
                        loadCategory()
                    }
                })
            }
    }
    // endregion

    // region Show/Hide Favorite Functions
    fun hideFavoriteButton() {
        // hide and show act only when favourites are enabled and the state actually changes.
        if (favoriteEnabled && !favoriteHidden) {
            floatingActionButtonFavorite?.hide()
            favoriteHidden = true
            favoriteShown = false
        }
    }

    fun showFavoriteButton() {
        if (favoriteEnabled && !favoriteShown) {
            floatingActionButtonFavorite?.show()
            favoriteShown = true
            favoriteHidden = false
        }
    }
    // endregion
    override fun onCategoryClick(categoryId: String) {
        // A tapped child opens through OnClickManager instead of being handled here.
        OnClickManager.instance.openCategoryById(activity, categoryId)
    }

    companion object {
        private const val CATEGORY_ID_KEY = "categoryId"
        private const val INSIDE_OR_OUTSIDE_KEY = "isCategoryInsideOrOutside"

        private const val TAG = "CategoriesFragment"

        val tag: String
            get() {
                return TAG
            }

        /**
         * The arguments set here are read back in onCreate when there is no saved state;
         * insideOrOutside defaults to false, which turns on ads.
         */
        fun newInstance(categoryId: String, insideOrOutside: Boolean = false): CategoriesFragment =
            CategoriesFragment().apply {
                arguments = Bundle().apply {
                    putString(CATEGORY_ID_KEY, categoryId)
                    putBoolean(INSIDE_OR_OUTSIDE_KEY, insideOrOutside)
                }
            }
    }
}
