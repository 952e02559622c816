package app.download

import app.content.model.Score

import io.realm.Realm
import io.realm.RealmQuery

/**
 * Query all sheet variation options with no variation option reference.
 *
 * @return The [RealmQuery].
 */
fun Realm.querySheetProductVariationOptionsWithNoVariationOptionReference(): RealmQuery<Score> {
    // Matches Score rows whose owner link (variation option) is unset, including links nulled by deletion.
    return where(Score::class.java).isNull("owner")
}
