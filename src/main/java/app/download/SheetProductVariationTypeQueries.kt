package app.download

import app.content.model.Category2

import io.realm.Realm
import io.realm.RealmQuery

/**
 * Query all sheet variation types with no variation type reference.
 *
 * @return The [RealmQuery].
 */
fun Realm.querySheetProductVariationTypesWithNoVariationTypeReference(): RealmQuery<Category2> {
    // Matches Category2 rows whose division link (variation type) is unset, including links nulled by
    // deletion.
    return where(Category2::class.java).isNull("division")
}
