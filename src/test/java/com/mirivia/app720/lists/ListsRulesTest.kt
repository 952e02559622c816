/*
 * Checks the rules behind the app's lists. The distance sort runs as a plain function on in-memory
 * ContentItems, and the other rules run through the started app against the test server inherited
 * from ListsTest: tag filtering, event import, error dialogs for the guide site, the agenda's
 * empty and day-grouped states, and the pop-up ad's delay. Server changes such as unpublish,
 * publishApp and failNext are made before start or before the tap that fetches. Screens are
 * reached by tapping visible labels and waiting for the fragment that shows a given text.
 */
package com.mirivia.app720.lists

import android.location.Location
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import app.content.model.Address
import app.content.model.Category
import app.content.model.ContentItem
import app.download.postSort
import com.mirivia.app720.app.features.agenda.AgendaFragment
import com.mirivia.app720.app.features.categories.CategoriesFragment
import com.mirivia.app720.app.features.home.HomeFragment
import com.mirivia.app720.app.features.sheets.SheetsFragment
import com.mirivia.theswanhotelcollection.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import java.util.Calendar
import kotlin.random.Random

/** The rules, branches and error paths the list jobs rest on. */
@Config(qualifiers = "w411dp-h2000dp")
class ListsRulesTest : ListsTest() {

    @Test
    fun distanceSortGivesOneOrderWhateverTheOrderItStartsFrom() {
        val user = Location("gps").apply { latitude = 50.86; longitude = 4.33 }
        val category = Category(sortType = Category.sortByDistance)
        // A longitude is set only along with a latitude, so the unplaced items carry an address
        // whose position is entirely null.
        fun item(title: String, latitude: Double?, withAddress: Boolean) = ContentItem(title = title, titleSearch = title).apply {
            if (withAddress) addresses.add(Address(latitude = latitude, longitude = latitude?.let { 4.33 }))
        }
        // Placed sheets, sheets with an address but no position, sheets without address
        val items = (10 until 22).flatMap { i -> listOf(item("place $i", 50.86 + i * 0.01, true), item("b unplaced $i", null, true),
                item("m no address $i", null, false), item("z no address", null, false)) }
        // Six seeded shuffles must give the same titles as the list built in order, so the order
        // depends only on the items and never on their input order.
        val sorted = items.postSort(category, user).map { it.title }
        for (seed in 1..6) assertEquals(sorted, items.shuffled(Random(seed)).postSort(category, user).map { it.title })
        // The placed sheets, nearest first, then the ones without a position by title
        assertEquals((10 until 22).map { "place $it" } + items.filter { it.addresses.firstOrNull()?.latitude == null }.map { it.title }.sorted(), sorted)
    }

    @Test
    fun taxonomyTagsOfTwoTaxonomiesBothApply() {
        activity = startApp()
        tap("Discover")
        val rows = waitFor(SheetsFragment::class.java, "Audio tour").requireView().findViewById<RecyclerView>(R.id.recyclerView)
        tap("Heritage")
        // Rows without text are dropped, and the first text of each row is the one compared.
        assertEquals(listOf("Old harbour", "Town museum", "Welcome to Harbour Town"), rows.rows().filter { it.isNotEmpty() }.map { it[0] })
        tap("Paid")
        // Tags of two taxonomies combine: Heritage and Paid together leave only the sheet that has
        // both.
        assertEquals(listOf("Town museum"), rows.rows().filter { it.isNotEmpty() }.map { it[0] })
        // Another tag of the same taxonomy replaces the first
        tap("Free")
        assertEquals(listOf("Old harbour", "Welcome to Harbour Town"), rows.rows().filter { it.isNotEmpty() }.map { it[0] })
    }

    @Test
    fun imioEventsKeepTheirDatesPlacesAndPhones() {
        activity = startApp()
        tap("Local news")
        // Events is tapped within the categories screen's view, so the label is looked for only
        // there.
        tap("Events", waitFor(CategoriesFragment::class.java, "Events").requireView())
        waitFor(SheetsFragment::class.java, "Boat parade")
        realm { realm ->
            val parade = realm.where(ContentItem::class.java).equalTo("title", "Boat parade").findFirst()!!
            // "…T14:00:00+01:00": the site's offset is read
            val start = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 10); set(Calendar.HOUR_OF_DAY, 14); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
            assertEquals(start.time, parade.occurrences.single().startDate)
            // Coordinates are compared within 1e-9 to allow for double rounding.
            assertEquals(50.8503, parade.addresses.single().latitude!!, 1e-9)
            assertEquals(4.3517, parade.addresses.single().longitude!!, 1e-9)
            assertEquals(listOf("010 11 22 33", "0470 11 22 33"), parade.phones.map { it.value })
        }
    }

    @Test
    fun imioSiteThatFailsShowsAMessageAndOpensNothing() {
        activity = startApp()
        // Scripts the reply to the next request on the guide path, so this tap meets a 503.
        server.failNext("/imio/guide", 503)
        tap("Local news")
        dialog("Impossible de récupérer les informations IMIO pour le moment.").dismiss()
        // A redirect to no address, and two pages that redirect to each other
        server.failNext("/imio/guide", 200, """{"layout": "link_redirect_view", "remoteUrl": ""}""")
        tap("Local news")
        dialog("Impossible de récupérer les informations IMIO pour le moment.").dismiss()
        server.failNext("/imio/guide", 200, """{"layout": "link_redirect_view", "remoteUrl": "${server.root}/imio/moved"}""")
        // The two pages redirect to each other; the fetch ends with the same message instead of
        // following the loop.
        server.failNext("/imio/moved", 200, """{"layout": "link_redirect_view", "remoteUrl": "${server.root}/imio/guide"}""")
        tap("Local news")
        dialog("Impossible de récupérer les informations IMIO pour le moment.")
        assertTrue(top is HomeFragment)
        // Nothing opened: home stays on top, and no category with parentId 19 was stored.
        assertEquals(0L, realm { it.where(Category::class.java).equalTo("parentId", "19").count() })
    }

    @Test
    fun withNothingToComeTheAgendaSaysSoAndTheAgendaListShowsThePast() {
        // Both are unpublished before start, so the first fetch already lacks them.
        server.unpublish("sheets", "110")
        server.unpublish("sheets", "112")
        activity = startApp()
        val agenda = agendaTab()
        // The agenda view then holds only that one text.
        assertEquals(listOf("No upcoming events."), agenda.requireView().texts())
        // The agenda category has only past events: it shows them, without the past/upcoming switch
        activity.findViewById<TabLayout>(R.id.tabLayoutWidgets).getTabAt(0)!!.view.performClick(); idle()
        tap("Agenda")
        val list = waitFor(SheetsFragment::class.java, "Spring concert")
        assertEquals(View.GONE, list.requireView().findViewById<View>(R.id.linearlayoutAgenda).visibility)
        // The second text of each row is compared here.
        assertEquals(listOf("Spring concert"), list.requireView().findViewById<RecyclerView>(R.id.recyclerView).rows().map { it[1] })
    }

    @Test
    fun agendaGroupedByDayHasADayHeaderOverEachDay() {
        // Day grouping is switched on in the published app settings before start.
        server.publishApp("""{"agenda_group": "day"}""")
        activity = startApp()
        val rows = agendaTab().requireView().findViewById<RecyclerView>(R.id.recyclerViewAgenda).rows()
        // The first row is a lone text, a day header.
        assertEquals(1, rows.first().size)
        // A header for each day that has occurrences, right over them
        val items = rows.filter { it.size > 1 }
        assertEquals(marketToday + listOf("Harbour festival", "Harbour festival", "Weekly market", "Weekly market"), items.map { it[0] })
        for ((index, row) in rows.withIndex()) if (row.size > 1) {
            // index - 1 is valid because the first row is a header; single() requires the row
            // above to be a lone text.
            val header = rows[index - 1].single()
            // Headers must look like a capitalised word, a number and a capitalised word.
            assertTrue("$header over $row", header.matches(Regex("[A-Z][a-z]+ \\d+ [A-Z][a-z]+")))
        }
    }

    /** The home screen's agenda tab, selected as a user taps it. */
    fun agendaTab(): AgendaFragment {
        val pages = activity.findViewById<ViewPager>(R.id.viewPagerWidgets)
        // The agenda's page is found by type, since instantiateItem gives the pager's fragment for
        // a position.
        val index = (0 until pages.adapter!!.count).first { pages.adapter!!.instantiateItem(pages, it) is AgendaFragment }
        activity.findViewById<TabLayout>(R.id.tabLayoutWidgets).getTabAt(index)!!.view.performClick()
        // pass(300) lets the tab switch settle before the pager's position is checked.
        pass(300)
        assertEquals(index, pages.currentItem)
        return pages.adapter!!.instantiateItem(pages, index) as AgendaFragment
    }

    @Test
    fun popupAdLeftBeforeItsDelayDoesNotShowAndStaysDue() {
        activity = startApp()
        tap("Outdoors"); tap("Walks")
        waitFor(CategoriesFragment::class.java, "Coast tour")
        activity.onBackPressed(); idle()
        // The wait comes after Back, so a delay still running would show the ad here.
        pass(2500)
        assertEquals(0, adDialogs().size)
        tap("Walks")
        waitFor(CategoriesFragment::class.java, "Coast tour")
        pass(2500)
        // Exactly one dialog: the ad still due is shown once on the visit that lasts long enough.
        assertEquals(1, adDialogs().size)
    }
}
