package app.content.model

import io.realm.RealmObject

/**
 * The value of a technical sheet row for one client (a null client is the value for all).
 */
open class TechSheetCell(
    var clientId: String? = null,
    var value: String? = null
) : RealmObject()
