/*
 * A list adapter implements this to receive drag moves and dismissals by adapter position.
 */
package com.mirivia.app720.app.features.favorites

interface ItemTouchHelperAdapter {

    fun onItemMove(fromPosition: Int, toPosition: Int): Boolean

    fun onItemDismiss(position: Int)
}
