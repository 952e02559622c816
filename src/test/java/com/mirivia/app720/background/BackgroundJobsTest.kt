/*
 * Each test gets a new server and app through startApp and follows one background path from start
 * to end. It then checks the results from three sides: what the server received, what Realm still
 * holds, and what the device shows through notifications, alarms and push tags. Tests that need
 * geofences call grantLocation before startApp, so the permission is already held when the app
 * starts. Locations, alarms, boot and push are all simulated through the helpers of
 * BackgroundAppTest.
 */
package com.mirivia.app720.background

import android.content.Intent
import android.util.LongSparseArray
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import app.content.model.Download
import app.content.model.SheetNotice
import app.content.model.SheetPhoto
import app.content.model.StatRecord
import app.download.queryNotDownloadedAndNotOnDemand
import com.afollestad.materialdialogs.DialogAction
import com.google.android.gms.location.LocationServices
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.features.messages.MessageFragment
import com.mirivia.app720.app.features.sheet.SheetFragment
import com.mirivia.app720.splash.SplashActivity
import com.mirivia.theswanhotelcollection.R
import com.onesignal.NotificationOpenedReceiver
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The background jobs, each from the app's start. */
class BackgroundJobsTest : BackgroundAppTest() {

    // What was viewed, the finished survey and a form with a photo go to the backend, then are deleted
    @Test
    fun uploadsSendViewsSurveysAndFormsThenDeleteThem() {
        val app = startApp()
        // Opening these two screens records the two views that the stats assertion below expects.
        app.open("Discover", "Audio tour")

        // Produces the three survey answers that are checked against server.surveyResults.
        answerTheSurvey(app)

        // A form's answers as its Send button keeps them, with a photo
        val photo = File(app.filesDir, "front.png").apply { writeBytes(File("stubs/backend/files/photo-1.png").readBytes()) }
        // The answers are keyed by component id in the stored form: the date as day/month/year,
        // several choices joined with commas, and the photo as a file path.
        app.dao.components.saveComponents(1, LongSparseArray<String>().apply {
            put(1001, "Anna Berg"); put(1002, "anna@example.com"); put(1004, "14/07/2027"); put(1009, "boats,walks")
            put(1011, "Quiet"); put(1013, photo.path)
        })

        // All three counts must match exactly at the same time, so a missing or duplicate send
        // keeps waiting until the 60-second limit.
        waitUntil("the uploads", 60) { server.stats.size == 2 && server.surveyResults.size == 3 && server.forms.size == 1 }
        assertEquals(setOf("category:10", "page:107"), server.stats.map { "${it.getString("type")}:${it.getLong("id")}" }.toSet())
        assertEquals(mapOf("1" to "satisfied", "2" to "neutral", "3" to "More benches"),
                server.surveyResults.associate { it.getString("id") to it.getString("value") })
        val form = server.forms.single()
        assertEquals(1L, form.formId)
        // The upload rewrites the date as year-month-day and splits the comma list into the
        // indexed fields _0 and _1. Fields 1002 and 1011 are not checked.
        assertEquals(listOf("Anna Berg", "2027-07-14", "boats", "walks"), listOf("cid_1001", "cid_1004", "cid_1009_0", "cid_1009_1").map { form.params[it] })
        // The photo arrives byte for byte as the image part named after its component id.
        assertTrue(photo.readBytes().contentEquals(form.images["cid_1013"]))

        // Once everything is sent, no StatRecord, SheetPhoto or SheetNotice may remain.
        waitUntil("what was sent to be deleted") {
            realm { it.where(StatRecord::class.java).count() + it.where(SheetPhoto::class.java).count() + it.where(SheetNotice::class.java).count() } == 0L
        }
    }

    // The backend says the content changed: it comes in, the screen shows it, its files are fetched
    @Test
    fun updateCheckBringsNewContentAndFetchesItsFiles() {
        val app = startApp()
        // Exactly one update request is expected from the start.
        waitUntil("the check at the start") { server.received("/api/update").size == 1 }
        // Every file not marked on-demand must be downloaded before new content is published, so
        // the downloads checked later belong only to the new message.
        waitUntil("the files of the content", 60) { realm { it.queryNotDownloadedAndNotOnDemand().count() } == 0L }
        assertTrue(app.shownTexts().contains("4 new messages"))

        // The message now exists only on the server. The app sees it at its next update check.
        server.publish("messages", """{"id": "60", "title": "Boat race", "body": "<p>On Sunday.</p>", "created": "now",
            "image": "{base}/files/photo-2.png", "image_title": "Boats"}""")
        // What the 90-second timer runs
        app.updateLifecycle!!.performUpdateCheck()
        // The count on screen goes from 4 to 5 new messages.
        waitUntil("the new message on the screen") { app.shownTexts().contains("5 new messages") }
        waitUntil("its image to be fetched", 30) {
            // Downloads are found by typeId equal to the message id. At least one must exist and
            // all of them must be done.
            realm { r -> r.where(Download::class.java).equalTo("typeId", "60").findAll().let { it.isNotEmpty() && it.all { d -> d.downloaded } } }
        }
        // Two content fetches: one at the start and one after the check found the change.
        assertEquals(2, server.received("/api/app").size)
    }

    // The fences of the content; entering and leaving one shows its notification, which opens its screen
    @Test
    fun enteringAndLeavingAGeofenceNotifiesAndTagsTheDevice() {
        // Granted before start so the app registers its fences with the permission already held.
        grantLocation()
        val app = startApp()
        // Starting away makes the harbour location an entry into fence 1 and not a first position
        // inside it.
        moveTo(AWAY.first, AWAY.second)
        moveTo(HARBOUR.first, HARBOUR.second)
        assertEquals(listOf("Old harbour" to "You are at the old harbour."), notifications())
        // Entering fence 1 sets the tag Geotification_1 to "true". Leaving removes it, as the last
        // assertion checks.
        assertEquals("true", pushTags().optString("Geotification_1"))

        // single also checks that the entry notification is the only one shown.
        val opened = open(shadowOf(notificationManager).allNotifications.single(), AppActivity::class.java)
        assertTrue(opened.topFragment() is SheetFragment)
        assertTrue(opened.shownTexts().contains("Old harbour"))

        moveTo(AWAY.first, AWAY.second)
        // The list holds only the leave notification, so the entry notification is gone.
        assertEquals(listOf("See you soon" to "Thanks for visiting the harbour."), notifications())
        assertFalse(pushTags().has("Geotification_1"))
    }

    // After a reboot (alarms and geofences gone) the receiver sets them again
    @Test
    fun bootRegistersGeofencesAndRemindersAgain() {
        grantLocation()
        val app = startApp()
        app.open("Events", "Harbour festival")
        // The first occurrence row of the event opens its options.
        app.topFragment()!!.requireView().findViewById<RecyclerView>(R.id.recyclerViewOccurrences).getChildAt(0).performClick()
        waitUntil("the options") { app.topFragment()?.view?.findText("Add to favourites") != null }
        app.tap("Add to favourites")
        val reminders = alarms().map { it.triggerAtTime }.toSet()
        // One favourite occurrence gets two different reminder times.
        assertEquals(2, reminders.size)

        // Cancelling every alarm and removing both fences clears what a reboot would clear.
        alarmManager.cancelAll()
        LocationServices.getGeofencingClient(context).removeGeofences(listOf("Geotification_1", "Geotification_2"))
        moveTo(HARBOUR.first, HARBOUR.second)
        // No notification at the harbour shows the fences are really gone.
        assertEquals(emptyList<Any>(), notifications())
        // Moving away again makes the next harbour location after boot a fresh entry.
        moveTo(AWAY.first, AWAY.second)

        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        // The boot broadcast must set the same trigger times again, and the harbour notification
        // returns because the fences are registered again.
        assertEquals(reminders, alarms().map { it.triggerAtTime }.toSet())
        moveTo(HARBOUR.first, HARBOUR.second)
        assertEquals(listOf("Old harbour" to "You are at the old harbour."), notifications())
    }

    // A favourite occurrence's reminders show their notifications; removing the favourite cancels them
    @Test
    fun favouriteRemindersShowTheirNotificationsAndGoWithTheFavourite() {
        val app = startApp()
        app.open("Events", "Harbour festival")
        val days = app.topFragment()!!.requireView().findViewById<RecyclerView>(R.id.recyclerViewOccurrences)
        fun options() {
            days.getChildAt(0).performClick()
            waitUntil("the options") { app.topFragment()?.view?.findText("Cancel") != null }
        }
        options()
        app.tap("Add to favourites")
        // Sorted by time, the earlier alarm is the day-before reminder and the later one is the
        // half-hour reminder.
        val (dayBefore, halfHourBefore) = alarms().sortedBy { it.triggerAtTime }
        shadowOf(alarmManager).fireAlarm(dayBefore)
        idle()
        // The occurrence starts 30 minutes after the later alarm, so an alarm at 09:30 means a
        // 10:00 start. Its day is formatted in the default locale as weekday, day and short month,
        // to match the notification text.
        val day = java.text.SimpleDateFormat("EEEE d MMM").format(java.util.Date(halfHourBefore.triggerAtTime + 30 * 60_000L))
        assertEquals(listOf("Harbour festival" to "Tomorrow, $day at 10:00"), notifications())
        shadowOf(alarmManager).fireAlarm(halfHourBefore)
        idle()
        // The second reminder's notification replaces the first, so exactly one pair is shown.
        assertEquals(listOf("Harbour festival" to "Starts at 10:00"), notifications())

        options()
        app.tap("Remove from favourites")
        // Removing the favourite leaves no scheduled alarm.
        assertEquals(0, alarms().size)
    }

    // An opened push notification opens its screen, or the splash while there is no content yet
    @Test
    fun openedPushNotificationOpensItsScreen() {
        fun openPush(type: String, id: String): Intent {
            // The payload as the receiver reads it: onesignal_data holds a JSON string, whose
            // custom field is itself a JSON string with link_type and link_id under "a".
            val data = JSONObject().put("custom", JSONObject().put("a", JSONObject().put("link_type", type).put("link_id", id)).toString())
            context.sendBroadcast(Intent(context, NotificationOpenedReceiver::class.java).putExtra("onesignal_data", data.toString()))
            idle()
            // Read with nextStartedActivity, so each call returns the start caused by this push.
            return shadowOf(context).nextStartedActivity ?: throw AssertionError("the push opened nothing")
        }
        // Before startApp there is no content yet, so the push opens SplashActivity.
        assertEquals(SplashActivity::class.java.name, openPush("sheet", "102").component!!.className)

        startApp()
        // Each intent from a push is launched as the activity Android would start.
        val sheet = launch(AppActivity::class.java, openPush("sheet", "102"))
        assertTrue(sheet.topFragment() is SheetFragment)
        assertTrue(sheet.shownTexts().contains("Old harbour"))
        val message = launch(AppActivity::class.java, openPush("message", "2"))
        assertTrue(message.topFragment() is MessageFragment)
        assertTrue(message.shownTexts().contains("Festival this weekend"))
    }

    // The push tags name the app, its language and platform, and the user's groups
    @Test
    fun pushTagsFollowTheAppAndTheUsersGroups() {
        val app = startApp()
        waitUntil("the app's tags") { pushTags().has("appId") }
        val tags = pushTags()
        // The app, language and platform tags are expected before any login, with no group tag
        // yet.
        assertEquals(listOf("1359", "en", "theswanhotelcollection"), listOf("appId", "language", "platform").map { tags.getString(it) })
        assertFalse(tags.has("Group_members"))

        app.drawer(R.id.menu_user)
        val user = app.topFragment()!!.requireView()
        // The account is expected to belong to the members group on the server.
        user.findViewById<EditText>(R.id.editTextEmail).setText("member@example.com")
        user.findViewById<EditText>(R.id.editTextPassword).setText("harbour1")
        user.findViewById<View>(R.id.buttonSubmit).performClick()
        // Logging in adds Group_members with the value "true".
        waitUntil("the member's group tag") { pushTags().optString("Group_members") == "true" }

        app.drawer(R.id.menu_user)
        // The second visit to the user item shows a dialog, and its positive action removes the
        // group tag.
        dialog().getActionButton(DialogAction.POSITIVE).performClick()
        waitUntil("the group tag to go") { !pushTags().has("Group_members") }
        // The app's own tags stay after the group tag goes.
        assertEquals("1359", pushTags().getString("appId"))
    }
}
