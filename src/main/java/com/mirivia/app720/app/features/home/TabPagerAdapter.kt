/*
 * Builds a pager of up to four page kinds and keeps a TabLayout in step with it. updateTabs picks
 * the kinds from the activity's navigation feature and preferences. It fills a list and the
 * TabLayout with one entry each, in the same order, then calls notifyDataSetChanged so the pager
 * rebuilds its pages. Fragments are cached in fields so each kind is built once. updateTabs must
 * run before the pager asks for items, because getItem reads the list with a non-null assertion.
 */
package com.mirivia.app720.app.features.home

import android.graphics.Color
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.PagerAdapter
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.features.address.CartFragment
import com.mirivia.app720.app.features.agenda.AgendaFragment
import com.mirivia.app720.app.features.wall.WallFragment
import com.mirivia.theswanhotelcollection.R
import com.google.android.material.tabs.TabLayout

class TabPagerAdapter(
    fm: FragmentManager,
    private val activity: AppActivity
) : FragmentStatePagerAdapter(fm) {

    enum class TabKind {
        HOME, CART, COLLECTO_COURSES, AGENDA
    }

    /**
     * Null until the first updateTabs call, so getCount reports 0 pages until then. Its order
     * matches the tab indices in the TabLayout.
     */
    var tabs: List<TabKind>? = null
        private set
    var homeFragment: WallFragment? = null
        private set
    var agendaFragment: AgendaFragment? = null
        private set
    private var cartFragment: CartFragment? = null
    private var collectoFragment: Fragment? = null

    override fun getCount(): Int = tabs?.size ?: 0

    /**
     * The base class may hand back a fragment the manager already holds, for example after state
     * restore, without calling getItem. The cached references are therefore refreshed from
     * whatever comes back.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val fragment = super.instantiateItem(container, position) as Fragment
        when (fragment) {
            is WallFragment -> homeFragment = fragment
            is AgendaFragment -> agendaFragment = fragment
            is CartFragment -> cartFragment = fragment
        }
        return fragment
    }

    /**
     * Reuses a cached fragment when one exists, so each kind is created at most once per adapter.
     */
    override fun getItem(position: Int): Fragment = when (tabs!![position]) {
        TabKind.HOME -> homeFragment ?: WallFragment().also { homeFragment = it }
        TabKind.COLLECTO_COURSES -> collectoFragment ?: activity.getNavigationFeature().createFragment()!!.also { collectoFragment = it }
        TabKind.AGENDA -> agendaFragment ?: AgendaFragment().also { agendaFragment = it }
        TabKind.CART -> cartFragment ?: CartFragment().also { cartFragment = it }
    }

    /**
     * Reporting every page as gone makes notifyDataSetChanged drop and re-add all pages. This is
     * needed because updateTabs can add or remove kinds and shift positions.
     */
    override fun getItemPosition(obj: Any): Int {
        return PagerAdapter.POSITION_NONE
    }

    override fun getPageTitle(position: Int): CharSequence = ""

    fun updateTabs(tabLayout: TabLayout?, currentWidget: TabKind) {
        if (tabLayout == null) {
            return
        }

        // Each tab added to the layout is paired with one list entry, so index i in both refers to
        // the same kind. HOME is always first, and the others follow in a fixed order.
        val tabs = arrayListOf<TabKind>()
        val addressInfo = activity.appPreferences

        tabLayout.removeAllTabs()
        tabLayout.addTab(tabLayout.newTab(), false)
        tabs.add(TabKind.HOME)

        if (activity.getNavigationFeature().isAvailable()) {
            tabLayout.addTab(tabLayout.newTab(), false)
            tabs.add(TabKind.COLLECTO_COURSES)
        }

        if (addressInfo.isSearchable) {
            tabLayout.addTab(tabLayout.newTab(), false)
            tabs.add(TabKind.AGENDA)
        }
        if (addressInfo.isOnline) {
            tabLayout.addTab(tabLayout.newTab(), false)
            tabs.add(TabKind.CART)
        }

        this.tabs = tabs
        notifyDataSetChanged()

        // With only HOME there is nothing to switch between, so the bar is hidden.
        if (tabs.size > 1) {
            tabLayout.visibility = View.VISIBLE
        } else {
            tabLayout.visibility = View.GONE
        }

        if (tabs.size > 1) {
            // A kind that is no longer offered falls back to the first tab. For example, with
            // [HOME, AGENDA, CART], CART selects index 2 and COLLECTO_COURSES selects 0.
            var index = tabs.indexOf(currentWidget)
            if (index == -1) {
                index = 0
            }
            tabLayout.getTabAt(index)?.select()
        } else {
            tabLayout.getTabAt(0)?.select()
        }

        val themeColor = activity.themeColor
        // Runs after selection, so selectedTabPosition already marks which icon gets the theme
        // color. tabCount equals tabs.size here.
        for (i in 0 until tabLayout.tabCount) {
            when (tabs[i]) {
                TabKind.HOME -> {
                    tabLayout.getTabAt(i)?.let { styleTabIcon(it, R.drawable.tab_home, tabLayout.selectedTabPosition == i, themeColor) }
                }
                TabKind.COLLECTO_COURSES -> {
                    tabLayout.getTabAt(i)?.let { styleTabIcon(it, R.drawable.collecto_plate, tabLayout.selectedTabPosition == i, themeColor) }
                }
                TabKind.CART -> {
                    tabLayout.getTabAt(i)?.let { styleTabIcon(it, R.drawable.tab_cart, tabLayout.selectedTabPosition == i, themeColor) }
                }
                TabKind.AGENDA -> {
                    tabLayout.getTabAt(i)?.let { styleTabIcon(it, R.drawable.tab_agenda, tabLayout.selectedTabPosition == i, themeColor) }
                }
            }
        }
    }

    /**
     * Inflates a fresh custom view on each call, replacing the tab's previous one. It tints the
     * icon with the theme color when selected, or gray otherwise.
     */
    private fun styleTabIcon(tab: TabLayout.Tab, @DrawableRes icon: Int, selected: Boolean, themeColor: Int) {
        tab.customView = LayoutInflater.from(activity).inflate(R.layout.tab_number, null)
        val view = tab.customView!!
        val tabImage = view.findViewById<View>(R.id.background_tab) as ImageView
        // mutate() gives this drawable its own state, so the color filter does not tint other
        // users of the same resource.
        val drawable = ContextCompat.getDrawable(activity, icon)!!.mutate()
        if (selected) {
            drawable.setColorFilter(themeColor, PorterDuff.Mode.SRC_ATOP)
        } else {
            drawable.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP)
        }
        tabImage.setImageDrawable(drawable)
    }
}
