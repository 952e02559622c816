package app.content.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * A product variation type (e.g. size).
 */
open class Division(
    @PrimaryKey var id: Long = 0,
    var name: String = ""
) : RealmObject()
