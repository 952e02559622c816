/*
 * Draws dividers between RecyclerView items laid out by a LinearLayoutManager, choosing each one
 * from the item view types, treated as groups, of neighbouring positions. getItemOffsets asks the
 * two helpers for the divider before and after an item and reserves its size. onDraw asks the same
 * helpers again for each attached child and paints those drawables into the reserved space. The
 * orientation field carries the layout direction from the offset pass to the draw pass.
 */
package com.mirivia.app720.util.divider

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Divider decoration for use with RecyclerView
 */
class DividerItemDecoration(private var provider: DividerProvider?) : RecyclerView.ItemDecoration() {

    // Orientation of the LinearLayoutManager, updated in getItemOffsets
    private var orientation = 0

    /**
     * Both sides can apply to one item: the after-divider reserves the right or bottom, and the
     * before-divider reserves the left or top. Each uses the drawable's intrinsic size, and sides
     * with no divider keep the superclass value.
     */
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)

        // The helpers dereference the adapter with !!, so they must not be reached without one.
        if (parent.adapter == null) return

        // Retrieve the info about current view
        val viewHolder = parent.getChildViewHolder(view)
        val viewPosition = parent.getChildAdapterPosition(view)
        // Children with no adapter position, such as ones being removed, get no offsets. Layouts
        // other than LinearLayoutManager get no offsets either.
        if (viewHolder == null || viewPosition == RecyclerView.NO_POSITION || parent.layoutManager !is LinearLayoutManager) return

        val layoutManager = parent.layoutManager as LinearLayoutManager
        // onDraw reads this value rather than the layout manager. Until a first offset pass runs,
        // it stays 0, the value of HORIZONTAL.
        orientation = layoutManager.orientation

        getDividerAfter(parent, viewPosition)?.let {
            if (orientation == LinearLayoutManager.HORIZONTAL) {
                // Reserve the divider's width to the right of the item.
                outRect.right = it.intrinsicWidth
            } else if (orientation == LinearLayoutManager.VERTICAL) {
                // Reserve the divider's height below the item.
                outRect.bottom = it.intrinsicHeight
            }
        }

        getDividerBefore(parent, viewPosition)?.let {
            if (orientation == LinearLayoutManager.HORIZONTAL) {
                // Reserve the divider's width to the left of the item.
                outRect.left = it.intrinsicWidth
            } else if (orientation == LinearLayoutManager.VERTICAL) {
                // Reserve the divider's height above the item.
                outRect.top = it.intrinsicHeight
            }
        }
    }

    /**
     * The clip keeps dividers out of the parent's left and top padding. save and restore stop the
     * clip from affecting later drawing.
     */
    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        canvas.save()

        val left = parent.paddingLeft
        val innerRight = parent.width
        val innerTop = parent.paddingTop
        val innerBottom = parent.height
        canvas.clipRect(left, innerTop, innerRight, innerBottom)

        if (parent.adapter == null) {
            canvas.restore()
            return
        }

        // A horizontal list needs upright dividers between columns, so it uses drawVertical. A
        // vertical list uses drawHorizontal for flat dividers between rows.
        if (orientation == LinearLayoutManager.HORIZONTAL) {
            drawVertical(canvas, parent)
        } else if (orientation == LinearLayoutManager.VERTICAL) {
            drawHorizontal(canvas, parent)
        }

        canvas.restore()
    }

    /**
     * Get the divider drawn before the item at the given adapter position.
     *
     * @param parent - Parent [RecyclerView]
     * @param childIndex - adapter position of the given view
     *
     * @return [Drawable] before the item, or null
     */
    private fun getDividerBefore(parent: RecyclerView, childIndex: Int) : Drawable? {
        // Only position 0, or a change of view type from the previous item, yields a divider here.
        // Within a group the shared divider comes from the earlier item's getDividerAfter instead.
        // Example with types A, A, B: position 0 asks getFirstDivider(A), position 1 gets null,
        // and position 2 asks getDividerAbove(B, A).
        val childGroup : Int = parent.adapter!!.getItemViewType(childIndex)

        var dividerBefore : Drawable? = null
        if (childIndex > 0) {
            val previousGroup : Int = parent.adapter!!.getItemViewType(childIndex - 1)
            if (childGroup != previousGroup) {
                dividerBefore = provider?.getDividerAbove(childGroup, previousGroup)
            }
        } else {
            dividerBefore = provider?.getFirstDivider(childGroup)
        }

        return dividerBefore
    }

    /**
     * Get the divider drawn after the item at the given adapter position.
     *
     * @param parent - Parent [RecyclerView]
     * @param childIndex - adapter position of the given view
     *
     * @return [Drawable] after the item, or null
     */
    private fun getDividerAfter(parent: RecyclerView, childIndex: Int) : Drawable? {
        // Example with types A, A, B: position 0 gets getDividerWithinGroup(A), position 1 gets
        // getDividerBelow(A, B), and position 2 gets getLastDivider(B). At a group boundary, both
        // this divider and the next item's before-divider may be drawn.
        val childGroup : Int = parent.adapter!!.getItemViewType(childIndex)

        var dividerAfter : Drawable? = null
        val nextIndex = childIndex + 1
        if (nextIndex < parent.adapter!!.itemCount) {
            val nextGroup : Int = parent.adapter!!.getItemViewType(nextIndex)
            dividerAfter = if (childGroup != nextGroup) {
                provider?.getDividerBelow(childGroup, nextGroup)
            } else {
                provider?.getDividerWithinGroup(childGroup)
            }
        } else {
            dividerAfter = provider?.getLastDivider(childGroup)
        }

        return dividerAfter
    }

    /**
     * Dividers span the child's width, starting at the left padding. The before-divider ends at
     * the child's top and the after-divider starts at its bottom, which fills the offsets. For
     * example, a child with bottom 200 and a 2-pixel divider gets a divider from 200 to 202.
     */
    private fun drawHorizontal(canvas: Canvas, parent: RecyclerView) {
        val childCount = parent.childCount
        for (i in 0 until childCount) {
            val childView = parent.getChildAt(i)
            val holder = parent.getChildViewHolder(childView)
            val holderIndex = parent.getChildAdapterPosition(childView)
            if (holder == null || holderIndex == RecyclerView.NO_POSITION) continue

            getDividerBefore(parent, holderIndex)?.let {
                val left = parent.paddingLeft
                val right: Int = parent.paddingLeft + childView.width
                val bottom: Int = childView.top
                val top = bottom - it.intrinsicHeight
                it.setBounds(left, top, right, bottom)
                it.draw(canvas)
            }

            getDividerAfter(parent, holderIndex)?.let {
                val left = parent.paddingLeft
                val right: Int = parent.paddingLeft + childView.width
                val top: Int = childView.bottom
                val bottom: Int = top + it.intrinsicHeight
                it.setBounds(left, top, right, bottom)
                it.draw(canvas)
            }
        }
    }

    /**
     * This mirrors drawHorizontal along the other axis. The before-divider ends at the child's
     * left edge, and the after-divider starts at its right edge.
     */
    private fun drawVertical(canvas: Canvas, parent: RecyclerView) {
        val childCount = parent.childCount
        for (i in 0 until childCount) {
            val childView = parent.getChildAt(i)
            val holder = parent.getChildViewHolder(childView)
            val holderIndex = parent.getChildAdapterPosition(childView)
            if (holder == null || holderIndex == RecyclerView.NO_POSITION) continue

            getDividerBefore(parent, holderIndex)?.let {
                val right: Int = childView.left
                val left: Int = right - it.intrinsicWidth
                val top = parent.paddingTop
                val bottom: Int = childView.paddingTop + childView.height
                it.setBounds(left, top, right, bottom)
                it.draw(canvas)
            }

            getDividerAfter(parent, holderIndex)?.let {
                val left: Int = childView.right
                val right: Int = left + it.intrinsicWidth
                val top = parent.paddingTop
                val bottom: Int = childView.paddingTop + childView.height
                it.setBounds(left, top, right, bottom)
                it.draw(canvas)
            }
        }
    }
}
