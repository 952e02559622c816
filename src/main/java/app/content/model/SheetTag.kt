package app.content.model

import io.realm.RealmObject

/**
 * A category a sheet belongs to, with the sheet's position in it and the category's name (used by
 * the tag sort).
 */
open class SheetTag(
    var categoryId: String = "",
    var name: String = "",
    var position: Int = 0
) : RealmObject()
