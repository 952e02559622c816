package app.content.model

import io.realm.RealmObject

/**
 * A photo of a technical sheet.
 */
open class TechSheetMedia(
    var url: String = "",
    var title: String = ""
) : RealmObject()
