package com.mirivia.app720.app.features.geofence

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Hands the geofence intent straight to the job service instead of doing the work inside
 * onReceive.
 */
class GeofenceBroadcastReceiver : BroadcastReceiver() {
    /**
     * Receives incoming intents.
     */
    override fun onReceive(context: Context, intent: Intent) {
        //On enqueue notre job service
        GeofenceTransitionsJobIntentService.enqueueWork(context, intent)
    }
}
