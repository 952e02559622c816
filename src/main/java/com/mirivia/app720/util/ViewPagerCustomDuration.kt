/*
 * ViewPager whose page-scroll duration can be scaled. At construction it uses reflection to
 * replace ViewPager's private scroller with a SpeedScroller built on the pager's own interpolator.
 */
package com.mirivia.app720.util

import android.content.Context
import android.util.AttributeSet
import android.view.animation.Interpolator
import androidx.viewpager.widget.ViewPager
import com.mirivia.app720.features.fix.ViewPagerFixed
import java.lang.reflect.Field

class ViewPagerCustomDuration(ctx: Context, attrs: AttributeSet) : ViewPagerFixed(ctx, attrs) {

    private var scroller: SpeedScroller? = null

    init {
       replaceScroller()
    }

    // Replaces the pager's private scroller with one whose duration can be scaled
    private fun replaceScroller(){
        // Any reflection failure is ignored, leaving the default scroller in place and scroller
        // null.
        try {
            val mScroller: Field = ViewPager::class.java.getDeclaredField("mScroller")
            mScroller.setAccessible(true)

            val sInterpolator: Field = ViewPager::class.java.getDeclaredField("sInterpolator")
            sInterpolator.setAccessible(true)

            scroller = SpeedScroller(
                context, sInterpolator.get(null) as Interpolator
            )
            mScroller.set(this, scroller)
        } catch (e: Exception) {
        }
    }

    /** [d] to slow down factor  */
    fun setScrollDurationFactor(d: Double) {
        // Requires the reflective swap in init to have succeeded; otherwise scroller is null and
        // this throws.
        scroller!!.setScrollFactor(d)
    }
}
