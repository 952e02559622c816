package app.content.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * Keeps the seen flag of a message by its id, so it survives the message being replaced.
 */
open class MessageState(
    @PrimaryKey var id: String = "",
    var seen: Boolean = false
) : RealmObject()
