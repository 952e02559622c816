package app.content.model

import io.realm.RealmObject

/**
 * A web link of a sheet.
 */
open class SheetRelation(
    var url: String = "",
    var label: String = "",
    var type: String = ""
) : RealmObject()
