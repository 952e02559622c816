/*
 * Appends to the given list the request id, prefix plus id, of each active geotification passing
 * groupsAllowed. The transitions service checks events against these ids.
 */
package com.mirivia.app720.app.features.geofence

import app.download.groupsAllowed
import app.download.groupsAllowed as filterByAllowedGroups
import app.data.dao.AppDao

class GeofenceIdsCollector(private val ids:ArrayList<String>) : Function1<AppDao, Unit> {
    override fun invoke(dao: AppDao) {
        val geotifications = dao.geotificationQueries.queryActiveGeotifications().findAll().groupsAllowed()

        for (geo in geotifications) {
            ids.add(GeofenceHelper.getRequestIdPrefix() + geo.id)
        }
    }
}
