/*
 * Runs a job on an AppDao over the default Realm, logs and swallows any Exception, and always
 * closes the instance.
 */
package com.mirivia.app720.helper

import app.data.dao.AppDao
import timber.log.Timber
import io.realm.Realm

object RealmHelper {

    private val TAG = "RealmHelper"

    fun executeInRealm(job: (AppDao) -> Unit) {
        var realm: Realm? = null
        try {
            realm = Realm.getDefaultInstance()
            job(AppDao(realm))
        } catch (e: Exception) {
            Timber.tag(TAG).e(e.localizedMessage ?: e.message ?: "Error")
        } finally {
            // The null check covers a failed getDefaultInstance.
            realm?.close()
        }
    }
}
