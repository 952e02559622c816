package app.data.dao

import app.content.model.BusinessProfile
import app.content.model.StatRecord
import io.realm.Realm

/**
 * Transaction to record a stat for an application.
 *
 */
internal class ClearStatTransaction(
    private val type: String,
    private val appId: Long
) : Realm.Transaction {

    override fun execute(realm: Realm) {
        // A stat is only written when a BusinessProfile exists. It takes the localId of the first
        // profile found as its app; the given appId is the id of the content viewed.
        realm.where(BusinessProfile::class.java)
            .findFirst()?.let { result ->
                realm.createObject(StatRecord::class.java).apply {
                    appId = result.localId
                    type = this@ClearStatTransaction.type
                    id = this@ClearStatTransaction.appId
                }
            }
    }
}
