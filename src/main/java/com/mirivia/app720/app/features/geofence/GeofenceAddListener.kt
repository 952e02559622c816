/*
 * Completion callback for registering geofences. On success it stores the ids that were just
 * registered, so the next refresh can remove them, and it clears the refresh flag. On failure it
 * only logs, and the flag stays set.
 */
package com.mirivia.app720.app.features.geofence

import com.mirivia.app720.PreferenceManager
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import timber.log.Timber

class GeofenceAddListener(private val preferenceManager: PreferenceManager, private val requestIds:ArrayList<String>) :OnCompleteListener<Void> {


    override fun onComplete(task: Task<Void>) {
        if (task.isSuccessful) {
            preferenceManager.setLastGeofencesAdded(requestIds)
            preferenceManager.setNeedRefreshGeofences(false)
            Timber.tag(GeofenceHelper.getTag()).d("Geofences ont été ajoutés")

        } else {
            Timber.tag(GeofenceHelper.getTag()).e("Geofences n'ont pas été ajoutés")
        }
    }
}
