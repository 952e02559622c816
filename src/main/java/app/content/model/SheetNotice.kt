/*
 * Realm record of unsent form answers. Its three getters give the uploads other names for id,
 * appId and entries without adding stored columns.
 */
package app.content.model

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * The answers to one form (appId is the form's id), kept until they are sent.
 */
open class SheetNotice(
    @PrimaryKey var id: Long = 0,
    var appId: Long = 0,
    var entries: RealmList<SheetNoticeEntry> = RealmList()
) : RealmObject() {
    // The names the uploads read them under (CronLifecycle)
    val localId: Long get() = id
    val formId: Long get() = appId
    val fields: RealmList<SheetNoticeEntry> get() = entries
}
