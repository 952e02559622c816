package com.mirivia.app720.helper

import app.shared.core.data.dao.AppDao
import io.realm.Realm

object RealmHelper {

    private val TAG = "RealmHelper"

    /**
     * Exceptions from the job are logged and swallowed, so callers cannot tell whether it ran.
     */
    fun executeInRealm(job: (AppDao) -> Unit) {
        var realm: Realm? = null
        try {
            realm = Realm.getDefaultInstance()
            job(AppDao(realm))
        } catch (e: Exception) {
            l.a.a.a(TAG).b(e.localizedMessage ?: e.message ?: "Error")
        } finally {
            // Runs even after a failure; realm stays null only if getDefaultInstance itself threw.
            realm?.close()
        }
    }
}
