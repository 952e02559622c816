package app.content.model

import io.realm.RealmObject

/**
 * An e-mail address of a sheet.
 */
open class Mail(
    var label: String = "",
    var value: String = "",
    var type: String = ""
) : RealmObject()
