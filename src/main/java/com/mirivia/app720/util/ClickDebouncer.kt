/*
 * Shares one process-wide flag that lets a click through, then blocks every later click for sixty
 * milliseconds.
 */
package com.mirivia.app720.util

import android.view.View

object ClickDebouncer {
    @Volatile
    private var enabled = true
    private val resetRunnable = Runnable { enabled = true }

    fun tryAcquire(view: View): Boolean {
        if (!enabled) return false
        enabled = false
        view.postDelayed(resetRunnable, 60L)
        return true
    }
}
