/*
 * Runs the list and map screens end to end under Robolectric. Each test starts the app with
 * startApp, taps shown texts to move between screens, then waits for the expected fragment and
 * checks its rows, ads, dialogs, map markers or stored Realm records. Content a test adds is
 * published on the test server before startApp, so the app's first load already holds it. The
 * ListsTest helpers drive the main looper: tap idles 100 ms, pass lets delayed posts such as the
 * popup ad run, and rows forces a full layout so every row can be read. The activity field must be
 * set by startApp before any helper reads top.
 */
package com.mirivia.app720.lists

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.SectionIndexer
import `in`.myinnos.alphabetsindexfastscrollrecycler.IndexFastScrollRecyclerView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.content.model.Category
import app.content.model.CartItem
import app.content.model.ContentItem
import app.content.model.Favorite
import com.mirivia.app720.app.features.sheet.SheetFragment
import com.mirivia.app720.app.features.agenda.AgendaFragment
import com.mirivia.app720.app.features.favorites.FavoritesFragment
import androidx.recyclerview.widget.ItemTouchHelper
import com.mirivia.app720.app.features.sheet.map.SheetMapFragment
import com.mirivia.app720.app.features.gpx.GpxMapFragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.mirivia.app720.app.features.categories.CategoriesFragment
import com.mirivia.app720.app.features.sheets.SheetsFragment
import com.mirivia.theswanhotelcollection.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.mirivia.app720.app.features.sheets.CategoryMapFragment
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog

/** The jobs of the lists and maps, each run from the app's start as a user runs it. */
@Config(qualifiers = "w411dp-h2000dp")
class ListsJobsTest : ListsTest() {

    @Test
    fun categoryGridShowsSubCategoriesAdsAndFavouriteButton() {
        // A sub-category without image, drawn in the profile's style ("filled")
        server.publish("categories", """{"id": "35", "parent_id": "30", "title": "Cliff path", "type": "sheets", "sort": 2, "color": 1}""")
        activity = startApp()
        tap("Outdoors"); tap("Walks")
        val grid = waitFor(CategoriesFragment::class.java, "Cliff path")
        var view = grid.requireView()
        // rows() gives each row's texts, and single() asserts that each grid cell shows exactly
        // one text. The new sub-category comes second.
        assertEquals(listOf("Coast tour", "Cliff path"), view.findViewById<RecyclerView>(R.id.recyclerView).rows().map { it.single() })
        val tile = view.find("Cliff path")!!
        assertEquals(Color.WHITE, tile.currentTextColor)
        // The fill is read from the tile's parent view, because the TextView itself carries only
        // the text color.
        assertEquals(Color.parseColor("#2E7D32"), ((tile.parent as View).background as GradientDrawable).color!!.defaultColor)
        // The banner of category 30
        val banners = view.findViewById<ViewPager>(R.id.viewPagerAds)
        // The banner arrives asynchronously, so the pager is polled until it is visible and its
        // adapter holds exactly one page.
        waitUntil("the banner") { banners.visibility == View.VISIBLE && banners.adapter?.count == 1 }
        // The popup ad shows 2 s later, once in the session
        pass(2500)
        // 2500 ms of app time is past the 2 s delay, so exactly one ad dialog has shown by now.
        assertEquals(1, adDialogs().size)
        adDialogs().single().dismiss()
        // Back on the grid later in the session: no popup again
        activity.onBackPressed(); idle()
        tap("Walks")
        waitFor(CategoriesFragment::class.java, "Coast tour")
        pass(2500)
        // Still one: adDialogs counts every ad dialog shown so far, the dismissed one included, so
        // a second popup would make it 2.
        assertEquals(1, adDialogs().size)
        // view is read again from top, because the earlier reference belonged to the grid shown
        // before going back.
        view = top.requireView()
        // The favourite button keeps the category
        val fab = view.findViewById<FloatingActionButton>(R.id.floatingActionButtonFavorite)
        assertEquals(View.VISIBLE, fab.visibility)
        fab.performClick(); idle()
        // The favourite is written in the background, so the test polls until the Favorite table
        // holds exactly one row with typeId "30", the grid's category.
        waitUntil("the favourite") { realm { it.where(Favorite::class.java).equalTo("typeId", "30").count() } == 1L }
    }

    @Test
    fun protectedCategoryKeepsTheRightCodeAndLetsItBeChanged() {
        activity = startApp()
        // Local helper. It types the code into the dialog's input, presses the positive button and
        // idles so the app checks the code.
        fun answer(dialog: MaterialDialog, code: String) {
            dialog.inputEditText!!.setText(code)
            dialog.getActionButton(DialogAction.POSITIVE).performClick(); idle()
        }
        tap("Private corner")
        // A wrong code brings an error dialog and leaves the category unmarked.
        answer(dialog("Enter the code to open this category.") as MaterialDialog, "reef")
        dialog("The code you entered is not correct.").dismiss()
        assertEquals(false, realm { it.where(Category::class.java).equalTo("id", "18").findFirst()!!.isMarked })

        tap("Private corner")
        // last() picks the newest matching prompt, which is the one this second tap opened.
        answer(dialogs("Enter the code to open this category.").last() as MaterialDialog, "Harbour")
        // The right code marks category 18. The app then asks whether to continue with the saved
        // code, and the positive button continues.
        assertEquals(true, realm { it.where(Category::class.java).equalTo("id", "18").findFirst()!!.isMarked })
        (dialog("A code is already saved for this category. Continue with it or change it?") as MaterialDialog)
            .getActionButton(DialogAction.POSITIVE).performClick(); idle()
        waitFor(CategoriesFragment::class.java, "Secret spots")

        // Later: the kept code is offered again and can be changed
        activity.onBackPressed(); idle()
        tap("Private corner")
        // On a later visit the saved-code question shows first. Its negative button chooses to
        // change the code and brings the code entry back.
        val same = dialogs("A code is already saved for this category. Continue with it or change it?").last() as MaterialDialog
        same.getActionButton(DialogAction.NEGATIVE).performClick(); idle()
        answer(dialogs("Enter the code to open this category.").last() as MaterialDialog, "pearl")
        waitFor(CategoriesFragment::class.java, "Secret spots")
        // The new code replaces the stored codeSheets value of category 18.
        assertEquals("pearl", realm { it.where(Category::class.java).equalTo("id", "18").findFirst()!!.codeSheets })
    }

    @Test
    fun sheetListSortsFiltersShowsAdsAndComesBackToTheTappedSheet() {
        // 22 more sheets in Discover, so that its alphabetical list gets the letter index (over 30 rows)
        val extra = ('B'..'W').map { "${it}ay" }
        // The ids run from 170 up by index, and each sheet is in category 10, the Discover list.
        extra.forEachIndexed { i, title -> server.publish("sheets", """{"id": "${170 + i}", "title": "$title", "categories": [{"id": "10"}]}""") }
        // The app asks for what changed since a second before its first fetch: published in that same second, the
        // sheets would come again with the start's update check and redraw the list (and its filter) at any time.
        Thread.sleep(1000)
        activity = startApp()
        tap("Discover")
        val list = waitFor(SheetsFragment::class.java, "Audio tour")
        val rows = list.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // firstOrNull takes each row's first text, or null for the ad row, which shows no text.
        val titles = rows.rows().map { it.firstOrNull() }
        // Alphabetical, with the inline ad (no text) at its position 2
        val sheets = listOf("Audio tour", "Contact us", "Hidden treasure", "Legal notice", "Old harbour", "Tide tables",
                "Town museum", "Visitor guide", "Welcome to Harbour Town") + extra
        // The expected list is the 31 titles sorted case-insensitively, with null inserted at
        // index 2 for the ad: "Audio tour", "Bay", null, "Cay", "Contact us", and so on.
        assertEquals(sheets.sortedBy { it.lowercase() }.toMutableList<String?>().apply { add(2, null) }, titles)
        // Sections are the initials present. A comes from "Audio tour", and the extra sheets cover
        // every letter from B to W, so none is skipped.
        assertEquals(listOf("A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W"),
                (rows.adapter as SectionIndexer).sections!!.toList())
        // The index bar's state is read by reflection from the library's private field
        // indexBarVisible.
        assertTrue(IndexFastScrollRecyclerView::class.java.getDeclaredField("indexBarVisible").apply { isAccessible = true }.getBoolean(rows))
        // The carousel of the category's ads
        val carousel = list.requireView().findViewById<ViewPager>(R.id.viewPagerAds)
        assertEquals(View.VISIBLE, carousel.visibility)
        assertEquals(1, carousel.adapter!!.count)
        // A tag keeps the sheets that carry it; a second tap clears it
        tap("Family")
        // Only "Welcome to Harbour Town" carries the Family tag. Its row lists its title and tags,
        // and a row with no text follows it.
        assertEquals(listOf(listOf("Welcome to Harbour Town", "Heritage", "Family", "Free"), listOf()), rows.rows())
        tap("Family")
        // The second tap restores the full list in its first order, ad row included.
        assertEquals(titles, rows.rows().map { it.firstOrNull() })
        // Back from a sheet the user scrolled to, the list shows that sheet
        rows.scrollToPosition(titles.indexOf("Welcome to Harbour Town")); pass(100)
        tap("Welcome to Harbour Town", rows)
        waitFor(SheetFragment::class.java, "Welcome to Harbour Town")
        activity.onBackPressed(); idle()
        // The list shown again must have the tapped sheet on screen, so waitFor finds its title.
        waitFor(SheetsFragment::class.java, "Welcome to Harbour Town")
    }

    @Test
    fun agendaListTogglesPastAndUpcomingAndTourButtonStartsTheTour() {
        activity = startApp()
        tap("Agenda")
        val agenda = waitFor(SheetsFragment::class.java, "Upcoming")
        val rows = agenda.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // One row per coming occurrence, by date
        assertEquals(marketToday + listOf("Harbour festival", "Harbour festival", "Weekly market", "Weekly market"), rows.rows().map { it[1] })
        tap("Past")
        assertEquals(listOf("Spring concert"), rows.rows().map { it[1] })
        tap("Upcoming")
        // Upcoming again gives back the four occurrence rows, plus today's market when it is still
        // to come.
        assertEquals(marketToday.size + 4, rows.rows().size)
        activity.onBackPressed(); idle()
        // A tour lists its stops and its button opens the tour's sheet
        tap("Outdoors"); tap("Walks")
        waitFor(CategoriesFragment::class.java, "Coast tour")
        tap("Coast tour")
        // A tour category's list carries a "Start the tour" button above its stops.
        val tour = waitFor(SheetsFragment::class.java, "Start the tour")
        // The stops come in the tour's order, not alphabetically: "Old harbour" comes before
        // "Lighthouse".
        assertEquals(listOf("Old harbour", "Lighthouse"), tour.requireView().findViewById<RecyclerView>(R.id.recyclerView).rows().map { it[0] })
        tap("Start the tour")
        waitFor(SheetFragment::class.java, "Lighthouse")
    }

    @Test
    fun shopListPlusAddsTheProductToTheCartAndThePopupAdShowsOnce() {
        activity = startApp()
        tap("Shop")
        val shop = waitFor(SheetsFragment::class.java, "Sea salt caramels")
        // 2500 ms of app time passes the popup's delay, so exactly one ad dialog shows.
        pass(2500)
        assertEquals(1, adDialogs().size)
        adDialogs().single().dismiss()
        val rows = shop.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // Called only for its side effect: it lays out every row, so the child views exist before
        // they are searched.
        rows.rows()
        // Picks the laid-out row that shows the product's title, then clicks that row's plus icon.
        val row = (0 until rows.childCount).map { rows.getChildAt(it) }.first { it.find("Sea salt caramels") != null }
        row.findViewById<View>(R.id.imageViewSheetListingCartPlus).performClick(); idle()
        // The cart item is stored asynchronously, so the test polls until there is one CartItem
        // for sheet "120".
        waitUntil("the cart item") { realm { it.where(CartItem::class.java).equalTo("sheetId", "120").count() } == 1L }
        dialog("1 item added").dismiss()
        activity.onBackPressed(); idle()
        tap("Shop")
        waitFor(SheetsFragment::class.java, "Sea salt caramels")
        pass(2500)
        // Still one after coming back, because adDialogs counts the dismissed popup as well: the
        // ad showed only once in the session.
        assertEquals(1, adDialogs().size)
    }

    /** The user at the bird reserve, as the location services tell it. */
    fun locateUser(latitude: Double, longitude: Double) {
        val manager = activity.getSystemService(LocationManager::class.java)
        // Enables GPS on the shadow location manager, then pushes a fix with the current time and
        // 5 m accuracy. idle() then lets the app react to it.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude; this.longitude = longitude; time = System.currentTimeMillis(); accuracy = 5f
        })
        idle()
    }

    @Test
    fun nearbyListSortsByDistanceAndItsMapButtonOpensTheMap() {
        // The location permissions are granted before start, so the app can read the simulated
        // fix.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Category 34 sorts by distance and has a map. It is published with three sheets before
        // startApp.
        server.publish("categories", """{"id": "34", "parent_id": "2", "title": "Nearby", "type": "sheets", "sort": 4, "sort_type": "distance", "map_type": "standard"}""")
        server.publish("sheets", """{"id": "160", "title": "Far pier", "categories": [{"id": "34"}], "addresses": [{"title": "Pier", "latitude": 50.95, "longitude": 4.45}]}""")
        // Seen from the user at 50.8601, 4.3301, the cove is about 0.0004° away, the dune about
        // 0.02° and the pier about 0.1° north and 0.12° east, so the expected order is cove, dune,
        // pier.
        server.publish("sheets", """{"id": "161", "title": "Close cove", "categories": [{"id": "34"}], "addresses": [{"title": "Cove", "latitude": 50.8605, "longitude": 4.3305}]}""")
        server.publish("sheets", """{"id": "162", "title": "Middle dune", "categories": [{"id": "34"}], "addresses": [{"title": "Dune", "latitude": 50.88, "longitude": 4.36}]}""")
        activity = startApp()
        // The user is placed after start but before the list opens, so the sort already knows the
        // position.
        locateUser(50.8601, 4.3301)
        tap("Outdoors"); tap("Nearby")
        val list = waitFor(SheetsFragment::class.java, "Far pier")
        assertEquals(listOf("Close cove", "Middle dune", "Far pier"),
                list.requireView().findViewById<RecyclerView>(R.id.recyclerView).rows().map { it[0] })
        tap("Show on map")
        val map = waitFor(CategoryMapFragment::class.java)
        // The map shows one marker per sheet. The titles are sorted so the check does not depend
        // on marker order.
        assertEquals(listOf("Close cove", "Far pier", "Middle dune"), map.markers.map { it.title }.sorted())
    }

    @Test
    fun mapsShowMarkersTheUserTheTrackAndFitTheCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        activity = startApp()
        val user = LatLng(50.8601, 4.3301)
        locateUser(user.latitude, user.longitude)
        // The category's track comes with the downloads resumed at start
        waitUntil("the GPX track to be fetched") { realm { r -> r.where(app.content.model.Download::class.java).equalTo("type", app.content.model.Download.ImageRequestKind.categoryGpx()).equalTo("downloaded", false).count() == 0L } }
        // The category's map: its sheets' places (not the one at the app's own position), the user, the GPX track
        tap("Places on the map")
        val categoryMap = waitFor(CategoryMapFragment::class.java)
        // pass gives the map time for its asynchronous setup and camera fit.
        pass(300)
        val view = categoryMap.requireView() as MapView
        val map = view.map()
        // single() asserts that exactly one marker is on the category map.
        val lighthouse = categoryMap.markers.single()
        assertEquals("Lighthouse", lighthouse.title)
        assertTrue(map.isMyLocationEnabled)
        // The track is the only line on the map, and it must hold the GPX's 4 points.
        val track = map.lines().single().points
        assertEquals(4, track.size)
        // The camera must fit the track, the marker and the user together: every point must map
        // inside the view's bounds.
        assertTrue((track + lighthouse.position + user).all { view.shows(it) })
        // A tap on the marker shows its address; a tap on that opens the sheet
        view.tapMarker(lighthouse)
        // The tap sets the snippet to the address lines and opens the info window.
        assertEquals("Pier Road\n1000, Harbour Town", lighthouse.snippet)
        assertTrue(lighthouse.isInfoWindowShown)
        // Touches 60 dp above the marker's point, where the info window is drawn. This opens the
        // sheet.
        view.screenPoint(lighthouse.position).let { view.touch(it[0], it[1] - 60 * view.resources.displayMetrics.density) }
        waitFor(SheetFragment::class.java, "Lighthouse")
        // The sheet's address on a map, the camera on it
        tap("Pier Road\n1000, Harbour Town\nBelgium")
        val sheetMap = waitFor(SheetMapFragment::class.java)
        pass(300)
        assertEquals(listOf("Lighthouse"), sheetMap.markers.map { it.title })
        // The sheet map centers its camera on the same position as the category map's marker.
        assertEquals(lighthouse.position, (sheetMap.requireView() as MapView).map().cameraPosition.target)
        activity.onBackPressed(); idle()
        // The sheet's GPX track, the camera fitted to it
        tap("Coast walk track", activity.window.decorView)
        val gpx = waitFor(GpxMapFragment::class.java)
        pass(300)
        val gpxView = gpx.requireView() as MapView
        // The sheet's track has the same points as the category's track.
        assertEquals(track, gpxView.map().lines().single().points)
        assertTrue(track.all { gpxView.shows(it) })
        // A zoom above 14 shows that the camera closed in on the track.
        assertTrue(gpxView.map().cameraPosition.zoom > 14f)
    }

    @Test
    fun favouritesListKeepsTheUsersOrderLetsItBeDraggedAndRemoves() {
        activity = startApp()
        // Local helper. It clicks the favourite button of the screen on top and idles.
        fun fab() = top.requireView().findViewById<View>(R.id.floatingActionButtonFavorite).performClick().also { idle() }
        // A category, an occurrence of an event and another category become favourites
        tap("Discover"); waitFor(SheetsFragment::class.java, "Audio tour"); fab()
        activity.onBackPressed(); idle()
        tap("Agenda")
        tap("Harbour festival", waitFor(SheetsFragment::class.java, "Harbour festival").requireView().findViewById(R.id.recyclerView))
        // The sheet's menu button is clicked first, and pass(100) lets the menu open before the
        // favourite button is clicked.
        waitFor(SheetFragment::class.java, "10:00 - 22:00").requireView().findViewById<View>(R.id.floatingActionButtonMenu).performClick()
        pass(100); fab()
        // Two backs: out of the sheet, then out of the agenda list.
        activity.onBackPressed(); idle(); activity.onBackPressed(); idle()
        tap("Outdoors"); tap("Walks"); waitFor(CategoriesFragment::class.java, "Coast tour"); fab()
        activity.onBackPressed(); idle()
        // The wall's favourites, then the whole list in the user's order
        tap("See all", activity.window.decorView.around("My favourites", "See all"))
        val favourites = waitFor(FavoritesFragment::class.java, "Walks")
        val rows = favourites.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // Each row's first text that is not all upper case is taken as its title.
        assertEquals(listOf("Discover", "Harbour festival", "Walks"), rows.rows().map { it.first { t -> t != t.uppercase() } })
        // A drag of the first row onto the second swaps them, and the order is kept
        val drag = (0 until rows.itemDecorationCount).map { rows.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().single()
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(drag) as ItemTouchHelper.Callback
        // onMove from position 0 onto position 1 must return true, which means the move was taken.
        assertTrue(callback.onMove(rows, rows.findViewHolderForAdapterPosition(0)!!, rows.findViewHolderForAdapterPosition(1)!!))
        idle()
        // The stored sort now puts the event ("110") before Discover ("10"), with Walks ("30")
        // still last.
        assertEquals(listOf("110", "10", "30"), realm { it.where(Favorite::class.java).sort("sort").findAll().map { f -> f.typeId } })
        activity.onBackPressed(); idle()
        tap("See all", activity.window.decorView.around("My favourites", "See all"))
        val again = waitFor(FavoritesFragment::class.java, "Walks").requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // The reopened list shows the order saved in storage, not a leftover adapter state.
        assertEquals(listOf("Harbour festival", "Discover", "Walks"), again.rows().map { it.first { t -> t != t.uppercase() } })
        // Remove: the row's menu, then its only entry
        again.getChildAt(0).findViewById<View>(R.id.imageView3Dots).performClick(); idle()
        // The row's menu is the latest popup window. Its entry is found by text and clicked.
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.find("Remove from my favourites")!!.performClick(); idle()
        waitUntil("the removal") { realm { it.where(Favorite::class.java).equalTo("typeId", "110").count() } == 0L }
        // The list that is already open drops the removed row without being reopened.
        assertEquals(listOf("Discover", "Walks"), again.rows().map { it.first { t -> t != t.uppercase() } })
    }

    @Test
    fun agendaTabShowsTheComingOccurrencesUnderTheirMonths() {
        activity = startApp()
        // The wall's agenda row leads to the agenda tab
        tap("See all", activity.window.decorView.around("Events", "See all"))
        pass(300)
        val tabs = activity.findViewById<ViewPager>(R.id.viewPagerWidgets)
        // The current page's fragment is taken from the tab pager's adapter.
        val agenda = tabs.adapter!!.instantiateItem(tabs, tabs.currentItem) as AgendaFragment
        val rows = agenda.requireView().findViewById<RecyclerView>(R.id.recyclerViewAgenda).rows()
        // Each occurrence to come, in date order, under the header of its month
        assertEquals(marketToday + listOf("Harbour festival", "Harbour festival", "Weekly market", "Weekly market"),
                rows.filter { it.size > 1 }.map { it[1] })
        // Each header is split into words, such as a month and a year. Each occurrence below it
        // must have a first text that contains the month word between spaces and ends with the
        // year word.
        var month: List<String>? = null
        for (row in rows) {
            if (row.size == 1) month = row.single().split(" ")
            else assertTrue("$row under $month", row[0].contains(" ${month!![0]} ") && row[0].endsWith(month[1]))
        }
        // The list must open with a header, so month is never null when the first occurrence row
        // is checked.
        assertEquals(1, rows.first().size)
    }

    @Test
    fun imioCategoryFetchesTheRemoteSiteAndOpensWhatItBuilds() {
        activity = startApp()
        // A directory page becomes sub-categories
        tap("Local news")
        waitFor(CategoriesFragment::class.java, "Events")
        // The remote directory page becomes exactly these two sub-categories, in this order.
        assertEquals(listOf("News", "Events"), top.requireView().texts())
        // Exactly one request reached /imio/guide, and its b_size parameter must be the string
        // "9999".
        val guide = server.received("/imio/guide").single()
        assertEquals("9999", guide.params["b_size"])
        // A listing page becomes the sheets of its category
        tap("News")
        val news = waitFor(SheetsFragment::class.java, "A new ferry")
        // The sheets keep the listing page's order: "Works on the quay" comes before "A new
        // ferry", which is not alphabetical.
        assertEquals(listOf("Works on the quay", "A new ferry"), news.requireView().findViewById<RecyclerView>(R.id.recyclerView).rows().map { it[0] })
        tap("Works on the quay", news.requireView())
        waitFor(SheetFragment::class.java, "Works on the quay")
    }
}
