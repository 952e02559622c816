package app.content.model

import io.realm.RealmObject
import io.realm.RealmResults
import io.realm.annotations.LinkingObjects
import io.realm.annotations.PrimaryKey

/**
 * Realm fills items from Category2.options on its own; it is read-only and never set directly.
 */
open class Score(
    @PrimaryKey var key: Long = 0,
    var weight: Float = 0f,
    var owner: Brand? = null,
    // Back-link to the categories whose option lists contain this score
    @LinkingObjects("options") val items: RealmResults<Category2>? = null
) : RealmObject()
