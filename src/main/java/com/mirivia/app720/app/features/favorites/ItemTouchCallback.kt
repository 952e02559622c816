/*
 * Connects ItemTouchHelper to an ItemTouchHelperAdapter. Long-press drags report the dragged and
 * target adapter positions to onItemMove, and swiping is switched off.
 */
package com.mirivia.app720.app.features.favorites

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

class ItemTouchCallback(private val mItemTouchHelperAdapter: ItemTouchHelperAdapter) : ItemTouchHelper.Callback() {

    override fun isItemViewSwipeEnabled(): Boolean {
        return false
    }

    override fun isLongPressDragEnabled(): Boolean {
        return true
    }

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        // Drag up and down, no swipe directions
        return makeMovementFlags(3, 0)
    }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        // The adapter's return value tells ItemTouchHelper whether the move was accepted.
        return mItemTouchHelperAdapter.onItemMove(viewHolder.adapterPosition, target.adapterPosition)
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        // Forwards a swiped position to onItemDismiss, although swiping is disabled above.
        mItemTouchHelperAdapter.onItemDismiss(viewHolder.adapterPosition)
    }
}
