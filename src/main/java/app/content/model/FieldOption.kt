/*
 * Realm-stored pair of key and value strings, with no primary key.
 */
package app.content.model

import io.realm.RealmObject

open class FieldOption(
        var key: String = "",
        var value: String = ""
) : RealmObject()
