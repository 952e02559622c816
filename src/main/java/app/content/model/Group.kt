package app.content.model

import io.realm.RealmObject

/**
 * One user group id, in a user's groups or in the groups a content requires.
 */
open class Group(
    var id: String = ""
) : RealmObject()
