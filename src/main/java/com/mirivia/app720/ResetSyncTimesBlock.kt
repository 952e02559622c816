/*
 * Function object that zeroes the stored BusinessProfile timestamp inside a transaction on the
 * DAO's Realm.
 */
package com.mirivia.app720

import app.data.dao.AppDao

object ResetSyncTimesBlock : Function1<AppDao, Unit> {

    override fun invoke(daoFiles: AppDao) {
        resetSyncTimes(daoFiles)
    }

    fun resetSyncTimes(daoFiles: AppDao) {
        daoFiles.realm.executeTransaction(ZeroSyncTimeAction)
    }
}
