package app.content.model

import io.realm.RealmObject

/**
 * A phone number of a sheet.
 */
open class Phone(
    var label: String = "",
    var value: String = "",
    var type: String = ""
) : RealmObject()
