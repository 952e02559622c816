/*
 * RecyclerView whose plain smooth scrolls follow an easing curve that moves fast at first and
 * slows toward the end.
 */
package com.mirivia.app720.helper

import android.content.Context
import android.util.AttributeSet
import android.view.animation.Interpolator
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs

class SlowdownRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    RecyclerView(context, attrs, defStyleAttr) {
    private lateinit var interpolator: Interpolator
    private val slowdownFactor = 1.4

    init {
        initInterpolator()
    }

    private fun initInterpolator() {
        // f(x) = 1 - |x - 1|^1.4 maps 0 to 0 and 1 to 1. At the halfway point, 0.5^1.4 is about
        // 0.379, so f(0.5) is about 0.62, already past the middle of the distance.
        interpolator = Interpolator { x -> (1 - Math.pow(abs(x - 1.0f).toDouble(), slowdownFactor)).toFloat()
        }
    }

    override fun smoothScrollBy(dx: Int, dy: Int) {
        // Only the two-argument overload is redirected. Calls that pass their own interpolator are
        // left as they are.
        super.smoothScrollBy(dx, dy, interpolator)
    }
}
