/*
 * Realm transaction that marks the sheet with the given id saved and locked and stores score in
 * gameLevel, writing each field only when its value changes.
 */
package app.data.dao

import app.content.model.ContentItem
import io.realm.Realm

internal class SheetProgressUpdater(private val sheetId: String, private val score: Int) : Realm.Transaction {
    override fun execute(realm: Realm) {
        realm.where(ContentItem::class.java)
            .equalTo("id", sheetId).findFirst()?.apply {
                if (!saved) saved = true
                if (!locked) locked = true
                if (gameLevel != score) gameLevel = score
            }
    }
}
