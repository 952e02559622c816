package app.content.model

import io.realm.RealmList
import io.realm.RealmObject

/**
 * A taxonomy: a titled, ordered group of the tags (steps) that sheets can carry.
 */
open class SheetStep(
    var id: Int = 0,
    var title: String = "",
    var position: Int = 0,
    var steps: RealmList<SheetTag2> = RealmList()
) : RealmObject()
