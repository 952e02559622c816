/*
 * Second step of GeofenceHelper.refreshGeofences. Once the old geofences are removed, it clears
 * the stored id list and registers the new set, or clears the refresh flag when there is nothing
 * to add. On failure it only logs, so the stored ids and the flag stay, and the next refresh
 * attempts the same removal again.
 */
package com.mirivia.app720.app.features.geofence

import android.content.Context
import com.mirivia.app720.PreferenceManager
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import timber.log.Timber

class GeofenceRemoveListener(private val preferenceManager: PreferenceManager, private val geofences : List<Geofence>, private val context : Context, private val geofencingClient : GeofencingClient) : OnCompleteListener<Void> {
    override fun onComplete(task: Task<Void>) {
        if (task.isSuccessful) {
            preferenceManager.setLastGeofencesAdded(null)
            Timber.tag(GeofenceHelper.getTag()).d("Les geofences ont été supprimé")

            if (!geofences.isEmpty()) {
                GeofenceHelper.addGeofences(context, geofencingClient, geofences, preferenceManager)
            } else {
                preferenceManager.setNeedRefreshGeofences(false)
            }
        } else {
            Timber.tag(GeofenceHelper.getTag()).e("Les geofences n'ont pas été supprimé")
        }
    }
}
