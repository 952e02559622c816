package app.content.model

import io.realm.RealmObject

/**
 * An image of a sheet's game (memory cards, puzzle).
 */
open class ButtonGameImage(
    var fileName: String = "",
    var url: String = ""
) : RealmObject()
