/*
 * Removes everything imported under one imio root in a single transaction. It first clears the
 * root's expiryDate. Then it deletes every imio-source Category and ContentItem tagged with that
 * root id, together with its sub-objects.
 */
package app.data.dao

import app.content.model.Category
import app.content.model.DataSource
import app.content.model.ContentItem
import app.download.deleteAllSubObjectsOrClearReferencesFromRealm
import io.realm.Realm

internal class ClearCategoriesTransaction(
    private val categoryImioRootId: String
) : Realm.Transaction {

    override fun execute(realmTransaction: Realm) {
        realmTransaction.where(Category::class.java)
            .equalTo("id", categoryImioRootId)
            .findFirst()?.expiryDate = null

        realmTransaction.where(Category::class.java)
            .equalTo("source", DataSource.sourceImio())
            .equalTo("categoryImioRootId", categoryImioRootId)
            .findAll().forEach { category ->
                category.deleteAllSubObjectsOrClearReferencesFromRealm()
                // Sub-objects are handled first because a record can no longer be read after
                // deleteFromRealm.
                category.deleteFromRealm()
            }

        realmTransaction.where(ContentItem::class.java)
            .equalTo("source", DataSource.sourceImio())
            .equalTo("categoryImioRootId", categoryImioRootId)
            .findAll().forEach { sheet ->
                sheet.deleteAllSubObjectsOrClearReferencesFromRealm()
                sheet.deleteFromRealm()
            }
    }
}
