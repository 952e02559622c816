/*
 * Realm transaction that marks the sheet saved and sets gameLevel to score, leaving locked as it
 * is.
 */
package app.data.dao

import app.content.model.ContentItem
import io.realm.Realm

internal class SheetScoreUpdater(private val sheetId: String, private val score: Int) : Realm.Transaction {
    override fun execute(realm: Realm) {
        realm.where(ContentItem::class.java)
            .equalTo("id", sheetId).findFirst()?.apply {
                if (!saved) saved = true
                if (gameLevel != score) gameLevel = score
            }
    }
}
