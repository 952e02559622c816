/*
 * Runs after the device finishes booting, on either the standard boot-completed action or the
 * quickboot power-on action. It flags geofences for refresh and hands GeofenceHelper a geofencing
 * client to rebuild them. It then passes BootRestoreAction to RealmHelper, which reschedules
 * favourite notifications for the first stored BusinessProfile.
 */
package com.mirivia.app720.app.features.bootup

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.content.model.BusinessProfile
import app.data.dao.AppDao
import com.mirivia.app720.MyApplication
import com.mirivia.app720.app.features.geofence.GeofenceHelper
import com.mirivia.app720.helper.NotificationHelper
import com.mirivia.app720.helper.RealmHelper
import com.google.android.gms.location.LocationServices

class App360BootUpBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // Does nothing for a null intent, for any other action, or when the application object
        // isn't MyApplication, since the preference manager is read from that object.
        if (intent != null && (intent.action == BOOT_COMPLETED_ACTION || intent.action == QUICKBOOT_POWERON_ACTION) && context.applicationContext is MyApplication) {
            val myApplication = context.applicationContext as MyApplication
            val preferenceManager = myApplication.preferenceManager
            // Flags geofences for refresh before refreshGeofences receives the same preference
            // manager.
            preferenceManager.setNeedRefreshGeofences(true)
            val appContext = context.applicationContext
            // The client is built from the application context, so it does not hold on to the
            // receiver's short-lived context.
            val geofencingClient = LocationServices.getGeofencingClient(context.applicationContext)
            GeofenceHelper.refreshGeofences(appContext, geofencingClient, preferenceManager)
            RealmHelper.executeInRealm(BootRestoreAction(context))
        }
    }

    /**
     * A function object so RealmHelper.executeInRealm can run it with an AppDao; it keeps the
     * Context that NotificationHelper needs.
     */
    private class BootRestoreAction(private val context: Context) :
        (AppDao) -> Unit {
        fun restoreGeofences(dao: AppDao) {
            // Only the first BusinessProfile in the Realm is used; if none is stored, no
            // favourites are rescheduled.
            val businessProfile =
                dao.realm.where(BusinessProfile::class.java).findFirst() as BusinessProfile?
            if (businessProfile != null) {
                NotificationHelper.rescheduleFavorites(
                    context,
                    dao,
                    businessProfile.localId
                )
            }
        }

        override operator fun invoke(p1: AppDao) {
            restoreGeofences(p1)
        }
    }

    companion object {
        private const val BOOT_COMPLETED_ACTION = "android.intent.action.BOOT_COMPLETED"
        private const val QUICKBOOT_POWERON_ACTION = "android.intent.action.QUICKBOOT_POWERON"
    }
}
