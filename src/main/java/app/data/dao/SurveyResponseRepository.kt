/*
 * Reads and writes survey answers as SurveyItem records keyed by survey ID and question ID.
 * saveResponse passes plain values to an asynchronous Realm transaction. That transaction checks
 * that the survey and the question exist, reuses or creates the matching item, overwrites its
 * fields and links it into the survey's item list.
 */
package app.data.dao

import app.content.model.SurveyItem
import app.repository.ItemQueries
import io.realm.Realm
import io.realm.RealmQuery
import java.util.Date

/** Repository for survey responses (SurveyItems linked to SheetPhoto/Stat) */
class SurveyResponseRepository(private val dao: AppDao) : ItemQueries {

    /** Query for a response */
    override fun queryItems(
        surveyId: Long,
        questionId: Long): RealmQuery<SurveyItem> =
        queryResponses(dao.realm)
            .applySurveyIdFilter(surveyId)
            .applyQuestionIdFilter(questionId)

    /** Save or update a response */
    fun saveResponse(
        appId: Long,
        surveyId: Long,
        questionId: Long,
        response: String,
        onSuccess: (() -> Unit)?) {
        dao.realm.executeTransactionAsync(
            SaveSurveyResponseTransaction(appId, surveyId, questionId, response),
            onSuccess?.let { SuccessCallbackAdapter3(it) },
            null
        )
    }

    private class SaveSurveyResponseTransaction(
        private val appId: Long,
        private val surveyId: Long,
        private val questionId: Long,
        private val response: String): Realm.Transaction {
        override fun execute(realm: Realm) {
            // The transaction runs on a background Realm, so queries go through an AppDao built on
            // that instance rather than the caller's.
            val surveyDao = AppDao(realm)

            // If either query finds nothing, execute returns without writing; the transaction
            // still ends normally, so onSuccess is still called.
            val survey = surveyDao.surveyQueries.querySurveysForUser(appId, surveyId).findFirst() ?: return
            val question = surveyDao.statQueries.queryStatById(questionId).findFirst() ?: return

            // Find existing response or create new one
            val surveyResponse = surveyDao.itemQueries.queryItems(surveyId, questionId).findFirst()
                ?: realm.createObject(SurveyItem::class.java)

            // Both reused and new items get every field overwritten, and date is reset, so saving
            // again refreshes the timestamp.
            surveyResponse.apply {
                this.surveyId = this@SaveSurveyResponseTransaction.surveyId
                this.questionId = this@SaveSurveyResponseTransaction.questionId
                this.response = this@SaveSurveyResponseTransaction.response
                date = Date()
            }

            // Only add if not already in list
            if (!survey.items.contains(surveyResponse)) {
                // The contains check means re-saving question 4 of survey 9 updates the same
                // linked item instead of appending it twice.
                survey.items.add(surveyResponse)
            }
        }
    }

    // Internal helpers
    private fun queryResponses(realm: Realm): RealmQuery<SurveyItem> =
        realm.where(SurveyItem::class.java)

    private fun RealmQuery<SurveyItem>.applySurveyIdFilter(surveyId: Long): RealmQuery<SurveyItem> =
        equalTo("surveyId", surveyId)

    private fun RealmQuery<SurveyItem>.applyQuestionIdFilter(questionId: Long): RealmQuery<SurveyItem> =
        equalTo("questionId", questionId)

}
