/*
 * Reads, records and prunes StatRecord rows through the AppDao's realm. Writes run as async Realm
 * transactions. deleteStatsBeforeDate passes DeleteStatTransaction, which calls
 * getStatsForAppBefore on a new AppDao over the background realm, and it wraps the optional
 * callbacks only when they are given.
 */
package app.data.dao

import app.content.model.StatRecord
import app.repository.StatsCleaner
import io.realm.Realm
import io.realm.RealmQuery
import java.util.Date

class StatDao(
    private val dao: AppDao
) : StatsCleaner {
    private fun RealmQuery<StatRecord>.filterByAppId(appId : Long) = apply {
        equalTo("appId", appId)
    }

    private fun RealmQuery<StatRecord>.filterByDate(date : Date) = apply {
        lessThan("date", date)
    }

    private fun Realm.queryStat() = where(StatRecord::class.java)

    override fun deleteStatsBeforeDate(
        appId: Long,
        date: Date,
        onSuccess: (() -> Unit)?,
        onError: ((Throwable) -> Unit)?
    ) {
        dao.realm.executeTransactionAsync(
            DeleteStatTransaction(appId, date),
            onSuccess?.let { SuccessCallbackAdapter2(it) },
            onError?.let { ErrorCallbackAdapter2(it) }
        )
    }

    fun saveStat(type: String, appId: Long) {
        dao.realm.executeTransactionAsync(ClearStatTransaction(type, appId))
    }

    fun getAllStats(): RealmQuery<StatRecord> = dao.realm.queryStat()

    /**
     * Matches rows with the given appId and a date strictly before date; the caller runs findAll.
     */
    fun getStatsForAppBefore(appId: Long, date: Date): RealmQuery<StatRecord> = dao.realm.queryStat()
        .filterByAppId(appId)
        .filterByDate(date)
}
