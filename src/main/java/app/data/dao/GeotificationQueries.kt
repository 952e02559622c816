/*
 * Looks up geotification conditions in Realm. Single lookups and the active list both keep only
 * active rows allowed by the group restriction, while the full query applies no filter.
 */
package app.data.dao

import app.download.groupsAllowed as restrictToAllowedGroups
import app.content.model.Condition
import io.realm.Realm
import io.realm.RealmQuery

class GeotificationQueries(private val dao: AppDao) {
    /**
     * Returns null when the id is unknown, inactive or outside the allowed groups.
     */
    fun findGeotification(geotificationId: Long): Condition? {
        return dao.realm.queryGeotifications().whereId(geotificationId).whereActive().restrictToAllowedGroups().findFirst()
    }

    /**
     * Every condition, including inactive and group-restricted ones.
     */
    fun queryAllGeotifications(): RealmQuery<Condition> {
        return dao.realm.queryGeotifications()
    }

    fun queryActiveGeotifications(): RealmQuery<Condition> {
        return dao.realm.queryGeotifications().whereActive().restrictToAllowedGroups()
    }

    private fun RealmQuery<Condition>.whereId(geotificationId: Long): RealmQuery<Condition> {
        return this.apply {
            equalTo("id", geotificationId)
        }
    }

    private fun RealmQuery<Condition>.whereActive(): RealmQuery<Condition> {
        return this.apply {
            equalTo("active", true)
        }
    }

    private fun Realm.queryGeotifications(): RealmQuery<Condition> {
        return this.where(Condition::class.java)
    }
}
