/*
 * Drives the started app through its background work and checks the rules it keeps. Uploads the
 * server refuses leave their rows in Realm, the store-version dialog shows at most once a day,
 * each geofence keeps to its own frequency and members' group, and favourite reminders are
 * scheduled and cancelled per occurrence. Each test starts the app, then steers it with the mock
 * server, location moves, preference edits and clicks. It waits with waitUntil or settle before
 * reading Realm, dialogs, notifications or alarms. Time limits are tested by moving the stored
 * wall-clock stamps back rather than by waiting.
 */
package com.mirivia.app720.background

import android.content.Context
import android.content.Intent
import android.util.LongSparseArray
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import app.content.model.SheetNotice
import app.content.model.SheetPhoto
import app.content.model.StatRecord
import com.afollestad.materialdialogs.DialogAction
import com.mirivia.app720.MyApplication
import com.mirivia.theswanhotelcollection.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The rules and error paths the background jobs rest on. */
class BackgroundRulesTest : BackgroundAppTest() {

    // What the backend did not accept stays on the device (stats and surveys need "ok", a form a non-empty answer)
    @Test
    fun uploadsTheBackendDidNotAcceptAreKept() {
        // Each failNext arms one answer: a 500 for stats, a 200 with a status other than ok for
        // surveys, and a 200 whose response holds nothing for the form.
        server.failNext("/api/stats/results", 500)
        server.failNext("/api/surveys/results", 200, """{"response":{"status":"unknown_question"}}""")
        server.failNext("/api/form", 200, """{"response":{}}""")
        val app = startApp()
        app.open("Discover")
        answerTheSurvey(app)
        // Saving these field values queues one form submission for form 1, which the form upload
        // then sends.
        app.dao.components.saveComponents(1, LongSparseArray<String>().apply { put(1001, "Anna Berg"); put(1002, "anna@example.com"); put(1011, "Quiet") })

        // The wait ends only once every endpoint has had a request, so each upload has run and
        // been refused.
        waitUntil("the uploads", 60) { listOf("/api/stats/results", "/api/surveys/results", "/api/form").all { server.received(it).isNotEmpty() } }
        // settle lets the refused responses finish their callbacks before Realm is read.
        settle()
        realm {
            // One stat, one finished survey and one submission remain, so no refusal led to a
            // delete.
            assertEquals(1, it.where(StatRecord::class.java).count())
            assertEquals(1, it.where(SheetPhoto::class.java).equalTo("finished", true).count())
            assertEquals(1, it.where(SheetNotice::class.java).count())
        }
        // The server kept nothing, so the rows checked above are the only copies.
        assertTrue(server.stats.isEmpty() && server.surveyResults.isEmpty() && server.forms.isEmpty())
    }

    // A newer version on the store is offered at most once a day; Update opens the store
    @Test
    fun newerStoreVersionIsOfferedAtMostOnceADay() {
        // The test expects this store version code to count as newer than the installed app, so
        // the check offers the update.
        server.storeVersionCode = 700
        val app = startApp()
        waitUntil("the new version dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("New version", dialog().titleView.text.toString())
        assertEquals("A new version of the Maple Lodge Group application is available.", dialog().contentView!!.text.toString())
        val first = dialog()
        // Declining closes the dialog without opening the store.
        first.getActionButton(DialogAction.NEGATIVE).performClick()
        idle()

        // A second check on the same day reaches the server, but the latest dialog is still the
        // dismissed first one.
        app.updateLifecycle!!.performUpdateCheck()
        waitUntil("the second check") { server.received("/api/update").size == 2 }
        settle()
        assertSame(first, ShadowDialog.getLatestDialog())

        // The app keeps the wall-clock time it showed the dialog: it is made a day older, as if the day had passed
        val preferences = context.getSharedPreferences("App360v2", Context.MODE_PRIVATE)
        val key = "APP360_PREFERENCE_LAST_NEW_APP_VERSION_DIALOG_OPENED"
        // Moving the stored stamp back 25 hours puts the last showing more than a day ago, so the
        // next check may offer the update again.
        preferences.edit().putLong(key, preferences.getLong(key, 0) - Duration.ofHours(25).toMillis()).commit()
        app.updateLifecycle!!.performUpdateCheck()
        waitUntil("the dialog a day later") { ShadowDialog.getLatestDialog() !== first && ShadowDialog.getLatestDialog().isShowing }
        assertEquals("New version", dialog().titleView.text.toString())
        // Clears earlier started activities so that nextStartedActivity returns the one the Update
        // click starts.
        shadowOf(app).clearNextStartedActivities()
        dialog().getActionButton(DialogAction.POSITIVE).performClick()
        val store = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        // The store is opened on the app's own package page.
        assertEquals("market://details?id=com.mirivia.theswanhotelcollection", store.dataString)
    }

    // Fence 1 notifies every time, fence 2 at most every 2 hours
    @Test
    fun geofenceNotificationsKeepToTheirFrequency() {
        grantLocation()
        startApp()
        // Starting outside every fence makes the first move into one an enter transition.
        moveTo(AWAY.first, AWAY.second)
        // Each visit clears notifications, enters, collects the posted titles and leaves again, so
        // every visit is a fresh entry.
        fun visit(place: Pair<Double, Double>): List<String> {
            notificationManager.cancelAll()
            moveTo(place.first, place.second)
            val entered = notifications().map { it.first }
            moveTo(AWAY.first, AWAY.second)
            return entered
        }
        assertEquals(listOf("Old harbour"), visit(HARBOUR))
        assertEquals(listOf("Old harbour"), visit(HARBOUR))
        assertEquals(listOf("Lighthouse"), visit(LIGHTHOUSE))
        // Inside the two-hour window the second lighthouse entry posts nothing.
        assertEquals(emptyList<String>(), visit(LIGHTHOUSE))
        // The app keeps the wall-clock time of the last push: it is made older, as if the hours had passed
        val preferences = (context as MyApplication).myPreferenceManager
        val pushed = preferences.getGeofenceNotificationTime("Geotification_2_in")
        // At 119 minutes back the stamp is still inside the two hours and stays silent; at 121
        // minutes it is outside and notifies again.
        preferences.setGeofenceNotificationTime("Geotification_2_in", pushed - Duration.ofMinutes(119).toMillis())
        assertEquals(emptyList<String>(), visit(LIGHTHOUSE))
        preferences.setGeofenceNotificationTime("Geotification_2_in", pushed - Duration.ofMinutes(121).toMillis())
        assertEquals(listOf("Lighthouse"), visit(LIGHTHOUSE))
    }

    // The members' fence is left out for others; for a member (fences registered again) it notifies once
    @Test
    fun membersFenceIsForMembersAndNotifiesOnce() {
        grantLocation()
        val app = startApp()
        moveTo(AWAY.first, AWAY.second)
        // As a non-member, only fence 1 fires at the lounge spot, and only fence 1's push tag is
        // set.
        moveTo(LOUNGE.first, LOUNGE.second)
        assertEquals(listOf("Old harbour"), notifications().map { it.first })
        assertEquals(listOf("Geotification_1"), pushTags().keys().asSequence().filter { it.startsWith("Geotification_") }.toList())
        moveTo(AWAY.first, AWAY.second)

        app.drawer(R.id.menu_user)
        val user = app.topFragment()!!.requireView()
        user.findViewById<EditText>(R.id.editTextEmail).setText("member@example.com")
        user.findViewById<EditText>(R.id.editTextPassword).setText("harbour1")
        user.findViewById<View>(R.id.buttonSubmit).performClick()
        // The wait ends when the sign-in has set the members' push tag to true.
        waitUntil("the member") { pushTags().optString("Group_members") == "true" }
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()

        moveTo(LOUNGE.first, LOUNGE.second)
        // After registration, the same spot notifies the members' fence instead of fence 1 and
        // sets its tag.
        assertEquals(listOf("Members' lounge"), notifications().map { it.first })
        assertEquals("true", pushTags().optString("Geotification_3"))
        // Opening the notification leads to a screen that shows the lounge's content.
        val lounge = open(shadowOf(notificationManager).allNotifications.single(), com.mirivia.app720.app.AppActivity::class.java)
        assertTrue(lounge.shownTexts().contains("Members' evening"))
        moveTo(AWAY.first, AWAY.second)
        notificationManager.cancelAll()
        moveTo(LOUNGE.first, LOUNGE.second)
        // A second entry posts fence 1 again, so the members' fence fired only once.
        assertEquals(listOf("Old harbour"), notifications().map { it.first })
    }

    // Each favourite's reminders have their own codes and go with it, the day-before one too
    @Test
    fun removingAFavouriteCancelsExactlyItsReminders() {
        val app = startApp()
        app.open("Events", "Harbour festival")
        // The sheet lists the festival's two days, each with its row
        fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())
        // Walks the whole view tree depth first to collect both occurrence lists, one per day.
        val days = app.topFragment()!!.requireView().all().filter { it.id == R.id.recyclerViewOccurrences }.map { it as RecyclerView }
        assertEquals(2, days.size)
        // Tapping a day's first row opens its options, and the test waits for the action text
        // before tapping it.
        fun favourite(day: Int, action: String) {
            days[day].getChildAt(0).performClick()
            waitUntil("the options") { app.topFragment()?.view?.findText(action) != null }
            app.tap(action)
        }
        favourite(0, "Add to favourites")
        // The first day's trigger times are kept so the second day's can be told apart.
        val firstDay = alarms().map { it.triggerAtTime }.toSet()
        favourite(1, "Add to favourites")
        // Favouriting two days gives four alarms, two per day, the day-before reminder among them.
        assertEquals(4, alarms().size)
        val secondDay = alarms().map { it.triggerAtTime }.toSet() - firstDay
        assertEquals(2, secondDay.size)

        favourite(0, "Remove from favourites")
        // Removing the first day leaves exactly the second day's alarms, so each favourite cancels
        // only its own codes.
        assertEquals(secondDay.sorted(), alarms().map { it.triggerAtTime }.sorted())
        favourite(1, "Remove from favourites")
        assertEquals(0, alarms().size)
    }
}
