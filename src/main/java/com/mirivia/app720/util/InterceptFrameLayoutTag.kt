/*
 * Frame layout whose dispatchTouchEvent returns false without dispatching, so neither it nor its
 * children handle touches.
 */
package com.mirivia.app720.util

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout

class InterceptFrameLayoutTag(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    interface OnInterceptListener {
    }

    var timeInMillisBetweenActionDownAndUp: Long = 0

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        return false
    }

    fun setListener(listener: OnInterceptListener) {
    }
}
