/*
 * Returns an unexecuted query for Division rows whose id equals the given value.
 */
package app.download

import app.content.model.Division
import io.realm.Realm
import io.realm.RealmQuery

fun Realm.queryProductVariationType(id: Long): RealmQuery<Division> {
    return where(Division::class.java).apply {
        equalTo("id", id)
    }
}
