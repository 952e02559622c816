package app.content.model

import io.realm.RealmObject

/**
 * A proposed answer of a quiz: whether it is a right one, and whether the player chose it.
 */
open class QuizzAnswer(
    var answer: String = "",
    var correct: Boolean = false,
    var selected: Boolean = false
) : RealmObject()
