/*
 * Splits a fixed pixel gap between the columns of a grid and puts the same gap above every row
 * except the first, using only each item's adapter position and the span count.
 */
package com.mirivia.app720.util

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mirivia.app720.util2.convertDpToPixel

/**
 * Even gaps between the cells of a grid (a gallery sheet's photos), none on the outer edges. The
 * column count comes from the list's GridLayoutManager.
 */
class GridSpacingItemDecoration(context: Context) : RecyclerView.ItemDecoration() {

    private val spacing = context.convertDpToPixel(2f)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) return
        // A list without a GridLayoutManager counts as one column, and then both side offsets come
        // out as zero.
        val spanCount = (parent.layoutManager as? GridLayoutManager)?.spanCount ?: 1
        val column = position % spanCount

        // Each cell gives up the same width in total, so the columns stay equally wide.
        outRect.left = column * spacing / spanCount
        // Example with spacing 6 and 3 columns: column 0 gets left 0 and right 4, column 1 gets 2
        // and 2, column 2 gets 4 and 0. Every gap between cells is then 6, and each cell loses 4.
        // Columns come from position % spanCount, so this only holds while every item takes one
        // span.
        outRect.right = spacing - (column + 1) * spacing / spanCount
        // Positions below spanCount are in the first row.
        if (position >= spanCount) {
            outRect.top = spacing
        }
    }
}
