package app.content.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * A product variation option (e.g. large).
 */
open class Brand(
    @PrimaryKey var id: Long = 0,
    var name: String = ""
) : RealmObject()
