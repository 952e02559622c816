/*
 * Realm transaction that stores a saved image path on the sheet with the given id, writing only
 * when it differs.
 */
package app.data.dao

import app.content.model.ContentItem
import io.realm.Realm

internal class SheetPathUpdater(private val sheetId: String, private val path: String) : Realm.Transaction {
    override fun execute(realm: Realm) {
        realm.where(ContentItem::class.java)
            .equalTo("id", sheetId).findFirst()?.apply {
                if (gameImageSavedPath != path) gameImageSavedPath = path
            }
    }
}
