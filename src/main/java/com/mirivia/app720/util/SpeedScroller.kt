/*
 * Changes every scroll started through the five-argument startScroll by multiplying its duration
 * by a factor that starts at 1.0 and can be changed at any time.
 */
package com.mirivia.app720.util

import android.content.Context
import android.view.animation.Interpolator
import android.widget.Scroller

/** A [Scroller] whose scroll durations are multiplied by a factor (used by [ViewPagerCustomDuration]). */
class SpeedScroller(context: Context, interpolator: Interpolator) : Scroller(context, interpolator) {

    private var scrollFactor = 1.0

    fun setScrollFactor(scrollFactor: Double) {
        this.scrollFactor = scrollFactor
    }

    override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
        // A factor of 2.0 turns 250 ms into 500 ms, and 0.5 halves it. The product is truncated to
        // Int.
        super.startScroll(startX, startY, dx, dy, (duration * scrollFactor).toInt())
    }
}
