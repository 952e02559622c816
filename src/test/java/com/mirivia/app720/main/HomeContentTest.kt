/*
 * Robolectric tests of the home wall, the message screen, search and QR code scanning. Each test
 * starts the app through AppTest and drives real views. The helpers at the top find the fragment
 * in the main container, the wall RecyclerView and its adapter items, move the paused main
 * looper's clock forward, and fetch the last MaterialDialog shown. Content comes from the stub
 * server and the local database. Tests publish extra records to server or write through dao before
 * or during a run, then wait for the screen to show them. Many checks rest on fixture content,
 * such as message ids 1 to 7 and sheets 101, 104 and 144.
 */
package com.mirivia.app720.main

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.content.model.Favorite
import app.content.model.Message
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.tabs.TabLayout
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.mirivia.app720.AppTest
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.features.favorites.FavoritesFragment
import com.mirivia.app720.app.features.messages.MessageFragment
import com.mirivia.app720.app.features.messages.MessageZoomFragment
import com.mirivia.app720.app.features.q.QrCodeReaderFragment
import com.mirivia.app720.app.features.r.SearchFragment
import com.mirivia.app720.app.features.sheet.SheetFragment
import com.mirivia.app720.app.features.sheets.SheetsFragment
import com.mirivia.app720.app.features.u.SurveyFragment
import com.mirivia.app720.app.features.wall.WallAdapter
import com.mirivia.app720.app.features.webview.WebViewFragment
import com.mirivia.app720.model.CategoryPair
import com.mirivia.app720.model.ItemList
import com.mirivia.app720.model.SheetList
import com.mirivia.app720.notification.NotificationLinkHandler
import com.mirivia.theswanhotelcollection.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The home wall, a message, search and the QR code. */
class HomeContentTest : AppTest() {

    /**
     * The fragment in the main container at this moment; tests compare its class after each tap to
     * see where navigation landed.
     */
    private fun AppActivity.current() = supportFragmentManager.findFragmentById(R.id.fragment_container)
    private fun AppActivity.wall() = findViewById<RecyclerView>(R.id.recyclerViewWall)
    /**
     * orEmpty gives an empty list while the adapter has no items yet, so indexOfFirst returns -1
     * and the caller fails on its own assertion rather than with a null error.
     */
    private fun AppActivity.wallItems() = (wall().adapter as WallAdapter).items.orEmpty()
    /**
     * Moves the main looper's clock forward by the given seconds and runs the delayed messages
     * that fall due, such as a smooth scroll or a timed step.
     */
    private fun later(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    private fun latestDialog() = ShadowDialog.getLatestDialog() as MaterialDialog

    /** The wall row of the first item matching [which], scrolled into view. */
    private fun AppActivity.wallRow(which: (Any) -> Boolean): View {
        val position = wallItems().indexOfFirst(which)
        assertTrue("no such row", position >= 0)
        // RecyclerView only binds view holders for rows that are laid out, so the row is scrolled
        // to and idle() lets layout run before the holder is looked up.
        wall().scrollToPosition(position); idle()
        // The !! fails the test if the row still has no holder after scrolling.
        return wall().findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Builds the intent a notification tap sends and launches a new AppActivity with it, returning
     * that activity so the caller can check its current screen.
     */
    private fun openLink(type: String, id: String) =
            launch(AppActivity::class.java, NotificationLinkHandler.createLinkIntent(RuntimeEnvironment.getApplication(), type, id))

    /**
     * setQuery with submit false only types the text. The five rounds of idle() with short real
     * sleeps give the filtering several chances to finish. The result is every text of the current
     * fragment's view in order, headings included.
     */
    private fun AppActivity.search(text: String): List<String> {
        findViewById<SearchView>(R.id.searchViewToolbarSearch).setQuery(text, false)
        repeat(5) { idle(); Thread.sleep(30) }
        return current()!!.requireView().texts()
    }

    @Test
    fun homeWallShowsItsRowsAndCountsUnreadMessages() {
        val app = startApp()
        // Marking sheet 104 as a favourite is what gives the wall an ItemList row; the empty
        // callback ignores the result of the toggle.
        app.dao.favoriteQueries.toggleFavorite(Favorite.sheetType, "104", true, null) { _, _ -> }
        waitUntil("the favourites row") { app.wallItems().any { it is ItemList } }

        val menu = app.wallRow { it is CategoryPair }
        // The first wall texts are the two button labels of the CategoryPair menu, followed by the
        // categories of the side that is selected, here the inside one.
        assertEquals(listOf("In town", "Outdoors", "Discover", "Events"), app.wall().texts().take(4))
        // buttonOutside swaps the listed categories in place, so the same leading texts now end
        // with the outdoor entries.
        menu.findViewById<Button>(R.id.buttonOutside).performClick(); idle()
        assertEquals(listOf("In town", "Outdoors", "Walks", "Nature", "Visitor guide (PDF)"), app.wall().texts().take(5))
        menu.findViewById<Button>(R.id.buttonInside).performClick(); idle()
        assertTrue("Discover" in app.wall().texts())

        val favourites = app.wallRow { it is ItemList }
        assertEquals("My favourites", favourites.findViewById<TextView>(R.id.textViewItemsTitle).text.toString())
        assertTrue("Town museum" in favourites.texts())
        // See all on the favourites row opens the full favourites screen; back returns to the wall
        // so the next rows can be reached.
        favourites.findViewById<View>(R.id.viewSeeAll).performClick(); idle()
        assertTrue(app.current() is FavoritesFragment)
        app.onBackPressed(); idle()

        val agenda = app.wallRow { it is SheetList }
        assertEquals("Events", agenda.findViewById<TextView>(R.id.textViewItemsTitle).text.toString())
        // The events row's See all does not open a new screen: it selects the second home tab
        // (index 1). Selecting tab 0 afterwards brings back the wall for the rest of the test.
        agenda.findViewById<View>(R.id.viewSeeAll).performClick(); idle()
        val tabs = app.findViewById<TabLayout>(R.id.tabLayoutWidgets)
        assertEquals(1, tabs.selectedTabPosition)
        tabs.getTabAt(0)!!.select(); idle()

        // A plain String item in the wall is a heading row that holds only its own text.
        assertTrue(app.wallRow { it == "News" }.texts() == listOf("News"))
        assertTrue("Welcome" in app.wallRow { it is Message && it.id == "1" }.texts())
        // A log row: the sheet it tells of, tagged as changed.
        assertTrue(app.wallRow { it is Message && it.id == "4" }.texts().containsAll(listOf("Lighthouse", "Updated")))

        // The focus carousel moves on by itself once it has been left alone for a while.
        val focus = app.findViewById<RecyclerView>(R.id.recyclerViewFocus)
        val focusLayout = focus.layoutManager as LinearLayoutManager
        assertEquals(0, focusLayout.findFirstCompletelyVisibleItemPosition())
        // The real sleep and the looper advance are used together, so that both wall-clock time
        // and looper time have passed before the check. Afterwards the carousel has moved one step
        // and its second item is the first fully visible.
        Thread.sleep(3200)
        later(5)
        assertEquals(1, focusLayout.findFirstCompletelyVisibleItemPosition())

        // The unread counter scrolls to the first unread message and marks them all read.
        app.wall().scrollToPosition(0); idle()
        val unread = app.findViewById<Button>(R.id.buttonNotificationMessage)
        // The label counts the unseen messages the visitor can see on the wall: four in the
        // fixture.
        assertEquals("4 new messages", unread.text.toString())
        // The target position is taken before the click, because once the click marks the messages
        // read no unseen Message is left to look for.
        val firstUnread = app.wallItems().indexOfFirst { it is Message && !it.seen }
        unread.performClick()
        later(2)
        // Two seconds of looper time let the scroll finish with the first unread message as the
        // first visible row.
        assertEquals(firstUnread, (app.wall().layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())
        waitUntil("the counter gone") { unread.visibility == View.GONE }
        // Message 3 stays unseen in the database. It is the members-only message that a visitor's
        // link does not open (see MainScreenTest), so the counter neither counts it nor marks it.
        realm { assertEquals(listOf("3"), it.where(Message::class.java).equalTo("seen", false).findAll().map { m -> m.id }) }
    }

    @Test
    fun aMessageShowsItsTitleDateBodyImageZoomAndAction() {
        // The app is started first so its content is loaded; openLink then launches a second
        // activity on top of it.
        startApp()
        val app = openLink("message", "1")
        assertTrue(app.current() is MessageFragment)
        val screen = app.current()!!.requireView()
        val texts = screen.texts()
        assertEquals("Welcome", texts[0])
        // The date is the long English form, weekday, month, day and four-digit year; the pattern
        // accepts any weekday name that ends in "day".
        assertTrue(texts[1].matches(Regex("\\w+day, \\w+ \\d+, \\d{4}")))
        // trim drops the whitespace around the body text rendered from the message's HTML.
        assertEquals("Welcome to the Harbour Town guide.", texts[2].trim())
        assertEquals("Read more", screen.findViewById<Button>(R.id.buttonMessageAction).text.toString())

        screen.findViewById<View>(R.id.simpleDraweeViewMessage).performClick(); idle()
        assertTrue(app.current() is MessageZoomFragment)
        // The zoom screen takes the message image's full address on the stub server.
        assertEquals("${server.root}/files/photo-1.png", (app.current() as MessageZoomFragment).messageImageUrl)
        app.onBackPressed(); idle()

        // After back, the message fragment's view is looked up again rather than reused from
        // before the zoom.
        app.current()!!.requireView().findViewById<View>(R.id.buttonMessageAction).performClick(); idle()
        assertTrue(app.current() is SheetFragment)
        assertTrue("Welcome to Harbour Town" in app.current()!!.requireView().texts())
    }

    @Test
    fun messageActionsOpenCategoryQuizImageAndVideo() {
        // Messages 6 and 7 are published before startApp, so the first load of content already
        // holds them. The image action is expected to load its file from server.root, as checked
        // below.
        server.publish("messages", """{"id": "6", "title": "Harbour at night", "body": "<p>A photo.</p>", "created": "now-1h", "action_type": "image", "image": "{base}/files/photo-2.png", "image_title": "Night", "action_title": "See"}""")
        server.publish("messages", """{"id": "7", "title": "Festival film", "body": "<p>A film.</p>", "created": "now-1h", "action_type": "video", "image": "https://video.example/festival", "action_title": "Watch"}""")
        startApp()
        // Each call opens the message by link in a new activity and taps its action button.
        fun action(id: String): AppActivity {
            val app = openLink("message", id)
            app.current()!!.requireView().findViewById<View>(R.id.buttonMessageAction).performClick(); idle()
            return app
        }
        // Message 2's action opens a category's sheet list, and message 5's action opens the
        // survey.
        assertTrue(action("2").current() is SheetsFragment)
        assertTrue(action("5").current() is SurveyFragment)
        val image = action("6")
        assertTrue(image.current() is WebViewFragment)
        // The image action opens a web view loaded with the image's address.
        assertEquals("${server.root}/files/photo-2.png", shadowOf(image.current()!!.requireView().findViewById<android.webkit.WebView>(R.id.myWebView)).lastLoadedUrl)
        val video = action("7")
        // The video action opens no screen of its own; it starts an ACTION_VIEW intent with the
        // video address for the system to handle.
        val started = shadowOf(video).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://video.example/festival", started.action to started.dataString)
    }

    @Test
    fun searchFindsCategoriesAndSheetsIgnoringAccentsAndCaseWithinTheGroups() {
        val app = startApp()
        // performIdentifierAction runs the toolbar's search item as a tap on it would.
        app.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_search, 0); idle()
        assertTrue(app.current() is SearchFragment)
        // Surrounding spaces and capitals make no difference. Results are grouped under the
        // "Categories" and "Content" headings, category matches first.
        val town = app.search("  TOWN ")
        assertEquals(listOf("Categories", "In town", "Content"), town.take(3))
        assertTrue(town.containsAll(listOf("Spring concert", "Lighthouse")))
        // The accented query still finds the museum, so accents are ignored when matching.
        assertEquals(listOf("Content", "Town museum"), app.search("Muśeum").take(2))
        // Members' lounge is for members only.
        assertEquals(listOf("No result"), app.search("lounge"))
        // An empty query shows "No result" rather than listing everything.
        assertEquals(listOf("No result"), app.search(""))
    }

    @Test
    fun searchRunsAgainWithTheTypedTextWhenTheCategoriesChange() {
        val app = startApp()
        app.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_search, 0); idle()
        assertEquals(listOf("Content", "Town museum"), app.search(" MUSÉUM").take(2))
        // A new group category whose title matches the typed text is published, then applied by an
        // update check. waitUntil is needed because the update lands asynchronously. The search
        // screen then runs the same text again on its own.
        server.publish("categories", """{"id": "3", "parent_id": "0", "title": "Museum pass", "type": "group"}""")
        app.updateLifecycle!!.performUpdateCheck()
        waitUntil("the new category among the results") { "Museum pass" in app.current()!!.requireView().texts() }
        // The new category heads the Categories group, ahead of the earlier content results.
        assertEquals(listOf("Categories", "Museum pass", "Content", "Town museum"), app.current()!!.requireView().texts().take(4))
    }

    @Test
    fun aQrCodeOpensItsSheetOrCategoryAndAnythingElseIsInvalid() {
        val app = startApp()
        // The camera permission is granted first so that the scanner screen opens instead of
        // asking for it.
        shadowOf(app.application).grantPermissions(android.Manifest.permission.CAMERA)
        app.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_qrcode, 0); idle()
        // A decoded ZXing Result is handed straight to the scanner fragment, with no camera
        // involved, then idle() lets the navigation run.
        fun scan(text: String) {
            (app.current() as QrCodeReaderFragment).handleResult(Result(text, null, null, BarcodeFormat.QR_CODE)); idle()
        }
        scan("sheet/101")
        assertTrue(app.current() is SheetFragment)
        assertTrue("Welcome to Harbour Town" in app.current()!!.requireView().texts())
        app.onBackPressed(); idle()
        scan("category/11")
        assertTrue(app.current() is SheetsFragment)
        app.onBackPressed(); idle()
        // A path with an extra part after the id is not accepted: an invalid-code dialog is shown
        // and the scanner stays the current screen.
        scan("sheet/101/2")
        assertEquals("QRCode invalide", latestDialog().titleView.text.toString())
        assertTrue(app.current() is QrCodeReaderFragment)
        // A protected sheet: a wrong code is refused, the right one opens it, and later it opens with no prompt
        fun answer(code: String) = latestDialog().run {
            assertEquals("Code required", titleView.text.toString())
            // Types the code into the "Code required" dialog and presses its positive button.
            inputEditText!!.setText(code); getActionButton(DialogAction.POSITIVE).performClick(); idle()
        }
        scan("sheet/144"); answer("reef")
        assertEquals("Wrong code", latestDialog().titleView.text.toString())
        latestDialog().dismiss()
        // The code with spaces around it and in capitals is accepted, so the check ignores
        // surrounding spaces and case.
        scan("sheet/144"); answer(" PEARL ")
        assertTrue("Hidden treasure" in app.current()!!.requireView().texts())
        app.onBackPressed(); idle()
        // The number of dialogs shown so far. After a third scan of sheet 144 the count is
        // unchanged, so the right code was remembered and no prompt appears.
        val prompts = ShadowDialog.getShownDialogs().size
        scan("sheet/144")
        assertTrue(app.current() is SheetFragment)
        assertEquals(prompts, ShadowDialog.getShownDialogs().size)
    }
}
