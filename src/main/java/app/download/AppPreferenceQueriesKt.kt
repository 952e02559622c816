/*
 * Extension functions on Realm that start BusinessProfile queries, either unfiltered or filtered
 * on localId being equal or not equal to a given id.
 */
package app.download

import app.content.model.BusinessProfile
import io.realm.Realm
import io.realm.RealmQuery

/**
 * Unfiltered; callers add their own conditions.
 */
fun Realm.queryAppPreference(): RealmQuery<BusinessProfile> {
    return this.where(BusinessProfile::class.java)
}

/**
 * Matches the "localId" field (the app id).
 */
fun Realm.queryAppPreference(applicationId: Long): RealmQuery<BusinessProfile> {
    return this.where(BusinessProfile::class.java).equalTo("localId", applicationId)
}

fun Realm.queryNotAppPreference(applicationId: Long): RealmQuery<BusinessProfile> {
    return this.where(BusinessProfile::class.java).notEqualTo("localId", applicationId)
}
