package app.content.model

import io.realm.RealmObject

/**
 * A tag of a taxonomy (SheetStep), given to sheets.
 */
open class SheetTag2(
    var id: Long = 0,
    var taxonomyId: Int = 0,
    var title: String = "",
    var titleSearch: String = "",
    var position: Int = 0,
    // Index into the app's colours
    var colorIndex: Int = 0
) : RealmObject()
