/*
 * Adds, changes and removes cart items in Realm, and builds the queries that find them. addToCart
 * runs AddToCartTransaction asynchronously and wraps the optional Kotlin callbacks in Realm
 * callback adapters. Inside the transaction, a new AppDao over the transaction's own Realm looks
 * up the sheet and any matching cart item. clearCart runs synchronously and deletes every cart
 * item and option. The query helpers match items either by sheet id and option ids or by active
 * sheet within the allowed groups.
 */
package app.data.dao

import app.download.groupsAllowed as restrictToAllowedGroups
import app.content.model.CartItem
import app.content.model.CartItemOption
import app.content.model.DataSource
import app.content.model.Score
import app.content.model.ContentItem as Sheet
import app.download.deleteAllSubObjectsOrClearReferencesFromRealm

import io.realm.Realm
import io.realm.RealmQuery

class CartItemRepository(private val dao: AppDao) {
    fun addToCart(
        sheetId: String,
        quantity: Int,
        optionsIds: List<Long>,
        onSuccess: (() -> Unit)?,
        onError: ((Throwable) -> Unit)?
    ) {
        // Realm runs the transaction on a background thread; a null lambda becomes a null
        // callback, so that outcome is simply not reported.
        dao.realm.executeTransactionAsync(
            AddToCartTransaction(sheetId, optionsIds, quantity),
            onSuccess?.let { SuccessCallbackAdapter(it) },
            onError?.let { ErrorCallbackAdapter(it) }
        )
    }

    private class AddToCartTransaction(
        private val sheetId: String,
        private val optionsIds: List<Long>,
        private val quantity: Int
    ) : Realm.Transaction {
        override fun execute(realm: Realm) {
            // Only products, or sheets whose button action is the basket type, can go in the cart;
            // any other type, or a missing sheet, yields null and the transaction writes nothing.
            fun findValidSheet(dao: AppDao): Sheet? = dao.sheetRepository.querySheetById(sheetId).findFirst()?.takeIf {
                when (it.type) {
                    Sheet.TYPE_PRODUCT -> true
                    Sheet.TYPE_SHEET -> it.buttonActionType ==
                            Sheet.TYPE_BASKET
                    else -> false
                }
            }

            // One score per option id, taken from the first variation type that offers it
            fun getValidOptionScores(sheet: Sheet): List<Score>? =
                sheet.takeIf {
                    // There must be exactly one option id per variation type, and the sheet must
                    // come from SOURCE_APP360; for example, two variation types need two ids. An
                    // id that no type offers makes first() throw, which aborts the transaction and
                    // reaches onError.
                    it.productVariationsTypes.size == optionsIds.size
                            && it.source == DataSource.SOURCE_APP360
                }?.productVariationsTypes?.let { types ->
                    optionsIds.map { id ->
                        types.first { type -> type.scores.any { it.key == id } }
                            .scores.first { it.key == id }
                    }
                }

            // With an empty option list this matches only items that have no options.
            fun findExistingItem(dao: AppDao) =
                dao.cartItemRepository.queryCartItemsForSheet(sheetId, optionsIds).findFirst()

            fun addNewItem(realm: Realm, sheet: Sheet, options: List<Score>) {
                realm.createObject(CartItem::class.java).apply {
                    this.sheet = sheet
                    sheetId = this@AddToCartTransaction.sheetId
                    quantity = this@AddToCartTransaction.quantity

                    // Creates one CartItemOption per id, in the order of optionsIds, each linked
                    // to its Score.
                    optionsIds.forEach { id ->
                        cartItemVariationOptions.add(realm.createObject(CartItemOption::class.java).apply {
                            score = options.first { it.key == id }
                            productVariationOptionId = id
                        })
                    }
                }
            }

            // Main logic flow
            val dao = AppDao(realm)
            // A missing sheet, a failed option check or an unmatched combination each end the
            // transaction without changes. For example, an existing quantity of 2 with a quantity
            // of -2 gives 0, and the item is removed.
            findValidSheet(dao)?.let { sheet ->
                getValidOptionScores(sheet)?.let { scores ->
                    findExistingItem(dao).also { existing ->
                        if (existing != null) {
                            // A negative quantity decrements the item. Once the total drops below
                            // 1, its sub-objects are deleted and then the item itself.
                            existing.quantity += quantity
                            if (existing.quantity < 1) {
                                // Sub-objects are removed while the item is still valid, because
                                // after deleteFromRealm the object can no longer be read.
                                existing.deleteAllSubObjectsOrClearReferencesFromRealm()
                                existing.deleteFromRealm()
                            }
                        } else if (quantity > 0) {
                            // Reached only when no item matches and the quantity is positive; a
                            // zero or negative quantity for a missing item writes nothing.
                            addNewItem(realm, sheet, scores)
                        }
                    }
                }
            }
        }
    }

    fun clearCart() {
        // Blocks the calling thread until the deletion commits.
        dao.realm.executeTransaction(ClearCartTransaction)
    }

    private object ClearCartTransaction : Realm.Transaction {
        override fun execute(realm: Realm) {
            AppDao(realm).run {
                // Options are deleted as a separate full sweep, so options not linked to any item
                // are removed as well.
                this.realm.where(CartItem::class.java).findAll().deleteAllFromRealm()
                this.realm.where(CartItemOption::class.java).findAll().deleteAllFromRealm()
            }
        }
    }

    private fun Realm.queryCartItems() = where(CartItem::class.java)

    /**
     * Returns the unexecuted query. Each option id adds its own condition, so an item with options
     * 1, 2 and 3 matches the ids [1, 2].
     */
    fun queryCartItemsForSheet(sheetId: String, optionIds: List<Long>?) =
        dao.realm.queryCartItems().apply {
            whereSheetId(sheetId)
            filterByOptionIds(optionIds)
        }

    fun queryActiveSheetItems() =
        dao.realm.queryCartItems().apply {
            whereSheetActive()
            restrictToAllowedGroups("sheet.")
        }

    private fun RealmQuery<CartItem>.whereSheetId(sheetId: String) = equalTo("sheet.id", sheetId)

    private fun RealmQuery<CartItem>.whereSheetActive() = equalTo("sheet.active", true)

    private fun RealmQuery<CartItem>.filterByOptionIds(optionIds: List<Long>?) = apply {
        // For example, [5, 7] adds two equalTo conditions; null or an empty list instead requires
        // the item to have no options.
        if (!optionIds.isNullOrEmpty()) optionIds.forEach { filterByOptionId(it) } else filterHasOptions()
    }

    private fun RealmQuery<CartItem>.filterByOptionId(id: Long) =
        equalTo("cartItemVariationOptions.productVariationOptionId", id)

    private fun RealmQuery<CartItem>.filterHasOptions() =
        isEmpty("cartItemVariationOptions")
}
