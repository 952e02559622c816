/*
 * Hosts a tab pager of widget pages and a banner ad pager, and keeps them in step with Realm data
 * while the fragment is started. onStart begins async observations of config, app preference and
 * ads, and onStop removes every listener they added. A config change re-runs the cart query, whose
 * listener sets the cart tab's badge to the summed quantity. A change to isOnline or isSearchable
 * rebuilds the tabs and recomputes that badge. Ads show only on the first tab and only when there
 * are items. The selected tab is kept across recreation by its enum ordinal.
 */
package com.mirivia.app720.app.features.home

import app.download.groupsAllowedForCartItems as filterCartItemsByGroups
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.content.model.Ad
import app.content.model.BusinessProfile
import app.content.model.CartItem
import app.content.model.User
import app.download.groupsAllowedForCartItems
import app.download.queryAppPreference
import com.mirivia.app720.ViewIds
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.carousel.CarouselPagerAdapter
import com.mirivia.app720.features.fix.ViewPagerFixed
import com.mirivia.app720.helper.IconHelper
import com.mirivia.app720.helper.PubImageHelper
import com.mirivia.app720.util.ColorParser
import com.mirivia.app720.util.ViewPagerCustomDuration
import com.mirivia.app720.util2.setCountOrGone
import com.mirivia.theswanhotelcollection.R
import com.google.android.material.tabs.TabLayout
import io.realm.ObjectChangeSet
import io.realm.OrderedRealmCollectionChangeListener
import io.realm.RealmObjectChangeListener
import io.realm.RealmResults

class HomeFragment : Fragment() {

    companion object {
        // keys for fragments and extras
        val tag: String = "HomeFragment"

        private val KEY_CURRENT_WIDGET = "current_widget"
    }

    /**
     * Parsed once in onCreate; tints the background of the selected tab's custom view, while
     * unselected tabs are tinted gray.
     */
    var tabTintColor = 0
        private set
    /**
     * Set on each tab selection and passed to updateTabs, so a tab rebuild keeps the same kind of
     * tab selected.
     */
    var selectedWidget = TabPagerAdapter.TabKind.HOME

    lateinit var activity: AppActivity
    /**
     * Lazy because activity is only assigned in onCreate; the first access must come after that.
     */
    val widgetsAdapter : TabPagerAdapter by lazy {
        TabPagerAdapter(childFragmentManager, activity)
    }


    /**
     * The Realm results and object below are held so their listeners can be removed in onStop and
     * before each re-query.
     */
    private var adsResults: RealmResults<Ad>? = null
    /**
     * Read-only outside this class; the preference listener also sums it to rebuild the cart
     * badge.
     */
    var cartResults: RealmResults<CartItem>? = null
        private set
    private var configResults: RealmResults<User>? = null
    private var appPreference: BusinessProfile? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity = getActivity() as AppActivity
        tabTintColor = ColorParser.parseColor(activity.appPreferences)
        if (savedInstanceState != null) {
            // The ordinal saved in onSaveInstanceState indexes back into values(), so reordering
            // the TabKind constants changes which tab is restored.
            val tabIndex = savedInstanceState.getInt(KEY_CURRENT_WIDGET)
            selectedWidget = TabPagerAdapter.TabKind.values()[tabIndex]
                ?: TabPagerAdapter.TabKind.HOME
        }
    }

    // [START save_instance_state]
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_CURRENT_WIDGET, selectedWidget.ordinal)
    }
    // [END save_instance_state]

    override fun onStart() {
        super.onStart()
        // observeConfig goes first. It clears any old cart listener, and cart observation restarts
        // only when the config results report.
        observeConfig()
        observeAppPreference()
        observeAds()
    }

    override fun onStop() {
        // Removes listeners for all four sources, including the cart one that onStart never adds
        // directly, so no callback reaches a stopped fragment.
        configResults?.removeAllChangeListeners()
        appPreference?.removeAllChangeListeners()
        cartResults?.removeAllChangeListeners()
        adsResults?.removeAllChangeListeners()
        super.onStop()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val v = inflater.inflate(R.layout.fragment_home, container, false) as ViewGroup

        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The !! assertions fail fast if fragment_home lacks these ids.
        val widgetTabs = requireView().findViewById<TabLayout>(ViewIds.tabLayoutWidgets)!!
        widgetTabs.setBackgroundColor(Color.WHITE)
        val viewPager = requireView().findViewById<ViewPagerFixed>(ViewIds.viewPagerWidgets)!!
        widgetTabs.setupWithViewPager(viewPager)
        // Keeps up to five pages on each side of the current one alive, so switching tabs does not
        // recreate those widget fragments.
        viewPager.offscreenPageLimit = 5
        // A one-pixel gap filled with the dark gray drawable serves as a divider between pages.
        viewPager.pageMargin = 1
        viewPager.setPageMarginDrawable(ColorDrawable(ContextCompat.getColor(activity, R.color.beauty_dark_gray)))
        viewPager.adapter = widgetsAdapter

        // Disable the ability for the user to swipe the current tab
        viewPager.setPagingEnabled(false)
        // Zero height hides the indicator; the selected tab is shown by the tint in onTabSelected
        // instead.
        widgetTabs.setSelectedTabIndicatorHeight(0)
        widgetTabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {
                // Reselecting a tab scrolls its content back to the top. The home tab is always at
                // position 0, but the agenda position is looked up because the tab list varies.
                if (tab.position == 0) {
                    widgetsAdapter.homeFragment?.scrollToTopOfWall()
                } else {
                    val tabs = widgetsAdapter!!.tabs
                    // -1 when there are no tabs or no agenda tab, so no real position matches.
                    val tabPosition = tabs?.indexOf(TabPagerAdapter.TabKind.AGENDA) ?: -1
                    if (tab.position == tabPosition) {
                        widgetsAdapter.agendaFragment?.scrollToTop()
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                val custom = tab.customView
                if (custom != null) {
                    val backgroundTab = custom.findViewById<ImageView>(R.id.background_tab)
                    if (backgroundTab != null && backgroundTab.drawable != null) {
                        // Gray overrides the selection tint with SRC_ATOP, keeping the drawable's
                        // shape.
                        backgroundTab.drawable!!.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP)
                    }
                }
            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                val custom = tab.customView
                if (custom != null) {
                    val backgroundTab = custom.findViewById<ImageView>(R.id.background_tab)
                    if (backgroundTab != null && backgroundTab.drawable != null) {
                        backgroundTab.drawable!!.setColorFilter(tabTintColor, PorterDuff.Mode.SRC_ATOP)
                    }
                }
                // Ads appear only on tab 0 and only when the carousel adapter holds items. A
                // non-carousel adapter counts as 0 items, so the ad pager is hidden.
                val adsViewPager = requireView().findViewById<ViewPagerCustomDuration>(ViewIds.viewPagerAds)
                if (tab.position == 0) {
                    if ((adsViewPager.adapter as? CarouselPagerAdapter<*>)?.items?.size ?: 0 == 0) {
                        adsViewPager.visibility = View.GONE
                    } else {
                        adsViewPager.visibility = View.VISIBLE
                    }
                } else {
                    adsViewPager.visibility = View.GONE
                }
                // Falls back to HOME when the tab list is null.
                selectedWidget = widgetsAdapter!!.tabs?.get(tab.position)?: TabPagerAdapter.TabKind.HOME
            }
        })
        val adsViewPager = requireView().findViewById<ViewPagerCustomDuration>(ViewIds.viewPagerAds)
        adsViewPager.setLayoutParams((adsViewPager.getLayoutParams() as ConstraintLayout.LayoutParams).apply {
            // The banner height is set to the icon size, overriding the layout's value.
            height = IconHelper.getIconSize(activity)
        })
        adsViewPager.setScrollDurationFactor(3.0)
        // The banner adapter is set here, before onStart attaches the ads listener that fills it
        // through updateItems.
        adsViewPager.adapter = PubImageHelper.createBannerAdAdapter(activity, adsViewPager)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun observeAds() {
        // Drops the listener from an earlier query before replacing it, so only one ads listener
        // is attached.
        if (adsResults != null) {
            adsResults!!.removeAllChangeListeners()
        }
        adsResults = activity.dao.adRepository.getSliderAds().findAllAsync()
        adsResults!!.addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<Ad>> { adsRealmResult, _ ->
            if (!adsRealmResult.isEmpty()) {
                val viewPager = requireView().findViewById<ViewPagerFixed>(ViewIds.viewPagerWidgets)
                if (viewPager.currentItem == 0) {
                    val adsPager = requireView().findViewById<ViewPagerCustomDuration>(ViewIds.viewPagerAds)
                    adsPager.visibility = View.VISIBLE
                } else {
                    val adsPager = requireView().findViewById<ViewPagerCustomDuration>(ViewIds.viewPagerAds)
                    adsPager.visibility = View.GONE
                }
            } else {
                val adsPager = requireView().findViewById<ViewPagerCustomDuration>(ViewIds.viewPagerAds)
                adsPager.visibility = View.GONE
            }
            val adsPager = requireView().findViewById<ViewPagerCustomDuration>(ViewIds.viewPagerAds)
            (adsPager?.adapter as? CarouselPagerAdapter<Ad>)?.updateItems(adsRealmResult, true)
        })
    }

    fun observeAppPreference() {
        if (appPreference != null) {
            appPreference!!.removeAllChangeListeners()
        }
        // Only the first matching record is observed, and it is cast straight to BusinessProfile.
        appPreference = activity.dao.realm.queryAppPreference().findFirstAsync() as BusinessProfile
        appPreference!!.addChangeListener(object : RealmObjectChangeListener<BusinessProfile> {
            override fun onChange(preference: BusinessProfile, changeSet: ObjectChangeSet?) {
                // A null change set is handled as a full refresh; otherwise only changes to these
                // two fields rebuild the tabs.
                if (changeSet == null || changeSet.isFieldChanged("isOnline") || changeSet.isFieldChanged("isSearchable")) {
                    val widgetsTabs = requireView().findViewById<TabLayout>(ViewIds.tabLayoutWidgets)
                    widgetsAdapter.updateTabs(widgetsTabs, selectedWidget)
                    val tabs = widgetsAdapter!!.tabs
                    if (tabs != null) {
                        // The cart tab may be missing after the rebuild, and then indexOf gives -1
                        // and the badge is skipped.
                        val tabPosition = tabs.indexOf(TabPagerAdapter.TabKind.CART)
                        if (tabPosition >= 0) {
                            val tab = widgetsTabs?.getTabAt(tabPosition)
                            val actionView = tab?.customView
                            val icon = actionView?.findViewById<TextView>(R.id.notif_count)
                            if (icon != null) {
                                var x = 0
                                if (cartResults != null) {
                                    // Uses the current cartResults, which stays null until the
                                    // config listener has run. Example: allowed items with
                                    // quantities 2 and 3 give a count of 5, and no results give 0.
                                    for (cartItem in cartResults!!.groupsAllowedForCartItems()) {
                                        x += cartItem.quantity
                                    }
                                }
                                icon.setCountOrGone(x)
                            }
                        }
                    }
                }
            }
        })
    }

    /**
     * Runs on every config change. It replaces the cart query and its listener, and the badge
     * counts only items returned by groupsAllowedForCartItems.
     */
    fun observeCartItems() {
        if (cartResults != null) {
            cartResults!!.removeAllChangeListeners()
        }
        cartResults = activity.dao.realm.where(CartItem::class.java).findAllAsync()
        cartResults!!.addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<CartItem>> { cartItems, _ ->
            val tabs = widgetsAdapter!!.tabs
            if (tabs != null) {
                val tabPosition = tabs.indexOf(TabPagerAdapter.TabKind.CART)
                if (tabPosition >= 0) {
                    // Reads the nullable view, so a callback without a view leaves the badge
                    // alone.
                    val widgetsTabs = view?.findViewById<TabLayout>(ViewIds.tabLayoutWidgets)
                    val tab = widgetsTabs?.getTabAt(tabPosition)
                    val actionView = tab?.customView
                    val icon = actionView?.findViewById<TextView>(R.id.notif_count)
                    if (icon != null) {
                        var x = 0
                        for (cartItem in cartItems.groupsAllowedForCartItems()) {
                            x += cartItem.quantity
                        }
                        icon.setCountOrGone(x)
                    }
                }
            }
        })
    }

    fun observeConfig() {
        configResults?.removeAllChangeListeners()
        // Cart listening is cleared here and restarted only from the config listener below, so the
        // cart query follows the config results.
        if (cartResults != null) {
            cartResults!!.removeAllChangeListeners()
        }
        // limit(1) keeps at most one connected user, so the listener runs when that first result
        // changes.
        configResults = activity.dao.salesHoursDao.queryConnectedUsers().limit(1).findAllAsync()
        configResults!!.addChangeListener { _, _ -> observeCartItems() }
    }
}
