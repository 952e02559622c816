package com.mirivia.app720.util.header

import android.view.View

import androidx.recyclerview.widget.RecyclerView

// Tells which adapter positions are headers and supplies their views.
interface StickyHeaderCallback {
    fun isHeader(itemPosition: Int) : Boolean
    fun getHeaderView(list: RecyclerView, itemPosition: Int) : View?
}
