package app.data.dao

import app.content.model.Stat
import app.repository.StatQueries
import io.realm.Realm
import io.realm.RealmQuery
import io.realm.Sort

/** Repository for survey questions (Stat items used as survey questions) */
class SurveyQuestionRepository(private val dao: AppDao) : StatQueries {

    /** Query for a single active survey question by ID */
    override fun queryStatById(questionId: Long): RealmQuery<Stat> =
        querySurveyQuestions(dao.realm)
            .applyActiveFilter()
            .applyIdFilter(questionId)

    /** Query for all active survey questions, sorted */
    fun findAllSorted(): RealmQuery<Stat> =
        querySurveyQuestions(dao.realm)
            .applyActiveFilter()
            .applySortAscending()

    // Base query
    private fun querySurveyQuestions(realm: Realm): RealmQuery<Stat> =
        realm.where(Stat::class.java)

    // Field filters
    private fun RealmQuery<Stat>.applyIdFilter(id: Long): RealmQuery<Stat> = equalTo("id", id)

    /**
     * Inactive questions are excluded from every lookup here, so queryStatById returns nothing for
     * a deactivated ID even while the row still exists.
     */
    private fun RealmQuery<Stat>.applyActiveFilter(): RealmQuery<Stat> = equalTo("active", true)

    // Ordering
    private fun RealmQuery<Stat>.applySortAscending(): RealmQuery<Stat> =
        sort("sort", Sort.ASCENDING)
}
