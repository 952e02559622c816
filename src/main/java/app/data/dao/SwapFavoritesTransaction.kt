/*
 * Swaps the sort values of two favorites of the first stored business profile inside a Realm write
 * transaction. This swaps their places in the list sorted by sort.
 */
package app.data.dao

import app.content.model.BusinessProfile
import io.realm.Realm

internal class SwapFavoritesTransaction(
    private val sourceType: String,
    private val sourceId: String,
    private val sourceSheetOccurrenceId: String?,
    private val targetType: String,
    private val targetId: String,
    private val targetSheetOccurrenceId: String?
) : Realm.Transaction {
    override fun execute(realm: Realm) {
        val dao = AppDao(realm)
        val app = dao.realm.where(BusinessProfile::class.java).findFirst()
        if (app != null) {
            val source = dao.getFavoriteDao().queryFavoritesByType(
                app.localId,
                sourceType,
                sourceId,
                sourceSheetOccurrenceId
            ).findFirst()
            val target = dao.getFavoriteDao().queryFavoritesByType(
                app.localId,
                targetType,
                targetId,
                targetSheetOccurrenceId
            ).findFirst()
            // If either favorite or the business profile is missing, nothing changes. Example:
            // source 2 and target 5 become source 5 and target 2, and the temporary copy keeps the
            // old source value.
            if (source != null && target != null) {
                val sourceSort = source.sort
                source.sort = target.sort
                target.sort = sourceSort
            }

        }
    }
}
