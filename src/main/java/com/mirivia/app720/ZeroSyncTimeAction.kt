/*
 * Realm transaction that sets the first BusinessProfile's timestamp to 0; it does nothing when no
 * profile exists.
 */
package com.mirivia.app720

import app.content.model.BusinessProfile
import io.realm.Realm

object ZeroSyncTimeAction : Realm.Transaction {
    override fun execute(realm: Realm) {
        val businessProfile = realm.where(BusinessProfile::class.java).findFirst()
        businessProfile?.timestamp = 0
    }
}
