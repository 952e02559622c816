/*
 * Looks up Brand rows by id and returns the query unexecuted.
 */
package app.download

import app.content.model.Brand
import io.realm.Realm
import io.realm.RealmQuery

fun Realm.queryProductVariationOption(id: Long): RealmQuery<Brand> {
    return where(Brand::class.java).apply {
        equalTo("id", id)
    }
}
