/*
 * Checks the Realm rules behind members' visibility, the cart, favourites and category imports by
 * calling the DAO layer directly once the app has started with its demo content. The dao helper
 * wraps the app's Realm in a new AppDao for one block, and localId reads the business id from the
 * stored BusinessProfile. Steps call idle before reading, so work the DAOs finish later is done
 * first. Each test builds small helpers that perform one operation or return the visible state as
 * a plain list, so the whole state is compared after every step.
 */
package com.mirivia.app720.data

import app.content.model.BusinessProfile
import app.content.model.CartItem
import app.content.model.CartItemOption
import app.content.model.ContentItem
import app.content.model.Favorite
import app.content.model.Group
import app.content.model.Order
import app.content.model.User
import app.data.dao.AppDao
import app.json.CategoryImio
import com.mirivia.app720.AppTest
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Date

/**
 * The rules the jobs rest on, through the DAOs over the app's Realm once the app has started with the demo
 * content and its profile.
 */
class ContentRulesTest : AppTest() {

    /**
     * Hands the block a new AppDao over a Realm from the realm helper and returns whatever the
     * block returns.
     */
    private fun <T> dao(block: (AppDao) -> T): T = realm { block(AppDao(it)) }

    /**
     * Reads the localId of the first BusinessProfile; the !! fails the test if the app stored
     * none.
     */
    private fun localId() = realm { it.where(BusinessProfile::class.java).findFirst()!!.localId }

    /**
     * Saving a user's groups unlocks members' content and fence 3, saving again replaces the
     * groups and orders, and a new user id replaces the user.
     */
    @Test
    fun savedUsersGroupsDecideWhatIsShownAndASecondUserReplacesTheFirst() {
        startApp()
        dao { dao ->
            val r = dao.realm
            // Counted first so the end can check how many Group rows the whole test left behind.
            val groupsBefore = r.where(Group::class.java).count()
            // A sheet for those in both groups
            r.executeTransaction { dao.addGroupsFromArray(dao.sheetRepository.querySheetById("141").findFirst()!!.groupsAllOf, JSONArray("""["members", "crew"]""")) }
            // Lists the ids of category 1's children after idle, so a members-only child appears
            // only once the groups allow it.
            fun children() = dao.categoryRepository.findChildren(dao.categoryRepository.queryById("1").findFirst()!!).also { idle() }.map { it.id }
            // Sums up visibility in one list: category 17 found, 17 among 1's children, sheets 140
            // and 141 playable, and the ids of the active geotifications.
            fun sees(): List<Any> = listOf(dao.categoryRepository.findCategory("17") != null, "17" in children(),
                    dao.sheetRepository.findPlayableSheet("140") != null, dao.sheetRepository.findPlayableSheet("141") != null,
                    dao.geotificationQueries.queryActiveGeotifications().findAll().map { it.id })
            fun save(id: Long, groups: String, orders: String?) {
                var saved = false
                // The success callback sets saved, and the assert after idle checks that the save
                // completed.
                dao.salesHoursDao.saveUser(id, "user$id@example.com", "Ann", "Member", localId(), JSONArray(groups), orders?.let { JSONArray(it) }, { saved = true }, null)
                idle()
                assertTrue(saved)
            }
            // With no user, none of the members' content is visible and only geotifications 1 and
            // 2 are active.
            assertEquals(listOf(false, false, false, false, listOf(1L, 2L)), sees())

            save(7, """["members"]""", """[{"id": 501, "status": "create", "date": "2024-05-02", "cart_total": 12, "items": [{"title": "Boat trip ticket", "quantity": 1, "total": 12}]}]""")
            // The members group unlocks 17, sheet 140 and fence 3, but not 141, which needs both
            // members and crew.
            assertEquals(listOf(true, true, true, false, listOf(1L, 2L, 3L)), sees())
            assertEquals(listOf(501L), r.where(Order::class.java).findAll().map { it.id })

            // Saved again: the groups are replaced, the orders are those sent now
            save(7, """["members", "crew"]""", null)
            assertEquals(listOf("members", "crew"), r.where(User::class.java).findFirst()!!.groups.map { it.id })
            assertEquals(listOf(true, true, true, true, listOf(1L, 2L, 3L)), sees())
            // Null orders clear the ones kept before, so order 501 is gone.
            assertEquals(0L, r.where(Order::class.java).count())

            // Another user takes the place of the first, whose groups go with it
            save(8, "[]", null)
            assertEquals(listOf(8L), r.where(User::class.java).findAll().map { it.id })
            assertEquals(listOf(false, false, false, false, listOf(1L, 2L)), sees())
            // The Group count ends exactly two above where it started, whatever the three saves
            // did to users' groups.
            assertEquals(groupsBefore + 2, r.where(Group::class.java).count())
        }
    }

    /**
     * The cart merges lines with the same sheet and option set in any order, refuses incomplete or
     * invalid adds, and drops a line with its option rows when its quantity reaches zero.
     */
    @Test
    fun cartMergesTheSameChoiceRefusesIncompleteOnesAndRemovesItemsWithTheirOptions() {
        startApp()
        dao { dao ->
            val r = dao.realm
            fun add(sheetId: String, quantity: Int, vararg options: Long) {
                dao.cartItemRepository.addToCart(sheetId, quantity, options.toList(), null, null)
                idle()
            }
            // Gives each line as sheet id, quantity and sorted option ids, so option order never
            // affects a comparison.
            fun items() = r.where(CartItem::class.java).findAll().map { Triple(it.sheetId, it.quantity, it.cartItemVariationOptions.map { o -> o.productVariationOptionId }.sorted()) }

            add("121", 1, 13)   // a size without a colour
            add("101", 1)       // not a product
            add("120", -1)      // nothing to take from
            // All three refused adds left the cart empty, with no partial row.
            assertEquals(emptyList<Any>(), items())

            add("121", 1, 13, 22)
            // Options 22 and 13 in reverse order merge into the 13 and 22 line: 1 + 2 gives 3.
            add("121", 2, 22, 13)
            // A different size with the same colour makes a separate line.
            add("121", 1, 11, 22)
            add("120", 1)
            assertEquals(listOf(Triple("121", 3, listOf(13L, 22L)), Triple("121", 1, listOf(11L, 22L)), Triple("120", 1, emptyList())), items())

            // Adding -3 to the line of 3 brings it to 0 and removes it, and -1 does the same for
            // sheet 120.
            add("121", -3, 13, 22)
            add("120", -1)
            assertEquals(listOf(Triple("121", 1, listOf(11L, 22L))), items())
            // Two option rows are left, those of the remaining 11 and 22 line, so removed lines
            // took theirs along.
            assertEquals(2L, r.where(CartItemOption::class.java).count())

            // An item whose product went inactive is not part of the active cart
            add("122", 1)
            r.executeTransaction { dao.sheetRepository.querySheetById("122").findFirst()!!.active = false }
            // Once 122 is inactive, only 121 is listed among the active items.
            assertEquals(listOf("121"), dao.cartItemRepository.queryActiveSheetItems().findAll().map { it.sheetId })
        }
    }

    /**
     * Favourites get rising sort numbers and swap them in place. Removals leave gaps, and only
     * active favourites visible to the user are listed.
     */
    @Test
    fun favouritesKeepTheirOrderSwapAndListOnlyActiveAllowedOnes() {
        startApp()
        val app = localId()
        dao { dao ->
            val favorites = dao.favoriteQueries
            var changes = 0
            // Every toggle that changes something calls back with the business id, which is
            // counted in changes.
            fun toggle(type: String, id: String, add: Boolean) = favorites.toggleFavorite(type, id, add, null) { _, businessId -> assertEquals(app, businessId); changes++ }
            fun listed() = favorites.queryFavoritesSorted(app).findAll().map { it.typeId to it.sort }

            toggle(Favorite.sheetType, "101", true)
            toggle(Favorite.categoryType, "10", true)
            toggle(Favorite.sheetType, "104", true)
            toggle(Favorite.sheetType, "101", true)
            // Adding 101 again changes nothing, so the sorts stay 1, 2 and 3.
            assertEquals(listOf("101" to 1, "10" to 2, "104" to 3), listed())

            favorites.swapFavorites(Favorite.sheetType, "101", null, Favorite.sheetType, "104", null)
            // A swap exchanges only the two sort values.
            assertEquals(listOf("104" to 1, "10" to 2, "101" to 3), listed())

            toggle(Favorite.categoryType, "10", false)
            toggle(Favorite.sheetType, "105", true)
            // Removing 10 leaves a gap at 2, and 105 takes 4, one above the highest.
            assertEquals(listOf("104" to 1, "101" to 3, "105" to 4), listed())
            // Five toggles that changed something plus the swap make six; the repeated add never
            // called back.
            assertEquals(6, changes)

            // Members-only category and sheet, and a sheet gone inactive, stay favourites but are not listed
            toggle(Favorite.categoryType, "17", true)
            toggle(Favorite.sheetType, "140", true)
            dao.realm.executeTransaction { dao.sheetRepository.querySheetById("105").findFirst()!!.active = false }
            assertEquals(listOf("104" to 1, "101" to 3), listed())
            // All five favourites are still kept, three of them not listed: 17, 140 and 105.
            assertEquals(5L, favorites.queryFavoritesForApp(app).count())
        }
    }

    /**
     * Categories imported under root 19 become its children in the given sort order and are
     * searchable by an accent-free title. The import gives the root a future expiry and links a
     * favourite kept for an id before the category existed.
     */
    @Test
    fun importedCategoriesShowUnderTheirRootAreFoundByTitleAndTakeTheirFavourites() {
        startApp()
        val app = localId()
        dao { dao ->
            val categories = dao.categoryRepository
            // A favourite kept for a category that is not on the device yet
            dao.favoriteQueries.toggleFavorite(Favorite.categoryType, "1901", true, null) { _, _ -> }
            // Imports for this app's business id under parent 19.
            fun import(vararg imported: CategoryImio) = categories.importCategories(app, imported.toList(), "19")
            fun children() = categories.findChildren(categories.queryById("19").findFirst()!!).also { idle() }.map { it.id to it.title }

            import(CategoryImio("1901", "Town hall", "https://example.com/1901", 2), CategoryImio("1902", "Économie locale", "https://example.com/1902", 1))
            // Children follow the imported sort value, so 1902 (1) comes before 1901 (2).
            assertEquals(listOf("1902" to "Économie locale", "1901" to "Town hall"), children())
            // A search term without the accent finds the accented title, so titles are matched in
            // a normalised form.
            assertEquals(listOf("1902"), categories.searchCategories("economie").findAll().map { it.id })
            // The import sets the root's expiry date to a future time.
            assertTrue(categories.queryById("19").findFirst()!!.expiryDate!!.after(Date()))
            // The favourite saved earlier now points to the imported category.
            assertEquals(listOf("1901"), dao.favoriteQueries.queryFavoritesSorted(app).findAll().map { it.category?.id })

            // Imported again under a new title: the same category, found by its new title only
            import(CategoryImio("1901", "City hall", "https://example.com/1901", 2))
            assertEquals(listOf("1902" to "Économie locale", "1901" to "City hall"), children())
            assertEquals(listOf("1901"), categories.searchCategories("city").findAll().map { it.id })
            // The old title no longer matches, so the search text follows the new title.
            assertEquals(0L, categories.searchCategories("town hall").count())
            // Another business's import changes nothing
            categories.importCategories(app + 1, listOf(CategoryImio("1903", "Library", "", 3)), "19")
            // An import for another business id (app + 1) creates no category.
            assertNull(categories.queryById("1903").findFirst())
        }
    }
}
