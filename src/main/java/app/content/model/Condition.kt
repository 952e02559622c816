/*
 * Realm-persisted condition keyed by id, with active and negated flags, minimum and maximum
 * numeric bounds, count limits, optional start and end Notification2 links, and two Group lists.
 */
package app.content.model

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Condition(
        @PrimaryKey var id: Long = 0,
        var active: Boolean = false,
        var negated: Boolean = false,
        var minimum: Double = 0.0,
        var maximum: Double = 0.0,
        var minCount: Int = 0,
        var maxCount: Int = 0,
        var startOperator: Notification2? = null,
        var endOperator: Notification2? = null,
        var groupsAllOf: RealmList<Group> = RealmList(),
        var groupsOneOf: RealmList<Group> = RealmList()
) : RealmObject() {
    /**
     * Integer markers -1 and 0; the count fields here default to 0, matching DEFAULT.
     */
    companion object {
        val UNSET = -1
        val DEFAULT = 0
    }
}
