/*
 * Declares a Realm query for survey items selected by listing id and item id.
 */
package app.repository

import app.content.model.SurveyItem

import io.realm.RealmQuery

interface ItemQueries {
    fun queryItems(listingId: Long, itemId: Long): RealmQuery<SurveyItem>
}
