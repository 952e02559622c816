/*
 * One survey question as a Realm record. Its type string is compared with TYPE_FREE_TEXT, the only
 * question type named here.
 */
package app.content.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * A question of the satisfaction survey.
 */
open class Stat(
    @PrimaryKey var id: Long = 0,
    var active: Boolean = false,
    var sort: Int = 0,
    var type: String = "",
    var title: String = "",
    var body: String = ""
) : RealmObject() {
    companion object {
        val TYPE_FREE_TEXT = "free_text"
    }
}
