/*
 * Declares a Realm query for Stat objects selected by id.
 */
package app.repository

import app.content.model.Stat

import io.realm.RealmQuery

interface StatQueries {
    fun queryStatById(statId: Long): RealmQuery<Stat>
}
