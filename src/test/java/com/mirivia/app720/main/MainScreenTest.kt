/*
 * Robolectric tests of the main activity's frame: the toolbar, the home tabs, the drawer,
 * notification and payment links, and the back key, with the app set up with English and French.
 * Tests start the app, drive views, menus or OnClickManager, then check the current fragment, the
 * toolbar title, dialogs, or the intents the shadow activity recorded as started. Backend changes
 * are published through server.publish or publishApp and applied with
 * updateLifecycle.performUpdateCheck. waitUntil then polls, because the update lands
 * asynchronously. The drawer slides by animation, so settleDrawer steps the looper frame by frame
 * around each open and tap.
 */
package com.mirivia.app720.main

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import app.content.model.BusinessProfile
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.mirivia.app720.AppTest
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.OnClickManager
import com.mirivia.app720.app.features.address.CartFragment
import com.mirivia.app720.app.features.games.results.GameResultsFragment
import com.mirivia.app720.app.features.home.HomeFragment
import com.mirivia.app720.app.features.home.TabPagerAdapter.TabKind
import com.mirivia.app720.app.features.messages.MessageFragment
import com.mirivia.app720.app.features.q.QrCodeReaderFragment
import com.mirivia.app720.app.features.r.SearchFragment
import com.mirivia.app720.app.features.sheet.SheetFragment
import com.mirivia.app720.app.features.sheets.SheetsFragment
import com.mirivia.app720.app.features.u.SurveyFragment
import com.mirivia.app720.app.features.user.UserFragment
import com.mirivia.app720.app.features.webview.WebViewFragment
import com.mirivia.app720.notification.NotificationLinkHandler
import com.mirivia.theswanhotelcollection.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The main screen, its drawer, the toolbar actions, links and back. */
class MainScreenTest : AppTest() {
    /**
     * Both languages are offered, which is why the language dialog below lists two entries and can
     * switch to French.
     */
    override val languages: List<String>? = listOf("en", "fr")

    /**
     * The home fragment is found by its tag, so it is reached whatever fragment the container
     * shows at the time.
     */
    private fun AppActivity.home() = supportFragmentManager.findFragmentByTag(HomeFragment.tag) as HomeFragment
    private fun AppActivity.tabs() = findViewById<TabLayout>(R.id.tabLayoutWidgets)
    private fun AppActivity.current() = supportFragmentManager.findFragmentById(R.id.fragment_container)
    private fun latestDialog() = ShadowDialog.getLatestDialog() as MaterialDialog
    private fun AppActivity.title() = findViewById<TextView>(R.id.textViewToolbarTitle).text.toString()

    /** Runs the drawer's slide to its end, as the frames drawn on a device would. */
    private fun AppActivity.settleDrawer() {
        val drawer = findViewById<DrawerLayout>(R.id.drawerLayout)
        // Forty steps of 20 ms give 800 ms of looper time. computeScroll on each step moves the
        // drawer's scroller, which here stands in for the drawn frames, so the slide reaches its
        // end.
        repeat(40) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); drawer.computeScroll() }
        idle()
    }

    /** Opens the drawer and taps one of its items. */
    private fun AppActivity.drawer(id: Int) {
        findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(GravityCompat.START)
        // The drawer must be fully open before its menu item is run; after the tap it closes, and
        // is settled again so the next step sees it shut.
        settleDrawer()
        findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(id, 0)
        idle()
        settleDrawer()
    }

    /** Opens the screen of a notification's link, as a tap on the notification does. */
    private fun openLink(type: String, id: String?) =
            launch(AppActivity::class.java, NotificationLinkHandler.createLinkIntent(org.robolectric.RuntimeEnvironment.getApplication(), type, id))

    @Test
    fun mainScreenShowsTheProfileTabsCartBadgeAdsAndReselectScrollsToTop() {
        val app = startApp()
        assertEquals("Harbour Town", app.title())
        // The toolbar colour comes from the business profile served by the stub backend.
        assertEquals(Color.parseColor("#1565C0"), (app.findViewById<Toolbar>(R.id.toolbar).background as ColorDrawable).color)
        // The tab list follows the profile: home, agenda, and cart while the shop is online.
        assertEquals(listOf(TabKind.HOME, TabKind.AGENDA, TabKind.CART), app.home().widgetsAdapter.tabs)
        assertEquals(3, app.tabs().tabCount)

        val ads = app.findViewById<View>(R.id.viewPagerAds)
        // The banner ads load asynchronously and show only on the home tab: hidden on the agenda
        // tab, back on the home tab.
        waitUntil("the banner ads") { ads.visibility == View.VISIBLE }
        app.tabs().getTabAt(1)!!.select(); idle()
        assertEquals(View.GONE, ads.visibility)
        app.tabs().getTabAt(0)!!.select(); idle()
        assertEquals(View.VISIBLE, ads.visibility)

        // Two units of item 120 are added directly to the repository; the cart tab's badge shows
        // the quantity, 2.
        app.dao.cartItemRepository.addToCart("120", 2, emptyList(), null, null)
        val badge = app.tabs().getTabAt(2)!!.customView!!.findViewById<TextView>(R.id.notif_count)
        waitUntil("the cart badge") { badge.visibility == View.VISIBLE && badge.text.toString() == "2" }

        val wall = app.findViewById<RecyclerView>(R.id.recyclerViewWall)
        // The wall is scrolled to its last row so that reselecting the tab it already shows has
        // something to undo.
        wall.scrollToPosition(wall.adapter!!.itemCount - 1); idle()
        val layout = wall.layoutManager as LinearLayoutManager
        assertTrue(layout.findFirstVisibleItemPosition() > 0)
        app.tabs().getTabAt(0)!!.select()
        // Selecting the selected tab again scrolls the wall to the top. Each poll moves the looper
        // clock by 100 ms so that the smooth scroll can progress.
        waitUntil("the wall back at its top") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); layout.findFirstVisibleItemPosition() == 0 }
    }

    @Test
    fun tabsFollowTheProfileAndBadgesCountOnlyItemsTheGroupsAllow() {
        val app = startApp()
        app.dao.cartItemRepository.addToCart("120", 2, emptyList(), null, null)
        // Members only: a visitor's badge leaves it out.
        app.dao.cartItemRepository.addToCart("140", 5, emptyList(), null, null)
        val badge = app.tabs().getTabAt(2)!!.customView!!.findViewById<TextView>(R.id.notif_count)
        waitUntil("the cart badge") { badge.text.toString() == "2" }
        // Category 13 shows the cart action in the toolbar, whose badge keeps the same filtered
        // count.
        OnClickManager.openCategoryById(app, "13"); idle()
        assertTrue(app.current() is SheetsFragment)
        val toolbarBadge = app.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_cart).actionView!!.findViewById<TextView>(R.id.notif_count)
        assertEquals("2", toolbarBadge.text.toString())
        app.onBackPressed(); idle()

        // The shop closes and the header turns white on the backend: the next update check takes the cart tab
        // away and draws the toolbar white with a dark title.
        server.publishApp("""{"online": 0, "header_style": "negative"}""")
        app.updateLifecycle!!.performUpdateCheck()
        waitUntil("the tabs without the cart") { app.home().widgetsAdapter.tabs == listOf(TabKind.HOME, TabKind.AGENDA) }
        assertEquals(2, app.tabs().tabCount)
        assertEquals(Color.WHITE, (app.findViewById<Toolbar>(R.id.toolbar).background as ColorDrawable).color)
        assertEquals(Color.BLACK, app.findViewById<TextView>(R.id.textViewToolbarTitle).currentTextColor)
    }

    @Test
    fun drawerItemsOpenTheirScreens() {
        val app = startApp()
        app.drawer(R.id.menu_user)
        assertTrue(app.current() is UserFragment)
        app.onBackPressed(); idle()

        // Share app starts a chooser that wraps a text intent holding the app's share link.
        app.drawer(R.id.share_app)
        val share = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        assertTrue(share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.contains("http://share.example/app"))

        // A mail app is registered for mailto so that the bug report finds a handler and starts
        // its SENDTO intent.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "mail.app"; name = "mail.app.Compose" } })
        app.drawer(R.id.report_bug)
        val mail = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        // The report goes to the support address with "Report a bug" as subject.
        assertEquals(listOf("support@vendor.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        assertEquals("Report a bug", mail.getStringExtra(Intent.EXTRA_SUBJECT))

        app.drawer(R.id.mentions_legals)
        assertTrue(app.current() is WebViewFragment)
        val page = app.current()!!.requireView().findViewById<android.webkit.WebView>(R.id.myWebView)
        // The legal page opens inside the app's web view rather than in another app.
        assertEquals("http://www.legal-info.example/informations-legales/", shadowOf(page).lastLoadedUrl)
        app.onBackPressed(); idle()

        app.drawer(R.id.info_app)
        assertTrue(app.current() is SheetFragment)
        assertTrue("About Harbour Town" in app.current()!!.requireView().texts())
        app.onBackPressed(); idle()

        app.drawer(R.id.menu_survey)
        assertTrue(app.current() is SurveyFragment)
        assertTrue("How was your visit?" in app.shownTexts())
        app.onBackPressed(); idle()

        // The game results item stays hidden until some sheet has a score. Setting a score of 3 on
        // sheet 133 makes it appear without any tap.
        val gameResults = app.findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.menu_game_results)
        assertFalse(gameResults.isVisible)
        app.dao.sheetRepository.setSheetScore("133", 3)
        waitUntil("the game results item") { gameResults.isVisible }
        app.drawer(R.id.menu_game_results)
        assertTrue(app.current() is GameResultsFragment)
        assertTrue("Sea memory" in app.shownTexts())
        app.onBackPressed(); idle()

        app.drawer(R.id.menu_lang)
        val languages = latestDialog()
        // The dialog lists each configured language by its own name.
        assertEquals(listOf("English", "Français"), languages.items!!.map { it.toString() })
        languages.selectedIndex = 1
        languages.getActionButton(DialogAction.POSITIVE).performClick()
        // Choosing French and confirming restarts the app: the old activity finishes and a new
        // AppActivity is started. The second argument gives this wait more time.
        waitUntil("the app to open again", 30) {
            // Skips what else the screen started meanwhile (the location permission request).
            while (shadowOf(app).peekNextStartedActivity()?.let { it.component?.className != AppActivity::class.java.name } == true) shadowOf(app).nextStartedActivity
            shadowOf(app).peekNextStartedActivity() != null
        }
        assertTrue(app.isFinishing)
        val french = follow(app, AppActivity::class.java)
        // The restarted activity shows the category names in French.
        waitUntil("the content in French") { "En ville" in french.shownTexts() }
    }

    @Test
    fun toolbarActionsOpenSearchScannerCallShareAndCart() {
        val app = startApp()
        val menu = app.findViewById<Toolbar>(R.id.toolbar).menu
        // On the home screen search, QR code and call are shown and cart is hidden; the cart
        // action appears on a category screen further down.
        assertEquals(listOf(true, true, true, false), listOf(R.id.action_search, R.id.action_qrcode, R.id.action_call, R.id.action_cart).map { menu.findItem(it).isVisible })

        shadowOf(app).clickMenuItem(R.id.action_search); idle()
        assertTrue(app.current() is SearchFragment)
        assertEquals(View.VISIBLE, app.findViewById<View>(R.id.searchViewToolbarSearch).visibility)
        app.onBackPressed(); idle()

        shadowOf(app.application).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(app).clickMenuItem(R.id.action_qrcode); idle()
        assertTrue(app.current() is QrCodeReaderFragment)
        assertEquals("QR code", app.title())
        app.onBackPressed(); idle()

        shadowOf(app).clickMenuItem(R.id.action_call); idle()
        val call = latestDialog()
        // The call dialog's title is the profile's phone number.
        assertEquals("+32 10 11 22 33", call.titleView.text.toString())
        call.getActionButton(DialogAction.POSITIVE).performClick(); idle()
        val dial = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // The dial intent carries the number as a tel: URI. It is decoded before comparing,
        // because the spaces in the number may be percent-encoded.
        assertEquals("tel:+32 10 11 22 33", Uri.decode(dial.dataString))

        // On the photos of a sheet, share sends the photo shown.
        OnClickManager.openSheetSchedule(app, "101", 0); idle()
        shadowOf(app).clickMenuItem(R.id.action_share)
        // Other starts (a permission request) may come first: the chooser is looked for among them.
        var chooser: Intent? = null
        // Each poll takes one started intent, so a chooser found on one poll is kept in the
        // variable rather than lost on the next one.
        waitUntil("the photo to share") { chooser = shadowOf(app).nextStartedActivity?.takeIf { it.action == Intent.ACTION_CHOOSER } ?: chooser; chooser != null }
        val photo = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The photo is sent as ACTION_SEND_MULTIPLE with an image type, wrapped in the chooser.
        assertEquals(Intent.ACTION_SEND_MULTIPLE to "image/*", photo.action to photo.type)
        app.onBackPressed(); idle()

        OnClickManager.openCategoryById(app, "13"); idle()
        assertTrue(menu.findItem(R.id.action_cart).isVisible)
        shadowOf(app).clickMenuItem(R.id.action_cart); idle()
        assertTrue(app.current() is CartFragment)
    }

    @Test
    fun linksOpenTheirScreensAndAPaymentReturnShowsItsDialog() {
        startApp()
        // Each link type opens its own screen: a sheet, a category's sheet list, a message with
        // its title in the toolbar, and the survey, which takes no id.
        assertTrue(openLink("sheet", "101").current() is SheetFragment)
        assertTrue(openLink("category", "11").current() is SheetsFragment)
        val message = openLink("message", "1")
        assertTrue(message.current() is MessageFragment)
        assertEquals("Welcome", message.title())
        assertTrue(openLink("survey", null).current() is SurveyFragment)

        // A payment return comes back as a deep link on the app's own scheme, carrying the status
        // and order id as query parameters.
        val paid = Intent(Intent.ACTION_VIEW, Uri.parse("com.mirivia.theswanhotelcollection://payment?status=paid&order_id=1"))
        // The manifest routes that scheme to AppActivity.
        assertEquals(AppActivity::class.java.name, message.packageManager.resolveActivity(paid, 0)!!.activityInfo.name)
        launch(AppActivity::class.java, paid)
        // A paid status shows a thank-you dialog, and a cancelled status shows "Error" as the
        // dialog's content.
        assertEquals("Thank you", latestDialog().titleView.text.toString())
        launch(AppActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("com.mirivia.theswanhotelcollection://payment?status=cancelled&order_id=1")))
        assertEquals("Error", latestDialog().contentView!!.text.toString())
    }

    @Test
    fun linksWaitForTheUpdateThatBringsTheirContentAndOpenOnlyOnce() {
        startApp()
        // A message for members only opens nothing for a visitor.
        assertTrue(openLink("message", "3").current() is HomeFragment)

        // A sheet the app has not downloaded yet opens once the update check, run as the screen opens, brings it.
        server.publish("sheets", """{"id": "160", "title": "Harbour regatta", "body": "<p>Boats from all over the coast.</p>", "categories": [{"id": "11"}]}""")
        // Sheet 160 reaches the app only through the update check run as this activity opens. The
        // link waits for it and opens the sheet once the sheet exists.
        val waiting = openLink("sheet", "160")
        waitUntil("the sheet of the link") { waiting.current() is SheetFragment }
        assertTrue("Harbour regatta" in waiting.current()!!.requireView().texts())

        // A survey link that opened is not opened a second time by the next update.
        server.publishApp("""{"name": "Harbour Town Guide"}""")
        // The profile change gives the update a visible effect, so the test can tell when the
        // update has been stored.
        val survey = openLink("survey", null)
        waitUntil("the update") { realm { it.where(BusinessProfile::class.java).findFirst()!!.appName } == "Harbour Town Guide" }
        repeat(5) { idle(); Thread.sleep(20) }
        // After the update and a few idle rounds only one SurveyFragment exists, so the update did
        // not open the link a second time.
        assertEquals(1, survey.supportFragmentManager.fragments.count { it is SurveyFragment })
    }

    @Test
    fun backClosesTheDrawerGoesToTheFirstTabAsksBeforeQuittingAndLetsScreensDecide() {
        val app = startApp()
        val drawer = app.findViewById<DrawerLayout>(R.id.drawerLayout)
        drawer.openDrawer(GravityCompat.START); app.settleDrawer()
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        // The first back closes an open drawer and does nothing else.
        app.onBackPressed(); app.settleDrawer()
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))

        app.tabs().getTabAt(2)!!.select(); idle()
        // Back from another tab returns to the first tab instead of leaving.
        app.onBackPressed(); idle()
        assertEquals(0, app.tabs().selectedTabPosition)

        // Back on the first tab asks before quitting; the negative answer keeps the activity
        // running.
        app.onBackPressed(); idle()
        val quit = latestDialog()
        assertEquals("Leave the application?", quit.titleView.text.toString())
        quit.getActionButton(DialogAction.NEGATIVE).performClick(); idle()
        assertFalse(app.isFinishing)

        // The survey decides: back goes to its previous question first, then closes it.
        app.drawer(R.id.menu_survey)
        val survey = app.current()!!.requireView()
        // A satisfaction choice followed by Continue in the survey's child fragment moves it to
        // its second question.
        survey.findViewById<ImageView>(R.id.imageViewSatisfied).performClick(); idle()
        app.current()!!.childFragmentManager.fragments.last().requireView().findViewById<Button>(R.id.buttonContinue).performClick(); idle()
        assertTrue("Survey (2/3)" in app.shownTexts())
        // Leaving the app and coming back keeps the question reached.
        app.leaveAndComeBack()
        assertTrue("Survey (2/3)" in app.shownTexts())
        // While the survey has a previous question, back steps to it; only on the first question
        // does back close the survey and return home.
        app.onBackPressed(); idle()
        assertTrue(app.current() is SurveyFragment)
        assertTrue("Survey (1/3)" in app.shownTexts())
        app.onBackPressed(); idle()
        assertTrue(app.current() is HomeFragment)

        app.onBackPressed(); idle()
        // This time the quit dialog's positive button is pressed, and the activity finishes.
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick(); idle()
        assertTrue(app.isFinishing)
    }
}
