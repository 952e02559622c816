/*
 * Realm extension functions that start App queries, either unfiltered or matched on the id field.
 */
package app.download

import app.content.model.App
import io.realm.Realm
import io.realm.RealmQuery

fun Realm.queryApp(id: Long): RealmQuery<App> {
    return this.where(App::class.java).equalTo("id", id)
}

fun Realm.queryApps(): RealmQuery<App> {
    return this.where(App::class.java)
}
