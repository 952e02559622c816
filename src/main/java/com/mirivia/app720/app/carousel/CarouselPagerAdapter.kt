/*
 * Supplies the pages of a ViewPager from a list, inflating one layout per page and passing each
 * view, item and position to a callback that fills it. A touch listener records the time of the
 * last touch. updateItems replaces the list, refreshes the pager and reschedules a Timer. The
 * Timer's task moves to the next page on the UI thread and wraps to the first page after the last
 * one, but it skips any tick that falls within intervalMs of a touch. Auto-scroll runs only while
 * enabled with more than one item, and cancelTimer stops it.
 */
package com.mirivia.app720.app.carousel

import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.util.ViewPagerCustomDuration
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask

/**
 * scrollDurationFactor is used for normal advances and wrapScrollDurationFactor for the jump back
 * to page 0. intervalMs is the idle time after a touch, while initialDelayMs and periodMs time the
 * Timer.
 */
class CarouselPagerAdapter<E>(private val activity: AppActivity,
                           private val onViewInit: (View, E, Int) -> Unit,
                           private val layoutResId: Int,
                           val scrollDurationFactor: Double = 5.0,
                           val wrapScrollDurationFactor: Double = 2.0,
                           val intervalMs: Int = 3000,
                           private var autoScrollEnabled: Boolean = false,
                           private val initialDelayMs : Long = 4000,
                           private val periodMs : Long = 6000,
                           val viewPager: ViewPagerCustomDuration) : PagerAdapter() {

    var items: List<E>? = null
        private set

    /**
     * A new Timer is created on each scheduling, and it is lateinit, so cancelTimer checks that it
     * exists first.
     */
    private lateinit var timer : Timer

    var lastTouchTime = 0L

    init {
        viewPager.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                lastTouchTime = Calendar.getInstance().timeInMillis
                return false // pour que le scroll fonctionne
            }
        })
    }

    fun scheduleAutoScroll(){
        // With auto-scroll off, or one item or none, there is nothing to scroll, so any running
        // timer is only cancelled.
        if(autoScrollEnabled && (items?.size ?: 0) > 1) {
            // The previous timer is cancelled so that repeated calls don't stack several tasks
            // advancing the pager together.
            cancelTimer()
            timer = Timer()
            timer.schedule(object : TimerTask() {
                override fun run() {

                    // TimerTask runs on a background thread, but the ViewPager must only be
                    // changed on the UI thread.
                    activity.runOnUiThread {
                        try {

                            // The list is read again on each tick because updateItems may have
                            // replaced it since scheduling.
                            val items = this@CarouselPagerAdapter.items?.takeIf { it.isNotEmpty() } ?: return@runOnUiThread

                            val now = Calendar.getInstance()
                            // For example, with intervalMs 3000 and a touch at time t, every tick
                            // before t+3000 leaves the page alone.
                            if (now.timeInMillis > (lastTouchTime + intervalMs)) {
                                if (viewPager.currentItem < items.size - 1) {
                                    viewPager.setScrollDurationFactor(scrollDurationFactor);
                                    viewPager.setCurrentItem(viewPager.currentItem + 1, true)
                                } else {
                                    // Wrapping uses its own duration factor, then the normal
                                    // factor is set again for later advances.
                                    viewPager.setScrollDurationFactor(wrapScrollDurationFactor)
                                    viewPager.setCurrentItem(0, true)
                                    viewPager.setScrollDurationFactor(scrollDurationFactor)
                                }
                            }
                        } catch (e: Exception) {
                            // Any failure stops auto-scroll until scheduleAutoScroll is called
                            // again.
                            cancelTimer()
                        }
                    }
                }
            }, initialDelayMs, periodMs)

        }else{
            cancelTimer()
        }
    }

    fun updateItems(newItems: List<E>?, autoScroll:Boolean = false) {
        this.items = newItems
        this.autoScrollEnabled = autoScroll
        // This refreshes the pages for the new list, then starts or stops the timer to match the
        // new list and flag.
        notifyDataSetChanged()
        scheduleAutoScroll()
    }

    fun cancelTimer() {
        if(::timer.isInitialized) timer.cancel()
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        (container as ViewPager).removeView(`object` as View)
    }

    override fun getCount(): Int {
        return items?.size ?: 0
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {

        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(layoutResId, null)
        items?.takeIf { position <= it.size }?.let {
            onViewInit(view, it[position], position)
        }
        (container as ViewPager).addView(view, 0)
        return view
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // instantiateItem returns the page view itself as its key, so an identity check is enough.
        return view === `object`
    }
}
