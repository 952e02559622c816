/*
 * ViewPager whose swiping can be switched off with setPagingEnabled. With paging disabled, both
 * touch methods return false without reaching ViewPager. Any IllegalArgumentException raised by
 * ViewPager's own touch handling is printed and treated as an unhandled event.
 */
package com.mirivia.app720.features.fix

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

open class ViewPagerFixed(context: Context, attrs: AttributeSet): ViewPager(context, attrs) {

    /**
     * Starts enabled, so the pager behaves like a plain ViewPager until it is disabled.
     */
    private var pagingEnabled = true

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return try {
            // Returning false here keeps the pager from claiming the gesture, so children still
            // receive it.
            if (this.pagingEnabled) {
                super.onInterceptTouchEvent(ev)
            } else false
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
            false
        }
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return try {
            if (this.pagingEnabled) {
                super.onTouchEvent(ev)
            } else false
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
            false
        }
    }

    fun setPagingEnabled(pagingEnabled: Boolean) {
        this.pagingEnabled = pagingEnabled
    }

}
