/*
 * Keeps registered geofences in step with the stored geotifications for as long as this ViewModel
 * lives. It opens its own Realm and watches all geotifications asynchronously. On each change, if
 * the refresh flag is set, it removes OneSignal group tags and refreshes geofences through
 * GeofenceHelper. onCleared detaches the listener before closing the Realm those results belong
 * to, since results from a closed Realm can no longer be used.
 */
package com.mirivia.app720.app.features.geofence

import android.content.Context
import androidx.lifecycle.ViewModel
import app.content.model.Condition
import app.data.dao.AppDao
import com.mirivia.app720.MyApplication
import com.mirivia.app720.helper.OneSignalHelper
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.LocationServices
import io.realm.Realm
import io.realm.RealmResults

class GeofenceViewModel(val context: Context) : ViewModel() {
    private val dao: AppDao
    private val geofencingClient: GeofencingClient
    private val geotifications: RealmResults<Condition>

    init {
        val realm = Realm.getDefaultInstance()
        dao = AppDao(realm)
        geofencingClient = LocationServices.getGeofencingClient(context.applicationContext)

        geotifications = dao.geotificationQueries.queryAllGeotifications().findAllAsync()
        geotifications.addChangeListener { _, _ ->
            if ((context.applicationContext as MyApplication).myPreferenceManager.isNeedRefreshGeofences()) {
                OneSignalHelper.removeGroupTags()
                GeofenceHelper.refreshGeofences(context, geofencingClient, (context.applicationContext as MyApplication).preferenceManager)
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        geotifications.removeAllChangeListeners()
        dao.realm.close()
    }
}
