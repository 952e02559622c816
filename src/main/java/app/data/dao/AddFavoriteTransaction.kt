/*
 * Adds or removes a single favorite for the first stored business profile inside a Realm write
 * transaction, then reports the change through a callback. A favorite is keyed by type, type id
 * and sheet occurrence id. A new one is linked to its sheet or category and placed after all
 * existing favorites.
 */
package app.data.dao

import app.content.model.BusinessProfile
import app.content.model.Favorite
import io.realm.Realm

internal class AddFavoriteTransaction(
    private val add: Boolean,
    private val type: String,
    private val typeId: String,
    private val sheetOccurrenceId: String?,
    private val onFavoritesChanged: (dao: AppDao, businessId: Long) -> Unit
) : Realm.Transaction {
    override fun execute(realm: Realm) {
        val dao = AppDao(realm)
        val app = dao.realm.where(BusinessProfile::class.java).findFirst()
        // Without a business profile nothing changes, and the callback is not run.
        if (app != null) {
            // Removal deletes every matching row, so duplicates go too. Adding creates a row only
            // when no match exists, so repeated adds stay at one row.
            if (!add) {
                dao.getFavoriteDao().queryFavoritesByType(
                    app.localId,
                    type,
                    typeId,
                    sheetOccurrenceId
                ).findAll().deleteAllFromRealm()
            } else if (dao.getFavoriteDao().queryFavoritesByType(
                    app.localId,
                    type,
                    typeId,
                    sheetOccurrenceId
                ).findFirst() == null
            ) {
                val favorite = realm.createObject<Favorite>(Favorite::class.java)
                favorite.appId = app.localId
                favorite.typeId = typeId
                favorite.type = type
                favorite.sheetOccurrenceId = sheetOccurrenceId
                if (type == Favorite.FAVORITE_TYPE_SHEET) {
                    favorite.sheet = dao.sheetRepository.querySheetById(typeId).findFirst()
                } else if (type == Favorite.categoryType) {
                    favorite.category = dao.categoryRepository.queryById(typeId).findFirst()
                }
                // Place the new favorite after the highest existing sort value.
                val maxSort = dao.getFavoriteDao().queryFavoritesForApp(app.localId).max("sort")
                // Example: a highest sort of 4 gives 5; with no favorites yet, max is null and the
                // value is 1.
                favorite.sort = if (maxSort != null) 1 + maxSort.toInt() else 1
            }
            // Runs after both adds and removes, including an add that found an existing row, while
            // the transaction is still open.
            onFavoritesChanged(dao, app.localId)
        }
    }
}
