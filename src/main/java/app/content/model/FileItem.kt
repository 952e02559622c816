package app.content.model

import io.realm.RealmObject

/**
 * A file (document) of a sheet.
 */
open class FileItem(
    var name: String = "",
    var url: String = "",
    var title: String = "",
    var extension: String = ""
) : RealmObject()
