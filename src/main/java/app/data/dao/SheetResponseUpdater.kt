/*
 * Realm transaction that marks the sheet saved, sets locked to match done and stores the user's
 * response text, writing each field only when it differs; an unknown id changes nothing.
 */
package app.data.dao

import app.content.model.ContentItem
import io.realm.Realm

internal class SheetResponseUpdater(private val sheetId: String, private val done: Boolean, private val response: String) : Realm.Transaction {
    override fun execute(realm: Realm) {
        realm.where(ContentItem::class.java)
            .equalTo("id", sheetId).findFirst()?.apply {
                if (!saved) saved = true
                if (!locked && done) locked = true
                else if (locked && !done) locked = false
                if (gameUserResponse != response) gameUserResponse = response
            }
    }
}
