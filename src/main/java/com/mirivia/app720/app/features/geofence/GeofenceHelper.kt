/*
 * Registers the app's geofences with Play services, building them from the active geotifications
 * in Realm, and keeps that set in sync. refreshGeofences is the entry point. It removes the ids
 * stored after the last successful add, then adds a freshly built list. GeofenceRemoveListener and
 * GeofenceAddListener chain these steps and update the stored ids and the refresh flag in
 * PreferenceManager. Request ids carry a fixed prefix, so transitions can be matched back to
 * geotification ids.
 */
package com.mirivia.app720.app.features.geofence

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.mirivia.app720.PreferenceManager
import com.mirivia.app720.helper.RealmHelper
import com.mirivia.app720.util2.checkFineLocationPermissions
import timber.log.Timber
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest

object GeofenceHelper {

    private val TAG = "GeofenceHelper"

    /**
     * Used to identify our geofences
     */
    private val REQUEST_ID_PREFIX = "Geotification_"

    /**
     * Builds the PendingIntent that delivers geofence transitions to GeofenceBroadcastReceiver.
     */
    private fun getGeofencePendingIntent(context: Context): PendingIntent {
        // Request code 0 with the same target yields the same PendingIntent each time.
        // FLAG_UPDATE_CURRENT refreshes its extras instead of creating another one.
        // It must be mutable: the transition details are filled into it when it is sent.
        val newInt = Intent(context, GeofenceBroadcastReceiver::class.java)
        return PendingIntent.getBroadcast(context, 0, newInt, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
    }


    /**
     * Builds and returns a GeofencingRequest. Specifies the list of geofences to be monitored.
     * Also specifies how the geofence notifications are initially triggered.
     */
    private fun buildGeofencingRequest(triggerGeofences: List<Geofence>): GeofencingRequest {


        val builder = GeofencingRequest.Builder().apply {
            // With a DWELL initial trigger, a device already inside a geofence when it is added
            // gets a DWELL event once it stays for the loitering delay, not an immediate ENTER.
            setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_DWELL)
            addGeofences(triggerGeofences)

        }
        return builder.build()
    }

    private fun buildGeofences(): ArrayList<Geofence> {
        val list = ArrayList<Geofence>()
        // GeofenceListBuilder appends to the list passed in, and that same list is returned.
        RealmHelper.executeInRealm(GeofenceListBuilder(list))
        return list
    }


    /**
     * Location permission is checked in refreshGeofences, which the shown callers pass through
     * first.
     */
    @SuppressLint("MissingPermission")
    fun addGeofences(context: Context, geofencingClient: GeofencingClient, geofences: List<Geofence>, myPreferenceManager: PreferenceManager) {

        // Ids are collected before the call so GeofenceAddListener stores exactly the set
        // registered, which the next refresh removes.
        val requestIds = ArrayList<String>()
        geofences.forEach {
            requestIds.add(it.requestId)
        }
        Timber.tag(GeofenceHelper.getTag()).i("newGeofencesIds : " + requestIds)

        geofencingClient.addGeofences(GeofenceHelper.buildGeofencingRequest(geofences), GeofenceHelper.getGeofencePendingIntent(context))
                .addOnCompleteListener(GeofenceAddListener(myPreferenceManager, requestIds))

    }

    fun getRequestIdPrefix(): String {
        return REQUEST_ID_PREFIX
    }


    fun getGeofenceIds(): List<String> {
        val list = ArrayList<String>()
        RealmHelper.executeInRealm(GeofenceIdsCollector(list))
        return list
    }


    fun getTag(): String {
        return TAG
    }

    fun refreshGeofences(context: Context, geofencingClient: GeofencingClient, myPreferenceManager: PreferenceManager) {

        // Below API 23 permissions are granted at install, so only newer versions check fine
        // location at runtime. Without it nothing happens and the refresh flag keeps its value.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || context.checkFineLocationPermissions) {

            val oldGeofenceIds: List<String> = myPreferenceManager.lastGeofencesAdded


            Timber.tag(GeofenceHelper.getTag()).d("lastGeofencesIdsAdded : " + oldGeofenceIds)

            val geofences: List<Geofence> = GeofenceHelper.buildGeofences()

            Timber.tag(GeofenceHelper.getTag()).d("geofences : " + geofences)

            // The add is chained in GeofenceRemoveListener so removal finishes first. For example,
            // stored ids [A, B] and new [B, C] remove A and B, then add B and C.
            if (oldGeofenceIds.isNotEmpty()) {

                geofencingClient.removeGeofences(oldGeofenceIds)
                        .addOnCompleteListener(GeofenceRemoveListener(myPreferenceManager, geofences, context, geofencingClient))

            } else {
                if (!geofences.isEmpty()) {
                    GeofenceHelper.addGeofences(context, geofencingClient, geofences, myPreferenceManager)
                } else {
                    // Nothing is registered and nothing is to be added, so the refresh counts as
                    // done.
                    myPreferenceManager.setNeedRefreshGeofences(false)
                }
            }
        }
    }


}
