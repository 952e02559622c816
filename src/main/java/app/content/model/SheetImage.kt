package app.content.model

import io.realm.RealmObject

/**
 * A photo of a sheet (or of a category), in three sizes; the main one is shown first.
 */
open class SheetImage(
    var title: String = "",
    var url: String = "",
    var thumbnailUrl: String = "",
    var largeUrl: String = "",
    var fileName: String = "",
    var copyright: String = "",
    var isMain: Boolean = false,
    var sheetId: String = "",
    var position: Int = 0
) : RealmObject()
