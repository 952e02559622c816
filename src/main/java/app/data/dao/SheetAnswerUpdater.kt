/*
 * Realm transaction that marks a sheet saved, sets locked to equal done, and copies selection
 * flags onto its stored quiz answers; an unknown id changes nothing.
 */
package app.data.dao

import app.content.model.ContentItem
import io.realm.Realm

internal class SheetAnswerUpdater(
    private val sheetId: String,
    private val done: Boolean,
    private val answers: List<Pair<String, Boolean>>
) : Realm.Transaction {
    override fun execute(realm: Realm) {
        realm.where(ContentItem::class.java)
            .equalTo("id", sheetId).findFirst()?.apply {
                if (!saved) saved = true
                if (!locked && done) locked = true
                else if (locked && !done) locked = false
                // Stored answers are matched by answer text and the first matching pair wins;
                // unmatched answers keep their flag.
                buttonQuizzAnswers.forEach { answer ->
                    answers.find { it.first == answer.answer }?.let { answer.selected = it.second }
                }
            }
    }
}
