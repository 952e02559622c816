/*
 * One content view, stored until sent. type takes a companion value, id is not a primary key, and
 * date defaults to when the record is built.
 */
package app.content.model

import io.realm.RealmObject
import java.util.Date

/**
 * One view of a content (its type and id) in an app, kept until it is sent.
 */
open class StatRecord(
    var id: Long = 0,
    var type: String = "",
    var appId: Long = 0,
    var date: Date = Date()
) : RealmObject() {
    companion object {
        val typeCategory = "category"
        val typePage = "page"
        val typeEvent = "event"
        val typePoi = "poi"
        val typeAd = "ad"
    }
}
