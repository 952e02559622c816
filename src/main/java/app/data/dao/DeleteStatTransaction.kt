package app.data.dao

import io.realm.Realm
import java.util.Date

/**
 * Transaction to delete the stats of an application recorded before a date.
 *
 */
internal class DeleteStatTransaction(
    private val appId : Long,
    private val date : Date
) : Realm.Transaction {

    override fun execute(realm: Realm) {
        // A new AppDao is built on the transaction's own realm, because the async transaction does
        // not run on the caller's realm.
        AppDao(realm)
            .statDao
            .getStatsForAppBefore(appId, date)
            .findAll()
            .deleteAllFromRealm()
    }
}
