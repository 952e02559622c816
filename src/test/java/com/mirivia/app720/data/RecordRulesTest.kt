/*
 * Checks Realm rules the background jobs depend on by writing rows directly in transactions and
 * then calling the DAOs or DownloadHelper. It covers category sheet ordering and date filters,
 * order sync, opening hours, download records, survey answers, form submissions and stat deletion.
 * No screen is started, so nothing uploads or deletes rows between the writes and the asserts. The
 * dao helper wraps the Realm in an AppDao, idle follows operations that complete later, and
 * results are compared as small lists, pairs or triples.
 */
package com.mirivia.app720.data

import android.util.LongSparseArray
import app.content.model.BusinessProfile
import app.content.model.Category
import app.content.model.ContentItem
import app.content.model.Download
import app.content.model.FormField
import app.content.model.FormSection
import app.content.model.GForm
import app.content.model.OrderItem
import app.content.model.OrderItemVariation
import app.content.model.SalesHours
import app.content.model.SheetNotice
import app.content.model.SheetNoticeEntry
import app.content.model.SheetPhoto
import app.content.model.SheetTag
import app.content.model.Stat
import app.content.model.StatRecord
import app.content.model.SurveyItem
import app.data.dao.AppDao
import app.download.DownloadHelper
import com.mirivia.app720.AppTest
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * The rules the jobs rest on, through the DAOs over the app's Realm, on rows written in a transaction
 * (no screen started, so no timer uploads or deletes them meanwhile).
 */
class RecordRulesTest : AppTest() {

    /**
     * Hands the block a new AppDao over a Realm from the realm helper and returns its result.
     */
    private fun <T> dao(block: (AppDao) -> T): T = realm { block(AppDao(it)) }

    @Test
    fun datedCategoriesListPastOrUpcomingSheetsInTheirDateOrder() {
        // Milliseconds in one day; sheet dates are given as day offsets from now.
        val day = 24 * 3600 * 1000L
        val now = System.currentTimeMillis()
        dao { dao ->
            dao.realm.executeTransaction { r ->
                fun category(id: String, sort: String, from: Date? = null, to: Date? = null) = r.createObject(Category::class.java, id).apply {
                    active = true; sortType = sort; startDate = from; endDate = to
                }
                fun sheet(title: String, start: Int?, end: Int?) = r.createObject(ContentItem::class.java, title).apply {
                    active = true; this.title = title; titleSearch = title.lowercase()
                    // A sheet without offsets has no dates and appears in every list; otherwise it
                    // runs from now + start to now + end days.
                    if (start != null && end != null) { isDateAvailable = true; dateStart = Date(now + start * day); dateEnd = Date(now + end * day) }
                    // Every sheet is tagged with all four categories, so only each category's sort
                    // and dates shape its lists.
                    listOf("90", "91", "92", "93").forEach { c -> sheetCategories.add(r.createObject(SheetTag::class.java).apply { categoryId = c }) }
                }
                category("90", Category.dateAscSort); category("91", Category.dateDescSort); category("93", Category.titleSort)
                // Category 92 only covers days 4 to 30 from now.
                category("92", Category.dateAscSort, Date(now + 4 * day), Date(now + 30 * day))
                sheet("Guided walk", null, null); sheet("Book fair", -3, -2); sheet("Carnival", -12, -10); sheet("Art show", -1, 1); sheet("Dance night", 5, 6)
            }
            // Lists a category's sheet titles: upcoming true, false or null picks coming, past or
            // all sheets, and the other two flags stay true here.
            fun list(category: String, upcoming: Boolean?) =
                    dao.sheetRepository.queryByCategory(dao.categoryRepository.queryById(category).findFirst()!!, upcoming, true, true).findAll().map { it.title }

            // Upcoming means not yet ended, so Art show (-1 to +1 days) counts, and the undated
            // sheet always comes first.
            assertEquals(listOf("Guided walk", "Art show", "Dance night"), list("90", true))
            // In an ascending category, past sheets come most recent first: Book fair (-3) before
            // Carnival (-12).
            assertEquals(listOf("Guided walk", "Book fair", "Carnival"), list("90", false))
            // With no filter, the ascending category lists every dated sheet from latest to
            // earliest.
            assertEquals(listOf("Guided walk", "Dance night", "Art show", "Book fair", "Carnival"), list("90", null))
            // In the descending category, upcoming sheets go Dance night (+5) before Art show
            // (-1).
            assertEquals(listOf("Guided walk", "Dance night", "Art show"), list("91", true))
            // Past sheets in the descending category go oldest first, the reverse of category 90.
            assertEquals(listOf("Guided walk", "Carnival", "Book fair"), list("91", false))
            // Within the category's dates only
            assertEquals(listOf("Guided walk", "Dance night"), list("92", true))
            // Sorted by title, the dates don't filter
            assertEquals(listOf("Art show", "Book fair", "Carnival", "Dance night", "Guided walk"), list("93", false))
        }
    }

    /**
     * Order sync creates orders with their items and variations, replaces items on update, deletes
     * on delete and leaves unknown statuses alone, calling back once per order it reads.
     */
    @Test
    fun orderSyncCreatesUpdatesAndDeletesOrdersWithTheirItems() {
        dao { dao ->
            val r = dao.realm
            // Runs one sync in a transaction and returns how many times the callback ran.
            fun sync(json: String): Int {
                var seen = 0
                // Dates are parsed as year-month-day in the US locale.
                r.executeTransaction { dao.orderQueries.syncOrders(JSONArray(json), { seen++ }, SimpleDateFormat("yyyy-MM-dd", Locale.US)) }
                return seen
            }
            sync("""[{"id": 7, "status": "create", "date": "2024-05-02", "payment_type": "removal", "payment_method": "cash", "cart_total": 30, "shipping_cost": 0, "transaction_cost": 0,
                      "items": [{"title": "Harbour T-shirt", "quantity": 1, "total": 18, "variations": [{"title": "XL", "price": 2}, {"title": "White", "price": 1.5}]},
                                {"title": "Boat trip ticket", "quantity": 1, "total": 12}]},
                     {"id": 9, "status": "create", "date": "", "cart_total": 5, "items": [{"title": "Sea salt caramels", "quantity": 1, "total": 5}]}]""")
            // Orders are listed by id from highest to lowest.
            assertEquals(listOf(9L, 7L), dao.orderQueries.queryOrdersSortedById().findAll().map { it.id })
            val first = dao.orderQueries.queryOrderById(7).findFirst()!!
            assertEquals(listOf("2024-05-02", "removal", "cash", "30.0"),
                    listOf(SimpleDateFormat("yyyy-MM-dd", Locale.US).format(first.dateReceived!!), first.paymentType, first.paymentMethod, first.cartTotal.toString()))
            assertEquals(listOf("Harbour T-shirt" to listOf("XL" to 2.0, "White" to 1.5), "Boat trip ticket" to emptyList()),
                    first.items.map { it.title to it.variations.map { v -> v.title to v.price } })
            // An empty date string leaves dateReceived null without failing the sync.
            assertNull(dao.orderQueries.queryOrderById(9).findFirst()!!.dateReceived)

            // An update replaces the items, a delete takes the order with its items, an unknown status changes nothing
            assertEquals(3, sync("""[{"id": 7, "status": "update", "date": "2024-05-03", "cart_total": 12, "items": [{"title": "Boat trip ticket", "quantity": 1, "total": 12}]},
                                     {"id": 9, "status": "delete"}, {"id": 11, "status": "archived"}]"""))
            // Only order 7 remains, and no order 11 was created.
            assertEquals(1L, dao.orderQueries.countOrders())
            assertEquals(listOf("Boat trip ticket" to 12f), dao.orderQueries.queryOrderById(7).findFirst()!!.items.map { it.title to it.total })
            // The replaced items took their variations with them: one item and no variations are
            // left.
            assertEquals(1L to 0L, r.where(OrderItem::class.java).count() to r.where(OrderItemVariation::class.java).count())
        }
    }

    /**
     * The shop counts as open when today's row is marked open and the current HHmm lies strictly
     * inside either range, or when the row has no bounds.
     */
    @Test
    fun shopHoursCountOnlyTodayStrictlyBetweenTheBoundsOfEitherRange() {
        val c = Calendar.getInstance()
        // Maps Calendar's Sunday 1 to Saturday 7 onto Monday 1 to Sunday 7: Sunday gives 0, which
        // becomes 7.
        val today = (c.get(Calendar.DAY_OF_WEEK) - 1).let { if (it == 0) 7 else it }
        dao { dao ->
            fun hhmm() = SimpleDateFormat("HHmm", Locale.US).format(Date()).toInt()
            // Whether the shop is open with these rows for today (start, end, start2, end2 relative to now)
            fun openWith(vararg rows: List<Int?>, day: Int = today, open: Boolean = true): Boolean {
                // Retries until HHmm reads the same before and after the check, so bounds set
                // relative to now aren't spoiled by a minute changing mid-test.
                while (true) {
                    val now = hhmm()
                    // Earlier rows are deleted first, so each call judges only the rows given.
                    dao.realm.executeTransaction { r ->
                        r.where(SalesHours::class.java).findAll().deleteAllFromRealm()
                        rows.forEach { b ->
                            r.createObject(SalesHours::class.java).apply {
                                this.day = day; this.open = open
                                // Bounds are HHmm numbers: at 1230, -1 and 1 give 1229 to 1231,
                                // and -100 gives 1130; a null leaves that bound unset.
                                start = b[0]?.plus(now); end = b[1]?.plus(now); start2 = b[2]?.plus(now); end2 = b[3]?.plus(now)
                            }
                        }
                    }
                    val result = dao.openingHours.isOpenAlways()
                    if (hhmm() == now) return result
                }
            }
            // With no SalesHours rows at all, the shop counts as open.
            assertTrue(dao.openingHours.isOpenAlways())
            assertTrue(openWith(listOf(-1, 1, null, null)))
            // An end equal to now is outside the range.
            assertFalse(openWith(listOf(-100, 0, null, null)))
            // A start equal to now is outside the range too.
            assertFalse(openWith(listOf(0, 100, null, null)))
            // The second range alone is enough to count as open.
            assertTrue(openWith(listOf(-300, -200, -1, 1)))
            assertFalse(openWith(listOf(-300, -200, 1, 300)))
            // A row marked open with no bounds at all means open all day.
            assertTrue(openWith(listOf(null, null, null, null)))
            assertFalse(openWith(listOf(null, null, null, null), open = false))
            // today % 7 + 1 is the next day, wrapping 7 to 1, and a row for another day doesn't
            // count.
            assertFalse(openWith(listOf(-1, 1, null, null), day = today % 7 + 1))
        }
    }

    /**
     * updateDownload keeps a fetched file when the same name and address come again and drops it
     * when the address changes. For sheet photos, a new address adds a record instead.
     */
    @Test
    fun aFileIsFetchedAgainWhenItsNameOrAddressChanges() {
        // Files are written under filesDir/downloads so their deletion can be checked.
        val dir = File(RuntimeEnvironment.getApplication().filesDir, "downloads").apply { mkdirs() }
        realm { r ->
            fun update(kind: Int, typeId: String, name: String, url: String, required: Boolean, time: Long) =
                    r.executeTransaction { DownloadHelper.updateDownload(it, kind, typeId, name, url, required, false, time) }
            fun record(kind: Int) = r.where(Download::class.java).equalTo("type", kind).findAll()
            // Marks a record as fetched, as a finished download would, by writing a file and
            // storing its path.
            fun fetched(download: Download, file: File) = r.executeTransaction { file.writeText("x"); download.downloaded = true; download.localPath = file.path }
            val logo = Download.ImageRequestKind.appLogo()
            val photo = Download.ImageRequestKind.sheetPhoto()

            update(logo, "1", "logo.png", "https://example.com/a/logo.png", true, 100)
            val oldLogo = File(dir, "logo-a.png")
            fetched(record(logo).single(), oldLogo)
            // The same file asked for again is kept
            update(logo, "1", "logo.png", "https://example.com/a/logo.png", true, 200)
            // With the same name and address, the record stays downloaded with the same path, and
            // only the request time moves to 200.
            assertEquals(listOf(true, oldLogo.path, 200L), record(logo).single().let { listOf(it.downloaded, it.localPath, it.requestTimeInSeconds) })
            // A new address: the old file goes and the record waits for the new one
            update(logo, "1", "logo.png", "https://example.com/b/logo.png", true, 300)
            // A new address resets downloaded and the path to empty and stores the new address and
            // time.
            assertEquals(listOf(false, "", "https://example.com/b/logo.png", 300L),
                    record(logo).single().let { listOf(it.downloaded, it.localPath, it.url, it.requestTimeInSeconds) })
            // The old file is also deleted from disk.
            assertFalse(oldLogo.exists())

            // A sheet's photo under a new address is a second record; the first is left for the sync to drop
            update(photo, "101", "p.png", "https://example.com/a/p.png", true, 100)
            update(photo, "101", "p.png", "https://example.com/b/p.png", true, 200)
            // Both photo records stay, each with its own address and request time.
            assertEquals(listOf("https://example.com/a/p.png" to 100L, "https://example.com/b/p.png" to 200L), record(photo).map { it.url to it.requestTimeInSeconds })
        }
    }

    /**
     * Answers replace earlier ones per question and are refused after finishing. An answer to
     * question 2, whose Stat is made inactive, is not stored, and deleting sent surveys keeps the
     * open one.
     */
    @Test
    fun surveyAnswersAreKeptOncePerQuestionUntilFinishedThenDeletedWithTheSurvey() {
        dao { dao ->
            dao.realm.executeTransaction { r ->
                r.createObject(Stat::class.java, 1L).active = true
                r.createObject(Stat::class.java, 2L).active = false
            }
            val surveys = dao.surveyQueries
            // Reuses an unfinished survey for app id 5 or creates a new one.
            val survey = surveys.findUnfinishedByAppId(5).findFirst() ?: surveys.createSurvey(5)!!
            // Saves one answer and waits until it is written.
            fun answer(question: Long, text: String) { dao.itemQueries.saveResponse(5, survey.id, question, text, null); idle() }
            fun answers() = survey.items.map { it.questionId to it.response }

            answer(1, "neutral")
            answer(1, "satisfied")
            answer(2, "More benches")
            // The second answer to question 1 replaced the first, and nothing was kept for
            // question 2.
            assertEquals(listOf(1L to "satisfied"), answers())
            assertEquals(1L, dao.realm.where(SurveyItem::class.java).count())

            var finished = false
            surveys.markFinished(5, survey.id) { finished = true }
            idle()
            assertTrue(finished)
            // findFinished now returns the marked survey.
            assertEquals(listOf(survey.id), surveys.findFinished().findAll().map { it.id })
            answer(1, "dissatisfied")
            // A finished survey takes no more answers.
            assertEquals(listOf(1L to "satisfied"), answers())

            // The next visit starts a new survey; deleting what was sent keeps it
            val next = surveys.findUnfinishedByAppId(5).findFirst() ?: surveys.createSurvey(5)!!
            // The finished survey is not reused, so a new one is created.
            assertTrue(next.id != survey.id)
            // A cutoff just past now covers both surveys, yet only the finished one is deleted.
            surveys.deleteSurveysBeforeDate(5, Date(System.currentTimeMillis() + 1), null, null)
            idle()
            // The surveys are SheetPhoto rows: only the new one is left, and every answer went
            // with the old one.
            assertEquals(listOf(next.id), dao.realm.where(SheetPhoto::class.java).findAll().map { it.id })
            assertEquals(0L, dao.realm.where(SurveyItem::class.java).count())
        }
    }

    /**
     * Form submissions are stored only for an existing form, with empty values for unanswered
     * input fields. Stats are deleted per app up to a cutoff date.
     */
    @Test
    fun formSubmissionsAndStatsAreKeptUntilTheirOwnUploadDeletesThem() {
        val app = 42L
        dao { dao ->
            val r = dao.realm
            r.executeTransaction {
                it.createObject(BusinessProfile::class.java).localId = app
                // Form 1 has a text field, an email field and a markup field.
                it.createObject(GForm::class.java, 1L).sections.add(it.createObject(FormSection::class.java).apply {
                    listOf(1001L to FormField.TYPE_TEXTFIELD, 1002L to FormField.TYPE_EMAIL, 1003L to FormField.TYPE_MARKUP).forEach { (id, kind) ->
                        components.add(it.createObject(FormField::class.java, id).apply { type = kind })
                    }
                })
            }
            // Two submissions of the form; the second one is sent first
            dao.components.saveComponents(1, LongSparseArray<String>().apply { put(1001, "Anna Berg"); put(1002, "anna@example.com") })
            dao.components.saveComponents(1, LongSparseArray<String>().apply { put(1001, "Bob Stone") })
            // Form 99 doesn't exist, so this save stores nothing and only two submissions are
            // found.
            dao.components.saveComponents(99, LongSparseArray<String>().apply { put(1001, "No such form") })
            val (first, second) = r.where(SheetNotice::class.java).findAll().toList()
            assertEquals(listOf(1L, 1L), listOf(first.appId, second.appId))
            // The unanswered email field gets an empty value, and the markup field 1003 gets no
            // entry.
            assertEquals(listOf(1001L to "Bob Stone", 1002L to ""), second.entries.map { it.fieldId to it.value })
            // Deleting the second submission also removes its entries, leaving only the first
            // one's two.
            dao.components.deleteComponents(second.id)
            idle()
            assertEquals(listOf(first.id), r.where(SheetNotice::class.java).findAll().map { it.id })
            assertEquals(listOf("Anna Berg", "anna@example.com"), r.where(SheetNoticeEntry::class.java).findAll().map { it.value })

            // A view is kept for this app; an upload deletes what it sent (up to its latest date), not what came after
            dao.statDao.saveStat("page", 107)
            idle()
            val view = r.where(StatRecord::class.java).findAll().single()
            // The stat takes its app id, 42, from the BusinessProfile written above.
            assertEquals(Triple(app, "page", 107L), Triple(view.appId, view.type, view.id))
            // Sets up rows a minute before the cutoff, exactly at it, a millisecond after it, and
            // one for another app.
            val sent = Date(System.currentTimeMillis() - 60_000)
            r.executeTransaction {
                view.date = Date(sent.time - 60_000)
                it.createObject(StatRecord::class.java).apply { appId = app; type = "category"; id = 10; date = sent }
                it.createObject(StatRecord::class.java).apply { appId = app; type = "category"; id = 11; date = Date(sent.time + 1) }
                it.createObject(StatRecord::class.java).apply { appId = app + 1; type = "page"; id = 5; date = view.date }
            }
            // Deletes this app's stats dated before sent + 1 ms: the view and id 10 go, while id
            // 11, dated exactly at the cutoff, and the other app's row stay.
            dao.statDao.deleteStatsBeforeDate(app, Date(sent.time + 1), null, null)
            idle()
            assertEquals(listOf(app to 11L, app + 1 to 5L), dao.statDao.getAllStats().findAll().map { it.appId to it.id })
        }
    }
}
