/*
 * Extends AppTest with helpers for the background-job tests. They find and tap views by text, run
 * the drawer and the survey, and read the notification, alarm and location services through
 * Robolectric shadows. moveTo reports a location to LocationManager and then calls
 * runGeofenceWork, which passes each new broadcast to GeofenceBroadcastReceiver into the job
 * service by hand. geofenceIntentsHandled remembers how many broadcasts were already passed on.
 * JobIntentService's static map is cleared before each test, so jobs are queued for this test's
 * application.
 */
package com.mirivia.app720.background

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.app.JobIntentService
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.navigation.NavigationView
import com.mirivia.app720.AppTest
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.features.geofence.GeofenceBroadcastReceiver
import com.mirivia.app720.app.features.geofence.GeofenceTransitionsJobIntentService
import com.mirivia.app720.app.features.u.SurveyFragment
import com.mirivia.app720.app.features.u.SurveyQuestionFragment
import com.mirivia.theswanhotelcollection.R
import com.onesignal.OneSignal
import org.json.JSONObject
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Helpers for the background jobs: taps, the drawer, notifications, alarms, locations, geofence work and push tags. */
@Config(qualifiers = "w411dp-h3000dp")
abstract class BackgroundAppTest : AppTest() {
    /**
     * A getter, so it always returns the application of the running test and never one cached from
     * an earlier test.
     */
    val context: Application get() = RuntimeEnvironment.getApplication()

    /**
     * Matches the whole text exactly and returns the matches in view order. Views that are not
     * VISIBLE are skipped with their children.
     */
    fun View.findTexts(text: String): List<View> = when {
        visibility != View.VISIBLE -> emptyList()
        this is TextView && this.text?.toString() == text -> listOf(this)
        this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).findTexts(text) }
        else -> emptyList()
    }

    fun View.findText(text: String): View? = findTexts(text).firstOrNull()

    /** Taps the clickable view that shows [text] (the [nth] one) on the screen on top. */
    fun AppActivity.tap(text: String, nth: Int = 0) {
        // Searches the visible top fragment's view, or the whole window when no fragment is
        // visible.
        val root = topFragment()?.view ?: window.decorView
        // nth counts matches in view order. When there are too few, the error lists the texts on
        // screen.
        var view: View? = root.findTexts(text).getOrNull(nth) ?: throw AssertionError("no '$text' ($nth) on screen: ${root.texts()}")
        // Climbs the parents until one has a click listener or sits directly in a RecyclerView,
        // which makes it a row. Running out of parents fails as not clickable.
        while (view != null && !view.hasOnClickListeners() && view.parent !is RecyclerView) view = view.parent as? View
        (view ?: throw AssertionError("'$text' is not clickable")).performClick()
        idle()
    }

    /** Taps [texts] one after the other, each opening the next screen. */
    fun AppActivity.open(vararg texts: String) {
        for (text in texts) {
            // Each step waits until a different fragment instance is on top, so a tap that opens
            // nothing times out after 20 seconds.
            val before = topFragment()
            tap(text)
            waitUntil("'$text' to open") { topFragment() !== before }
        }
    }

    fun AppActivity.drawer(item: Int) {
        // The drawer opens without animation, and then the menu item with that id runs as if it
        // were chosen.
        findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(GravityCompat.START, false)
        findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(item, 0)
        idle()
    }

    /** Answers the survey of the drawer: two faces and a text. */
    fun answerTheSurvey(app: AppActivity) {
        app.drawer(R.id.menu_survey)
        val survey = app.topFragment() as SurveyFragment
        // A function rather than a value, because each question gets its own fragment.
        fun question() = survey.childFragmentManager.findFragmentById(R.id.frameLayoutSurvey) as SurveyQuestionFragment?
        fun answer(title: String, emoticon: Int?, text: String?) {
            // Each question comes only after the previous answer is handled, so the next answer
            // waits for the matching title.
            waitUntil("the question '$title'") { question()?.view?.findViewById<TextView>(R.id.textViewTitle)?.text?.toString() == title }
            val view = question()!!.requireView()
            if (emoticon != null) view.findViewById<View>(emoticon).performClick()
            if (text != null) view.findViewById<EditText>(R.id.editTextFree).setText(text)
            view.findViewById<View>(R.id.buttonContinue).performClick()
            idle()
        }
        // These three answers are the values uploadsSendViewsSurveysAndFormsThenDeleteThem expects
        // for results 1, 2 and 3.
        answer("How was your visit?", R.id.imageViewSatisfied, null)
        answer("How clean was the harbour?", R.id.imageViewNeutral, null)
        answer("What could we do better?", null, "More benches")
        waitUntil("the survey to be sent") { app.topFragment() !is SurveyFragment }
    }

    /** Lets the answers of requests already received by the backend come back and be handled. */
    fun settle() = repeat(10) { Thread.sleep(100); idle() }

    /**
     * Throws when the latest dialog is not a MaterialDialog or when no dialog has been shown.
     */
    fun dialog() = ShadowDialog.getLatestDialog() as MaterialDialog

    /**
     * A getter, so each read takes the service from the current test's application.
     */
    val notificationManager get() = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val alarmManager get() = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    /** The notifications shown: title and text. */
    fun notifications(): List<Pair<String, String>> = shadowOf(notificationManager).allNotifications.map { it.title() to it.text() }

    /**
     * A missing extra gives the string "null" instead of failing.
     */
    fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    /** Taps a notification: the activity it opens, launched as Android would. */
    fun <A : AppActivity> open(notification: Notification, type: Class<A>): A {
        // Robolectric records the start on the application, which is why it is read from context
        // and not from an activity.
        notification.contentIntent.send()
        val next = shadowOf(context).nextStartedActivity ?: throw AssertionError("the notification opened nothing")
        return launch(type, next)
    }

    fun alarms() = shadowOf(alarmManager).scheduledAlarms

    /**
     * Grants both fine and coarse location, so a check on either permission passes.
     */
    fun grantLocation() = shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    /** The device's location as Android's LocationManager reports it. */
    fun moveTo(latitude: Double, longitude: Double) {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The location carries the current time and 5 m accuracy and comes from the GPS provider.
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude; this.longitude = longitude; time = System.currentTimeMillis(); accuracy = 5f
        })
        idle()
        // A location may cause geofence broadcasts. Running them here means notifications and tags
        // can be checked as soon as moveTo returns.
        runGeofenceWork()
    }

    /**
     * The broadcast list only grows during a test, so entries past this count are the new ones.
     * Each test gets a new instance, which starts at 0.
     */
    private var geofenceIntentsHandled = 0

    /** JobIntentService keeps, in a static map, the JobScheduler of the first application it saw: each test is a new one. */
    @Before
    fun forgetTheJobSchedulerOfEarlierTests() {
        (JobIntentService::class.java.getDeclaredField("sClassWorkEnqueuer").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * The geofence transitions sent to GeofenceBroadcastReceiver, which hands them to the job service. Robolectric's
     * JobScheduler keeps the job but never runs it: here each enqueued intent is given to the service as the system would.
     */
    fun runGeofenceWork() {
        val sent = shadowOf(context).broadcastIntents.filter { it.component?.className == GeofenceBroadcastReceiver::class.java.name }
        // onHandleWork is protected, so it is opened by reflection to be called from the test.
        val handleWork = JobIntentService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java).apply { isAccessible = true }
        for (intent in sent.drop(geofenceIntentsHandled)) {
            val scheduler = context.getSystemService(android.app.job.JobScheduler::class.java)
            // Checks that the receiver really queued the job before doing what the system would do
            // with it.
            if (scheduler.getPendingJob(GeofenceTransitionsJobIntentService.jobId) == null) throw AssertionError("no geofence job enqueued")
            // Each intent gets a new service, created before its single onHandleWork call and
            // destroyed after it.
            val service = Robolectric.buildService(GeofenceTransitionsJobIntentService::class.java).create().get()
            handleWork.invoke(service, intent)
            service.onDestroy()
        }
        // Set only after the loop, so a failed check leaves the count unchanged.
        geofenceIntentsHandled = sent.size
        idle()
    }

    /** The push tags of the device (OneSignal). */
    fun pushTags(): JSONObject {
        var tags: JSONObject? = null
        OneSignal.getTags { tags = it }
        idle()
        // The tags are read after idle, and !! throws if the callback has not run by then.
        return tags!!
    }

    /**
     * Each place is a latitude to longitude pair that callers pass to moveTo as first and second.
     * AWAY is where the tests go to leave the fences.
     */
    companion object {
        /** The demo's geofences: 1 (every time) around the old harbour, 2 (every 2 hours) at the lighthouse, 3 (once, members) inside 1. */
        val HARBOUR = 50.8503 to 4.3517
        val LIGHTHOUSE = 50.8561 to 4.3402
        val LOUNGE = 50.851 to 4.352
        val AWAY = 50.80 to 4.30
    }
}
