/*
 * Declares Realm queries over SheetPhoto records within an app, either for one user or before a
 * date. It also declares deletion of the records before a date, with optional success and error
 * callbacks that default to null.
 */
package app.repository

import app.content.model.SheetPhoto

import io.realm.RealmQuery

import java.util.Date

interface SurveyQueries {
    fun querySurveysForUser(appId: Long, userId: Long): RealmQuery<SheetPhoto>
    fun querySurveysBeforeDate(appId: Long, date: Date): RealmQuery<SheetPhoto>
    fun deleteSurveysBeforeDate(appId: Long, date: Date,
                                onSuccess: (() -> Unit)? = null,
                                onError: ((Throwable) -> Unit)? = null)
}
