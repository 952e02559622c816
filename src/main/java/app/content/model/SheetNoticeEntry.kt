package app.content.model

import io.realm.RealmObject

/**
 * The answer to one field of a form.
 */
open class SheetNoticeEntry(
    var fieldId: Long = 0,
    var type: String = "",
    var value: String = ""
) : RealmObject()
