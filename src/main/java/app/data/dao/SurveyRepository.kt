package app.data.dao

import app.content.model.SheetPhoto
import app.download.deleteAllSubObjectsOrClearReferencesFromRealm
import app.download.nextPrimaryKey
import app.repository.SurveyQueries
import io.realm.Realm
import io.realm.RealmQuery
import java.util.Date

/** Repository for survey data and related queries (SheetPhoto surveys) */
class SurveyRepository(private val dao: AppDao) : SurveyQueries {

    /** Query for an unfinished survey by app and survey ID */
    override fun querySurveysForUser(appId: Long, surveyId: Long): RealmQuery<SheetPhoto> =
        querySurveys(dao.realm)
            .applyFinishedFilter(false)
            .applyAppIdFilter(appId)
            .applyIdFilter(surveyId)

    /** Query for finished surveys associated with a specific app before a certain date */
    override fun querySurveysBeforeDate(appId: Long, date: Date): RealmQuery<SheetPhoto> =
        querySurveys(dao.realm)
            .applyFinishedFilter(true)
            .applyAppIdFilter(appId)
            .applyBeforeDateFilter(date)

    /** Delete finished surveys associated with an app before a given date */
    override fun deleteSurveysBeforeDate(
        appId: Long,
        date: Date,
        onSuccess: (() -> Unit)?,
        onError: ((Throwable) -> Unit)?
    ) {
        // Callbacks are wrapped only when given, so a null one reaches Realm as null and that
        // outcome is simply not reported.
        dao.realm.executeTransactionAsync(
            DeleteFinishedSurveysTransaction(appId, date),
            onSuccess?.let { SuccessAdapter(it) },
            onError?.let { ErrorAdapter(it) }
        )
    }

    /** Create a new survey for an app and return its first unfinished survey */
    fun createSurvey(appId: Long): SheetPhoto? {
        // Synchronous, so the new row is committed before the lookup below, which returns the
        // first unfinished survey for the app, not necessarily the one just created.
        dao.realm.executeTransaction(CreateSurveyTransaction(appId))
        return dao.surveyQueries.findUnfinishedByAppId(appId).findFirst()
    }

    /** Mark a survey as finished */
    fun markFinished(appId: Long, surveyId: Long, onSuccess: () -> Unit) {
        dao.realm.executeTransactionAsync(
            MarkSurveyFinishedTransaction(appId, surveyId),
            SuccessAdapter(onSuccess),
            null
        )
    }

    // Queries
    /** Query for all finished surveys */
    fun findFinished(): RealmQuery<SheetPhoto> =
        querySurveys(dao.realm).applyFinishedFilter(true)

    /** Query for unfinished surveys associated with a specific app ID */
    fun findUnfinishedByAppId(appId: Long): RealmQuery<SheetPhoto> =
        querySurveys(dao.realm)
            .applyFinishedFilter(false)
            .applyAppIdFilter(appId)

    // Internal transactions
    private class CreateSurveyTransaction(private val appId: Long) : Realm.Transaction {
        // The key is computed inside this transaction; only appId is set, and every other field
        // keeps its model default.
        override fun execute(realm: Realm) {
            realm.createObject(
                SheetPhoto::class.java,
                realm.nextPrimaryKey(SheetPhoto::class.java, "id")
            ).appId = appId
        }
    }

    private class DeleteFinishedSurveysTransaction(
        private val appId: Long,
        private val date: Date
    ) : Realm.Transaction {
        override fun execute(realm: Realm) {
            // A new AppDao over the transaction's realm is used because async transactions run on
            // a background thread and Realm instances are confined to their own thread.
            AppDao(realm).surveyQueries.querySurveysBeforeDate(appId, date).findAll().forEach {
                // Sub-objects are removed first, while the survey's links can still be followed.
                it.deleteAllSubObjectsOrClearReferencesFromRealm()
                it.deleteFromRealm()
            }
        }
    }

    private class MarkSurveyFinishedTransaction(
        private val appId: Long,
        private val surveyId: Long
    ) : Realm.Transaction {
        /**
         * Only an unfinished survey matching both appId and surveyId is flagged; if none matches,
         * the transaction commits with no change.
         */
        override fun execute(realm: Realm) {
            AppDao(realm)
                .surveyQueries.querySurveysForUser(appId, surveyId).findFirst()
                ?.finished = true
        }
    }

    // Internal helpers
    private fun querySurveys(realm: Realm): RealmQuery<SheetPhoto> =
        realm.where(SheetPhoto::class.java)

    private fun RealmQuery<SheetPhoto>.applyIdFilter(id: Long): RealmQuery<SheetPhoto> = equalTo("id", id)

    private fun RealmQuery<SheetPhoto>.applyFinishedFilter(finished: Boolean): RealmQuery<SheetPhoto> =
        equalTo("finished", finished)

    private fun RealmQuery<SheetPhoto>.applyAppIdFilter(appId: Long): RealmQuery<SheetPhoto> =
        equalTo("appId", appId)

    /**
     * Strictly earlier: a survey dated exactly at date is kept.
     */
    private fun RealmQuery<SheetPhoto>.applyBeforeDateFilter(date: Date): RealmQuery<SheetPhoto> =
        lessThan("date", date)
}
