/*
 * Builds Realm queries over favorites for one business id and starts the add/remove and swap
 * transactions. The query helpers each add one condition to a shared query in place and return it,
 * so they can be chained. The sorted query keeps only favorites whose linked sheet or category is
 * active and allowed by group.
 */
package app.data.dao

import app.download.groupsAllowed
import app.download.groupsAllowed as restrictToAllowedGroups
import app.content.model.Favorite
import io.realm.Realm
import io.realm.RealmQuery
import io.realm.Sort

class FavoriteQueries(private val dao: AppDao) {
    /**
     * Runs the add or remove synchronously through executeTransaction, which commits on return or
     * cancels if the transaction throws. The callback receives the transaction's own dao, so it
     * can write in the same transaction.
     */
    fun toggleFavorite(
        type: String,
        typeId: String,
        add: Boolean,
        sheetOccurrenceId: String?,
        onFavoritesChanged: (dao: AppDao, businessId: Long) -> Unit
    ) {
        dao.realm.executeTransaction(
            AddFavoriteTransaction(add, type, typeId, sheetOccurrenceId, onFavoritesChanged)
        )
    }

    /**
     * Swaps the sort positions of the two favorites keyed by each type, id and occurrence id.
     * Nothing changes if either favorite is missing.
     */
    fun swapFavorites(
        sourceType: String,
        sourceId: String,
        sourceSheetOccurrenceId: String?,
        targetType: String,
        targetId: String,
        targetSheetOccurrenceId: String?
    ) {
        dao.realm.executeTransaction(
            SwapFavoritesTransaction(
                sourceType,
                sourceId,
                sourceSheetOccurrenceId,
                targetType,
                targetId,
                targetSheetOccurrenceId
            )
        )
    }

    /**
     * The occurrence id is always part of the match, so a null id matches only favorites whose
     * sheetOccurrenceId is null.
     */
    fun queryFavoritesByType(
        businessId: Long,
        type: String,
        typeId: String,
        sheetOccurrenceId: String?
    ): RealmQuery<Favorite> {
        return dao.realm.queryFavorites()
            .whereAppId(businessId).whereType(type).whereTypeId(typeId).whereSheetOccurrenceId(sheetOccurrenceId)
    }

    fun queryFavoritesForApp(businessId: Long): RealmQuery<Favorite> {
        return dao.realm.queryFavorites().whereAppId(businessId)
    }

    /**
     * Ascending by sort, so the favorite added most recently, which got the highest sort value,
     * comes last.
     */
    fun queryFavoritesSorted(businessId: Long): RealmQuery<Favorite> {
        return dao.realm.queryFavorites().whereAppId(businessId)
            .whereActiveSheetOrCategory()
            .sortedAscending()
    }

    /**
     * Sheet favorites whose sheet link is set, with no active or group check.
     */
    fun queryFavoriteSheets(businessId: Long): RealmQuery<Favorite> {
        return dao.realm.queryFavorites().whereAppId(businessId).whereType(Favorite.FAVORITE_TYPE_SHEET).whereRef("sheet")
    }

    /**
     * Sheet and category types also require their link field to be null. Any other type is
     * filtered only by app id and type.
     */
    fun queryFavoritesOfType(businessId: Long, type: String): RealmQuery<Favorite> {
        val query = dao.realm.queryFavorites().whereAppId(businessId).whereType(type)
        if (type == Favorite.FAVORITE_TYPE_SHEET) {
            query.whereRefType("sheet")
        } else if (type == Favorite.categoryType) {
            query.whereRefType("category")
        }
        return query
    }

    companion object {
        /**
         * apply changes the receiver and returns that same query, so every helper builds on one
         * shared query instead of copying it.
         */
        private fun RealmQuery<Favorite>.whereAppId(businessId: Long): RealmQuery<Favorite> {
            return this.apply {
                equalTo("appId", businessId)
            }
        }

        private fun Realm.queryFavorites(): RealmQuery<Favorite> {
            return this.where(Favorite::class.java)
        }

        /**
         * A null argument is passed on to equalTo unchanged, so it matches rows where the field is
         * null.
         */
        private fun RealmQuery<Favorite>.whereSheetOccurrenceId(sheetOccurrenceId: String?): RealmQuery<Favorite> {
            return this.apply {
                equalTo("sheetOccurrenceId", sheetOccurrenceId)
            }
        }

        private fun RealmQuery<Favorite>.sortedAscending(): RealmQuery<Favorite> {
            return this.apply {
                sort("sort", Sort.ASCENDING)
            }
        }

        private fun RealmQuery<Favorite>.whereType(type: String): RealmQuery<Favorite> {
            return this.apply {
                equalTo("type", type)
            }
        }

        private fun RealmQuery<Favorite>.whereTypeId(typeId: String): RealmQuery<Favorite> {
            return this.apply {
                equalTo("typeId", typeId)
            }
        }

        private fun RealmQuery<Favorite>.whereRefType(refType: String): RealmQuery<Favorite> {
            return this.apply {
                isNull(refType)
            }
        }

        private fun RealmQuery<Favorite>.whereRef(ref: String): RealmQuery<Favorite> {
            return this.apply {
                isNotNull(ref)
            }
        }

        // Favorites pointing to an active sheet or to an active category, each limited to the allowed groups.
        private fun RealmQuery<Favorite>.whereActiveSheetOrCategory(): RealmQuery<Favorite> {
            // The outer group wraps the OR, so a condition added earlier, such as the app id,
            // applies to both branches and not only to the first.
            return this.apply {
                beginGroup()
                    beginGroup()
                        equalTo("type", Favorite.FAVORITE_TYPE_SHEET)
                        // Each branch checks its own type and uses the path prefix of its own link
                        // for the group restriction.
                        equalTo("sheet.active", true).restrictToAllowedGroups("sheet.")
                    endGroup()
                    or()
                    beginGroup()
                        equalTo("type", Favorite.categoryType)
                        equalTo("category.active", true).groupsAllowed("category.")
                    endGroup()
                endGroup()
            }
        }
    }
}
