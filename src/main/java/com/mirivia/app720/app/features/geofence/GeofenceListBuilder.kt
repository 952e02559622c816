/*
 * Turns each active geotification that passes groupsAllowed into a circular geofence and appends
 * it to the given list. It uses the same query and request-id format as GeofenceIdsCollector, so
 * the registered geofences and the validity check in the transitions service agree. Per
 * setCircularRegion, maximum is passed as latitude, minimum as longitude and minCount as the
 * radius.
 */
package com.mirivia.app720.app.features.geofence

import app.download.groupsAllowed
import app.download.groupsAllowed as filterByAllowedGroups
import app.data.dao.AppDao
import com.google.android.gms.location.Geofence

class GeofenceListBuilder(private val list:ArrayList<Geofence>) :Function1<AppDao, Unit> {

    override operator fun invoke(dao : AppDao) {
        val geotifications = dao.geotificationQueries.queryActiveGeotifications().findAll().groupsAllowed()
        for (geo in geotifications) {
            val geofence = Geofence.Builder()
                    .setRequestId(GeofenceHelper.getRequestIdPrefix() + geo.id) //to identify our geofences
                    .setCircularRegion(geo.maximum, geo.minimum, geo.minCount.toFloat()) //with coordinates (lat, lng) and radius (m)
                    .setExpirationDuration(-1) //never expires
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_DWELL or Geofence.GEOFENCE_TRANSITION_EXIT)
                    .setLoiteringDelay(1000 * 60) //1 minute
                    .build()

            list.add(geofence)
        }
    }

}
