/*
 * Runs after the rows are drawn and paints a header copy over them. onDrawOver finds the header
 * position by walking back from the first attached child and asks the callback for that row's
 * view. It sizes the view with fixLayoutSize, then looks for the child that crosses the header's
 * bottom edge. If that child is another header, the copy is shifted up by the overlap. save and
 * restore keep the shift from reaching anything drawn later on the canvas.
 */
package com.mirivia.app720.util.decoration.header

import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.mirivia.app720.util.header.StickyHeaderCallback

/**
 * Keeps the header of the rows on screen pinned to the top of the list: the header is the nearest
 * row at or above the first visible row for which the callback's isHeader is true. The next header
 * pushes the pinned one up as it scrolls in.
 */
class HeaderItemDecoration(private val callback: StickyHeaderCallback) : RecyclerView.ItemDecoration() {

    override fun onDrawOver(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(canvas, parent, state)

        val topChild = parent.getChildAt(0) ?: return
        val topPosition = parent.getChildAdapterPosition(topChild)
        if (topPosition == RecyclerView.NO_POSITION) return

        // Example: with headers at 0 and 5 and row 3 on top, the pinned header is 0. If nothing
        // from the top row down to 0 is a header, nothing is drawn.
        val headerPosition = (topPosition downTo 0).firstOrNull { callback.isHeader(it) } ?: return
        // The callback may return null, and then nothing is drawn.
        val header = callback.getHeaderView(parent, headerPosition) ?: return
        fixLayoutSize(parent, header)

        // The first child below the pinned header's bottom edge that is itself a header pushes it up
        val contactPoint = header.bottom
        val childInContact = (0 until parent.childCount).map { parent.getChildAt(it) }
            .firstOrNull { it.bottom > contactPoint && it.top <= contactPoint }
        val contactPosition = childInContact?.let { parent.getChildAdapterPosition(it) } ?: RecyclerView.NO_POSITION

        canvas.save()
        if (childInContact != null && contactPosition != RecyclerView.NO_POSITION && contactPosition != headerPosition
            && callback.isHeader(contactPosition)) {
            // Example: a header 48 px high and the next header's top at 30 give a shift of 30 - 48
            // = -18, so the pinned header's bottom meets the next one's top.
            canvas.translate(0f, (childInContact.top - header.height).toFloat())
        }
        header.draw(canvas)
        canvas.restore()
    }

    /**
     * A header view built outside the list has no size yet: it is measured to the list's width and
     * laid out at the top.
     */
    private fun fixLayoutSize(parent: ViewGroup, view: View) {
        val widthSpec = View.MeasureSpec.makeMeasureSpec(parent.width, View.MeasureSpec.EXACTLY)
        val heightSpec = View.MeasureSpec.makeMeasureSpec(parent.height, View.MeasureSpec.UNSPECIFIED)
        // The view's own layout params are used when it has them. Without them it fills the list's
        // width minus its horizontal padding and wraps its height.
        val childWidth = ViewGroup.getChildMeasureSpec(widthSpec, parent.paddingLeft + parent.paddingRight, view.layoutParams?.width ?: ViewGroup.LayoutParams.MATCH_PARENT)
        val childHeight = ViewGroup.getChildMeasureSpec(heightSpec, parent.paddingTop + parent.paddingBottom, view.layoutParams?.height ?: ViewGroup.LayoutParams.WRAP_CONTENT)
        view.measure(childWidth, childHeight)
        // It is laid out at 0,0, so header.bottom equals its measured height, which is the edge
        // the contact test in onDrawOver compares against.
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
    }
}
