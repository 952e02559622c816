/*
 * Robolectric tests that drive the app's detail sheets through what a user sees, then check the
 * result in the toolbar, dialogs, started intents, scheduled alarms, the Realm store and the test
 * server. SheetAppTest holds the helpers. They find a visible text in the top fragment's view
 * tree, walk up to the nearest clickable parent and tap it, then idle the main looper. open()
 * chains taps and waits for a new top fragment after each one, so a path such as "Discover", then
 * a sheet title, is followed screen by screen. Each test must assign app from startApp() before it
 * calls any helper, because every helper reads that field.
 */
package com.mirivia.app720.sheet

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.mirivia.app720.AppTest
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.features.sheet.SheetFragment
import com.mirivia.app720.app.features.sheet.map.SheetMapFragment
import com.mirivia.app720.app.features.sheetimages.ImagesSheetFragment
import com.mirivia.app720.app.features.webview.WebViewFragment
import com.mirivia.theswanhotelcollection.R
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.navigation.NavigationView
import app.content.model.ContentItem
import app.content.model.Favorite
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Helpers for the sheet tests: a tall screen so whole sheets are laid out, and taps on what the screen shows. */
@Config(qualifiers = "w411dp-h3000dp")
abstract class SheetAppTest : AppTest() {
    /**
     * Set by each test from startApp(); every helper goes through it, so it must be assigned
     * before the first tap or lookup.
     */
    lateinit var app: AppActivity

    /**
     * Depth-first search in child order that returns the first visible TextView whose text matches
     * exactly. Any view that is not VISIBLE hides its whole subtree, so text inside a hidden panel
     * is never found.
     */
    fun View.findText(text: String): View? = when {
        visibility != View.VISIBLE -> null
        this is TextView && this.text?.toString() == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findText(text) }
        else -> null
    }

    /** Taps the view that shows [text] on the top screen (its nearest clickable parent). */
    fun tap(text: String, root: View = app.topFragment()!!.requireView()) {
        // Fails with the texts actually on screen, so a wrong label or a screen that has not
        // opened yet shows up directly in the assertion message.
        var view: View? = root.findText(text) ?: throw AssertionError("no '$text' on screen: ${root.texts()}")
        // The matching text is often inside a row that owns the listener, so the loop climbs the
        // parents until one has a click listener. It stops at null when no ancestor is clickable.
        while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
        (view ?: throw AssertionError("'$text' is not clickable")).performClick()
        // Runs the main-looper work the click posted, so the screen has reacted before the next
        // step.
        idle()
    }

    /** Taps each text in turn, from the screen on top, waiting for each tap to open the next screen. */
    fun open(vararg texts: String) {
        // Each text is tapped on whatever screen the previous tap opened, so the list reads as a
        // navigation path.
        for (text in texts) {
            val before = app.topFragment()
            tap(text)
            // Compares by identity: the step only finishes once a different fragment instance is
            // on top. Tapping something that does not navigate times out here.
            waitUntil("'$text' to open") { app.topFragment() !== before }
        }
    }

    /** Waits until the top screen shows [text]. */
    fun shows(text: String) = waitUntil("'$text' on screen") { app.topFragment()?.view?.findText(text) != null }

    /**
     * The visible texts of the top fragment, in view-tree order; tests compare prefixes or subsets
     * of this list.
     */
    fun screen(): List<String> = app.topFragment()!!.requireView().texts()
    fun toolbar() = app.findViewById<TextView>(R.id.textViewToolbarTitle).text.toString()
    fun dialog() = ShadowDialog.getLatestDialog() as MaterialDialog
    /**
     * Calls the activity's back handling directly, then idles so the pop has taken effect.
     */
    fun back() { app.onBackPressed(); idle() }
    /**
     * Advances the main looper's clock by this many seconds and runs every delayed message that
     * falls due within that span.
     */
    fun later(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** The activity the app started while [action] ran. */
    fun started(action: () -> Unit): Intent {
        // Clears starts queued earlier, so the intent returned comes from action and not from a
        // previous step.
        shadowOf(app).clearNextStartedActivities()
        action()
        // nextStartedActivity also removes the intent from the queue, so a second call would see
        // only later starts.
        return shadowOf(app).nextStartedActivity ?: throw AssertionError("nothing was started")
    }

    /** Android finds an app for [intent] (Robolectric knows none by default). */
    fun installAppFor(intent: Intent) = shadowOf(app.packageManager).addResolveInfoForIntent(intent, ResolveInfo().apply {
        // Any activity entry is enough for the package manager to report that the intent resolves.
        activityInfo = ActivityInfo().apply { packageName = "com.example.other"; name = "OtherActivity" }
    })

    /** The chooser's target intent. */
    fun Intent.chosen(): Intent = getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!

    /**
     * The alarms the shadowed AlarmManager holds now; cancelled alarms are no longer in the list.
     */
    fun alarms() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms
}

/**
 * Sheet behaviour end to end: content and links, the timed popup, occurrence options, sharing,
 * tours and action buttons, event dates, and the about sheet.
 */
class SheetScreenTest : SheetAppTest() {

    @Test
    fun sheetShowsItsContentAndItsRowsOpenWhatTheyName() {
        app = startApp()
        // The first text is tapped on the home screen and the second on the list it opens.
        open("Discover", "Welcome to Harbour Town")
        shows("See also")
        assertEquals("Welcome to Harbour Town", toolbar())
        val welcome = screen()
        // Passing the list as the message prints the whole screen when one expected text is
        // missing.
        assertTrue(welcome.toString(), welcome.containsAll(listOf("Welcome to Harbour Town", "The quay", "Heritage", "Family",
                "See also", "Old harbour", "Lighthouse", "In the same category", "Audio tour")))
        // The description is matched by its start and by a later sentence, so the text in between
        // and any line breaks do not matter.
        assertTrue(welcome.any { it.startsWith("A small port town with a lighthouse") && it.contains("Start at the old harbour.") })

        // A suggestion card opens its sheet, with its addresses, contacts and websites
        open("Old harbour")
        shows("Harbour master")
        assertEquals("Old harbour", toolbar())
        assertTrue(screen().containsAll(listOf("Addresses", "Quay Street, 2\n1000, Harbour Town\nBelgium", "Contact",
                "Harbour master", "+32 10 11 22 34", "Harbour office", "harbour@example.com", "More information", "Tide tables")))

        // A phone asks first, then dials
        tap("+32 10 11 22 34")
        // The phone row opens a confirmation dialog titled with the number and does not dial yet.
        assertEquals("+32 10 11 22 34", dialog().titleView.text.toString())
        // Only the positive button of that dialog starts the dial intent, and started() captures
        // it.
        val dial = started { dialog().getActionButton(DialogAction.POSITIVE).performClick(); idle() }
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // The tel: URI keeps the number exactly as shown, spaces included.
        assertEquals("tel:+32 10 11 22 34", dial.data.toString())

        // A mail opens the mail app
        installAppFor(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")))
        val mail = started { tap("harbour@example.com") }
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals(listOf("harbour@example.com"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())

        // A website opens in the web view
        open("Tide tables")
        // The website row opens inside the app's web view rather than in an external browser.
        assertTrue(app.topFragment() is WebViewFragment)
        // The shadow WebView records the last URL given to it; the link resolves against the test
        // server's root.
        assertEquals("${server.root}/files/tides.html",
                shadowOf(app.topFragment()!!.requireView().findViewById<WebView>(R.id.myWebView)).lastLoadedUrl)
        back()

        // The carousel opens the photos
        open("Boats")
        assertTrue(app.topFragment() is ImagesSheetFragment)
        back()
        // Two presses: one leaves the photos, one leaves the Old harbour sheet, so the Welcome
        // sheet is on top again for the next open().
        back()

        // The map button shows the sheet's addresses on a map
        open("Lighthouse")
        shows("Pier Road\n1000, Harbour Town\nBelgium")
        // The map button has no text to tap by, so it is clicked by its id.
        app.topFragment()!!.requireView().findViewById<View>(R.id.imageViewShowMapScreen).performClick()
        idle()
        val map = app.topFragment() as SheetMapFragment
        // Markers are added asynchronously once the map is ready, so the test waits for them
        // before reading.
        waitUntil("the marker") { map.markers.isNotEmpty() }
        // Each address becomes one marker titled with the sheet's name, at the coordinates stored
        // for that address.
        assertEquals(listOf("Lighthouse" to LatLng(50.8561, 4.3402)), map.markers.map { it.title to it.position })
    }

    @Test
    fun theSheetPopupAdShowsOnce() {
        app = startApp()
        open("Discover", "Old harbour")
        // One second after the sheet opens, no dialog has been shown yet.
        later(1)
        assertNull(ShadowDialog.getLatestDialog())
        // After three seconds in total the ad dialog is up, so its delay lies between one and
        // three seconds.
        later(2)
        val ad = ShadowDialog.getLatestDialog()
        assertNotNull(ad)
        assertTrue(ad.isShowing)
        ad.dismiss()
        // Leaving and reopening the same sheet gives the ad a second chance to appear.
        back()
        open("Old harbour")
        later(3)
        // The latest dialog is still the dismissed ad instance, so reopening the sheet showed no
        // new dialog.
        assertTrue(ShadowDialog.getLatestDialog() === ad)
    }

    @Test
    fun occurrenceOptionsAddToCalendarAndToggleTheFavouriteAndItsReminder() {
        app = startApp()
        open("Events", "Harbour festival")
        shows("Dates")
        // One row per occurrence; the first row is clicked to open that date's options.
        val days = app.topFragment()!!.requireView().findViewById<RecyclerView>(R.id.recyclerViewOccurrences)
        // Clicks the first date and waits for the options list, which always ends with Cancel.
        fun options() {
            days.getChildAt(0).performClick()
            idle()
            waitUntil("the options") { app.topFragment()?.view?.findText("Cancel") != null }
        }

        // Until the event is a favourite, the options offer to add it.
        options()
        assertEquals(listOf("Add to calendar", "Add to favourites", "Cancel"), screen())
        tap("Add to favourites")
        assertEquals("Added to your favourites", ShadowToast.getTextOfLatestToast())
        // The favourite keeps its occurrence, whose reminders are set for 30 minutes before and for 18:00 the day before
        val start = realm {
            // The favourite is found by its typeId and must be the only one; its sheetOccurrenceId
            // picks the occurrence that was tapped out of the sheet's list.
            val favorite = it.where(Favorite::class.java).equalTo("typeId", "110").findAll().single()
            favorite.sheet!!.occurrences.first { o -> o.id == favorite.sheetOccurrenceId }.startDate.time
        }
        // The day-before reminder: for a start at 14:30 the time is moved back 24 hours and the
        // clock set to 18:00, giving 18:00 on the previous day. Seconds and milliseconds are kept
        // from start.
        val dayBefore = java.util.Calendar.getInstance().apply {
            timeInMillis = start - 24 * 3600_000L; set(java.util.Calendar.HOUR_OF_DAY, 18); set(java.util.Calendar.MINUTE, 0)
        }.timeInMillis
        // Exactly two alarms, one 30 minutes before start (14:00 in that example) and one at the
        // day-before time, compared as a set so their order does not matter.
        assertEquals(setOf(start - 30 * 60_000L, dayBefore), alarms().map { it.triggerAtTime }.toSet())

        options()
        assertEquals(listOf("Add to calendar", "Remove from favourites", "Cancel"), screen())
        tap("Remove from favourites")
        // Removing the favourite deletes its record and also cancels both reminders.
        assertEquals(0, realm { it.where(Favorite::class.java).equalTo("typeId", "110").count() })
        assertEquals(0, alarms().size)

        options()
        // The calendar intent is sent through a chooser, so chosen() unwraps the intent it
        // carries.
        val calendar = started { tap("Add to calendar") }.chosen()
        assertEquals(Intent.ACTION_EDIT, calendar.action)
        assertEquals("vnd.android.cursor.item/event", calendar.type)
        assertEquals("Harbour festival", calendar.getStringExtra("title"))
        assertEquals(start, calendar.getLongExtra("beginTime", 0))
        // Starting the chooser leaves the sheet on top, with no screen pushed.
        assertTrue(app.topFragment() is SheetFragment)
    }

    @Test
    fun shareSendsTheTechSheetPdfThePhotosAndTheText() {
        app = startApp()
        open("Discover", "Audio tour")
        shows("Route sheet")
        // Kept as one reference because the menu and share buttons are both looked up in this same
        // sheet view.
        val sheet = app.topFragment()!!.requireView()
        // The share button is inside a floating menu that has to be opened first.
        sheet.findViewById<View>(R.id.floatingActionButtonMenu).performClick()
        // One second lets the menu's reveal run so the share button becomes visible.
        later(1)
        val share = sheet.findViewById<View>(R.id.floatingActionButtonShare)
        assertEquals(View.VISIBLE, share.visibility)
        // Clears earlier starts so the only queued activity is the one this share produces.
        shadowOf(app).clearNextStartedActivities()
        share.performClick()
        // Uses peek so the chooser stays queued for the read below; sharing prepares its files
        // before it starts anything, so the test waits.
        waitUntil("the share chooser") { shadowOf(app).peekNextStartedActivity() != null }

        // The tech sheet's PDF is fetched from its website first, then goes with the downloaded photos and the text
        assertEquals(1, server.received("/files/guide.pdf").size)
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val sent = chooser.chosen()
        assertEquals("application/pdf", sent.type)
        assertEquals("Audio tour", sent.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("Listen to the story of the harbour while you walk.", sent.getStringExtra(Intent.EXTRA_TEXT)?.trim())
        // Each shared URI is read back through the content resolver to check the bytes actually
        // handed to the receiving app.
        val streams = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.map { uri ->
            app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        }
        // The PDF and two photos, in that order.
        assertEquals(3, streams.size)
        // PDF files begin with the characters %PDF, which proves the fetched guide is the first
        // stream.
        assertTrue(String(streams[0]).startsWith("%PDF"))
        // PNG files start with one byte followed by the letters PNG, so bytes 1 and 2 show the
        // photos were saved as PNG.
        assertTrue(streams.drop(1).all { it.size > 8 && it[1] == 'P'.code.toByte() && it[2] == 'N'.code.toByte() })
    }

    @Test
    fun tourBarAndActionButtonLeadOn() {
        app = startApp()
        tap("Outdoors")
        open("Walks", "Coast tour", "Old harbour")
        shows("Continue")
        assertTrue(screen().containsAll(listOf("Continue", "Lighthouse")))
        // The tour bar's right-hand area moves on to the next sheet of the tour.
        app.topFragment()!!.requireView().findViewById<View>(R.id.viewFocusParcoursRight).performClick()
        idle()
        shows("Previous")
        assertEquals("Lighthouse", toolbar())
        assertTrue(screen().containsAll(listOf("Previous", "Old harbour")))
        assertFalse(screen().contains("Continue"))
        // The tour replaces the sheet rather than stacking sheets
        assertEquals(1, app.supportFragmentManager.fragments.count { it is SheetFragment })
        // The left-hand area goes back to the previous stop.
        app.topFragment()!!.requireView().findViewById<View>(R.id.viewFocusParcoursLeft).performClick()
        idle()
        // Waits on the toolbar title because the swap back is not finished by a single idle.
        waitUntil("the previous sheet") { toolbar() == "Old harbour" }
        // One back for each screen opened by the open() call, which returns to the Outdoors list.
        back(); back(); back()

        // The action button does what the sheet names: here its form
        tap("In town")
        open("Games and quizzes", "Contact us")
        shows("Write to us")
        tap("Write to us")
        // The form class is not imported here, so it is matched by its simple name.
        waitUntil("the form") { app.topFragment()?.javaClass?.simpleName == "FormFragment" }
        assertTrue(screen().containsAll(listOf("About you", "Name*")))
    }

    @Test
    fun eventsShowTheDayOfTheirOccurrenceAndAllTheirDays() {
        app = startApp()
        open("Agenda")
        tap("Past")
        shows("Spring concert")
        open("Spring concert")
        shows("20:00 - 22:00")
        // A single occurrence: its day in the long format, and its times
        val concert = realm { it.where(ContentItem::class.java).equalTo("id", "111").findFirst()!!.occurrences.single().startDate }
        // The first three texts are the category, the day in the app's long date format
        // upper-cased, and the start and end times.
        assertEquals(listOf("Concert", app.longDateFormat.format(concert).uppercase(), "20:00 - 22:00"), screen().take(3))
        back()

        // Opened from the agenda, the sheet shows the day it was listed under, then every day of the event
        tap("Upcoming")
        shows("Weekly market")
        val agenda = screen()
        // In the agenda, the text just before an event is the day header it is listed under.
        val listedDay = agenda[agenda.indexOf("Weekly market") - 1]
        open("Weekly market")
        shows("Dates")
        val market = screen()
        // Opened from the agenda, the listed day comes second, before the Dates title.
        assertEquals(listOf("Market", listedDay, "Dates"), market.take(3))
        val days = realm { it.where(ContentItem::class.java).equalTo("id", "112").findFirst()!!.occurrences.map { o -> o.startDate } }
        // After the title, the screen gives each day in ascending order, each followed by "All
        // day".
        assertEquals(days.sorted().flatMap { listOf(app.longDateFormat.format(it).uppercase(), "All day") }, market.drop(3))
    }

    @Test
    fun aboutSheetShowsTheAppVersionAndTheContentDate() {
        app = startApp()
        val drawer = app.findViewById<NavigationView>(R.id.navigationView)
        // Calls the activity's drawer handler directly with the info item instead of opening the
        // drawer.
        app.onNavigationItemSelected(drawer.menu.findItem(R.id.info_app))
        idle()
        shows("About Harbour Town")
        // The stored timestamp is in seconds and Date expects milliseconds, hence the factor of
        // 1000.
        val updated = app.shortDateFormat.format(java.util.Date(app.getAppPreferences().timestamp * 1000))
        // Title, app version and content date come first, in that order.
        assertEquals(listOf("About Harbour Town", "5.11.0", updated), screen().take(3))
        assertTrue(screen()[3].contains("This guide is made by the Harbour Town tourist office."))
    }
}
