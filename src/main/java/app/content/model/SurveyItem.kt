/*
 * One survey answer, linking its survey and question by id. response holds the free text or, for
 * an emoticon question, one of the companion strings. date defaults to creation time.
 */
package app.content.model

import io.realm.RealmObject
import java.util.Date

/**
 * The answer to one survey question.
 */
open class SurveyItem(
    var surveyId: Long = 0,
    var questionId: Long = 0,
    var response: String = "",
    var date: Date = Date()
) : RealmObject() {
    companion object {
        // Answers of the emoticon questions
        val EMOTICON_NONE = "none"
        val EMOTICON_DISSATISFIED = "dissatisfied"
        val EMOTICON_NEUTRAL = "neutral"
        val EMOTICON_SATISFIED = "satisfied"
    }
}
