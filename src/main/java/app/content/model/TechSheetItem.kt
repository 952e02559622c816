package app.content.model

import io.realm.RealmObject

/**
 * A client of a technical sheet.
 */
open class TechSheetItem(
    var id: String = "",
    var label: String = ""
) : RealmObject()
