package app.content.model

import io.realm.RealmObject

/**
 * A file the action button of a sheet opens.
 */
open class ButtonActionFile(
    var name: String = "",
    var url: String = ""
) : RealmObject()
