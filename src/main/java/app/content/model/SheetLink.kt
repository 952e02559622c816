/*
 * Realm-stored link pairing a sheet id string with an optional ContentItem.
 */
package app.content.model

import io.realm.RealmObject

open class SheetLink(
        var sheetId: String = "",
        var sheet: ContentItem? = null
) : RealmObject()
