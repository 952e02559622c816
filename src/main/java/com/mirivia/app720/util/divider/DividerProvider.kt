/*
 * Supplies the dividers that DividerItemDecoration needs, where each group is an item view type. A
 * null result means no divider and no reserved space.
 */
package com.mirivia.app720.util.divider

import android.graphics.drawable.Drawable

/**
 * Divider provider for use with RecyclerView
 */
interface DividerProvider {

    fun getFirstDivider(group: Int): Drawable? {
        return null
    }

    fun getDividerAbove(group: Int, previousGroup: Int): Drawable? {
        return null
    }

    /**
     * This is the only member without a null default.
     */
    fun getDividerWithinGroup(group: Int): Drawable?

    fun getDividerBelow(group: Int, nextGroup: Int): Drawable? {
        return null
    }

    fun getLastDivider(group: Int): Drawable? {
        return null
    }

}
