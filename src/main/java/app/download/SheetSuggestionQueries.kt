package app.download

import app.content.model.SheetLink

import io.realm.Realm
import io.realm.RealmQuery

/**
 * Query all sheet suggestions with no sheet reference.
 *
 * @return The [RealmQuery].
 */
fun Realm.querySheetSuggestionsWithNoSheetReference(): RealmQuery<SheetLink> {
    // Matches SheetLink rows whose sheet link is unset, including links nulled by deletion.
    return where(SheetLink::class.java).isNull("sheet")
}
