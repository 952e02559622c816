/*
 * Base class for the list tests, holding helpers that run on Robolectric's main looper. The
 * activity is set by each test, and top, tap and waitFor all read it, so it must be assigned
 * first. Views are found by exact visible text through a depth-first search. Taps climb to the
 * nearest clickable ancestor, and time moves in 100 ms steps with short real sleeps so background
 * threads progress. Dialogs are read from ShadowDialog, the map helpers reach GoogleMap's private
 * methods by reflection, and rows() lays a list out in full before reading it.
 */
package com.mirivia.app720.lists

import android.app.Dialog
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.Polyline
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.mirivia.app720.AppTest
import com.mirivia.app720.app.AppActivity
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.Calendar

/** Helpers of the lists tests: taps on shown texts, the screen on top, time that passes, dialogs. */
abstract class ListsTest : AppTest() {
    /**
     * Assigned by each test from startApp(). Reading it before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var activity: AppActivity

    /** The weekly market of today at 08:00 (demo data), while it is still to come. */
    val marketToday = if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 8) listOf("Weekly market") else listOf()

    /** The fragment last put on top of the main container. */
    val top: Fragment get() = activity.supportFragmentManager.fragments.last()

    /** Lets [ms] of app time pass (delayed posts run), with the background threads going on. */
    fun pass(ms: Long) {
        // Time moves in steps of up to 100 ms, so pass(250) idles 100, 100 and then 50 ms. The 10
        // ms real sleep in each step gives background threads time to post their results.
        var left = ms
        while (left > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(100, left)))
            Thread.sleep(10)
            left -= 100
        }
    }

    /**
     * Depth-first search that skips any view that is not VISIBLE, together with its subtree. It
     * returns the first TextView whose text equals the given text exactly.
     */
    fun View.find(text: String): TextView? = when {
        visibility != View.VISIBLE -> null
        this is TextView && text == this.text?.toString() -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(text) }
        else -> null
    }

    /** Taps the shown text [text] (the nearest view that takes the tap) in [root]. */
    fun tap(text: String, root: View = top.requireView()) {
        // When the text is not found, the error lists every text that is shown.
        var view: View? = root.find(text) ?: throw AssertionError("'$text' is not shown: ${root.texts()}")
        // Climbs to the nearest ancestor with a click listener, because the TextView itself often
        // takes no tap.
        while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
        (view ?: throw AssertionError("'$text' takes no tap")).performClick()
        // Taps are debounced for 60 ms
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    /** The nearest view around the shown text [title] that also shows [text] (a row and its button). */
    fun View.around(title: String, text: String): View {
        // Climbs from the title until an ancestor also holds the text, which is the smallest view
        // showing both.
        var view: View? = find(title) ?: throw AssertionError("'$title' is not shown")
        while (view != null && view.find(text) == null) view = view.parent as? View
        return view ?: throw AssertionError("no '$text' around '$title'")
    }

    /** Waits until the top screen is a [type] showing [text]. */
    fun <F : Fragment> waitFor(type: Class<F>, text: String? = null): F {
        // True once top has the right type, has a view and, when text is given, shows that text.
        waitUntil("${type.simpleName} showing $text") { type.isInstance(top) && top.view != null &&
                (text == null || top.requireView().find(text) != null) }
        @Suppress("UNCHECKED_CAST") return top as F
    }

    /** The dialogs shown so far whose texts include [text]. */
    fun dialogs(text: String): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing && it.window!!.decorView.texts().contains(text) }

    /** The full-screen ad dialogs shown so far. */
    fun adDialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.findViewById<View>(com.mirivia.theswanhotelcollection.R.id.imageView_image) != null }

    /**
     * Waits until a matching dialog shows, then returns the newest one.
     */
    fun dialog(text: String): Dialog {
        waitUntil("a dialog with '$text'") { dialogs(text).isNotEmpty() }
        return dialogs(text).last()
    }

    /** The map a map screen shows. */
    fun MapView.map(): GoogleMap {
        // The map is set in the getMapAsync callback during idle(). If the callback has not run by
        // then, map!! throws.
        var map: GoogleMap? = null
        getMapAsync { map = it }
        idle()
        return map!!
    }

    /** The lines drawn on the map (the stand-in keeps them for its view). */
    @Suppress("UNCHECKED_CAST")
    fun GoogleMap.lines(): List<Polyline> = GoogleMap::class.java.getDeclaredMethod("polylines").let { it.isAccessible = true; it.invoke(this) } as List<Polyline>

    /** Where the map view shows a point. */
    fun MapView.screenPoint(point: LatLng): FloatArray {
        // Calls GoogleMap's private toScreen through reflection with the view's size and density.
        // It returns the x and y in pixels.
        val toScreen = GoogleMap::class.java.getDeclaredMethod("toScreen", LatLng::class.java, Int::class.java, Int::class.java, Float::class.java)
        toScreen.isAccessible = true
        return toScreen.invoke(map(), point, width, height, resources.displayMetrics.density) as FloatArray
    }

    /**
     * A point is shown when both coordinates fall within the view's bounds, edges included.
     */
    fun MapView.shows(point: LatLng): Boolean = screenPoint(point).let { it[0] in 0f..width.toFloat() && it[1] in 0f..height.toFloat() }

    /** A finger tap at a point of the view. */
    fun View.touch(x: Float, y: Float) {
        // Sends a down event and then an up event 50 ms later at the same point, followed by
        // idle().
        val time = android.os.SystemClock.uptimeMillis()
        dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
        idle()
    }

    /** A tap on a marker (drawn just above its point). */
    fun MapView.tapMarker(marker: Marker) = screenPoint(marker.position).let { touch(it[0], it[1] - 12 * resources.displayMetrics.density) }

    /** The texts of the list's rows, all laid out. */
    fun RecyclerView.rows(): List<List<String>> {
        // Idles 50 ms so pending adapter updates run, then lays the list out at exactly 1080 ×
        // 20000 px. Every row then gets a child view, and each child's texts are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        requestLayout()
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 20000)
        return (0 until childCount).map { getChildAt(it).texts() }
    }
}
