/*
 * getItemOffsets reserves a strip the height of the drawable under each row, and onDraw paints the
 * drawable into that strip. Both skip the last adapter item and rows with NO_POSITION using the
 * same test, so the painted dividers line up with the reserved gaps.
 */
package com.mirivia.app720.util

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Draws one divider drawable between the rows of a vertical list (none after the last row), across
 * the list's width inside its horizontal padding. A null drawable draws nothing.
 */
class LinearDividerDecoration(private val divider: Drawable?) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)
        val position = parent.getChildAdapterPosition(view)
        val count = parent.adapter?.itemCount ?: 0
        // count - 1 leaves out the last item. With no adapter or an empty one, count is 0 and no
        // row gets a gap.
        if (divider != null && position != RecyclerView.NO_POSITION && position < count - 1) {
            outRect.bottom = divider.intrinsicHeight
        }
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val divider = divider ?: return
        val count = parent.adapter?.itemCount ?: 0
        val left = parent.paddingLeft
        val right = parent.width - parent.paddingRight
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            // Views leaving the list report NO_POSITION and get no divider.
            if (position == RecyclerView.NO_POSITION || position >= count - 1) continue
            // The row's layout is extended by the margin plus the inset, so starting below the
            // margin puts the divider in the strip reserved above.
            val top = child.bottom + (child.layoutParams as RecyclerView.LayoutParams).bottomMargin
            divider.setBounds(left, top, right, top + divider.intrinsicHeight)
            divider.draw(canvas)
        }
    }
}
