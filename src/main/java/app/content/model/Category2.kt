package app.content.model

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * Adding a Score to options makes this category appear in that Score's items.
 */
open class Category2(
    @PrimaryKey var key: Long = 0,
    var options: RealmList<Score> = RealmList(),
    var division: Division? = null
) : RealmObject() {
    // The name the cart reads the options under
    val scores: RealmList<Score> get() = options
}
