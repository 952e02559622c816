/*
 * Computes the straight-line distance between two coordinates with Android's Location and turns it
 * into a localized short label, using kilometres from 1000 m up and metres below.
 */
package com.mirivia.app720.helper

import android.content.Context
import android.location.Location
import com.mirivia.theswanhotelcollection.R

object DistanceHelper {
    fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Int {
        val results = FloatArray(1)
        // distanceBetween writes the distance in metres into results[0], and toInt truncates it,
        // so 999.9 m becomes 999 and stays in the metre branch.
        Location.distanceBetween(lat1, lon1, lat2, lon2, results)
        return results[0].toInt()
    }

    fun formatDistance(context: Context, lat1: Double, lon1: Double, lat2: Double, lon2: Double): String {
        val d = distanceMeters(lat1, lon1, lat2, lon2)
        if(d >= 1000) {
            // Dividing by 1000.0 keeps the fraction, so 1500 m is passed on as 1.5 before
            // formatting.
            return context.getString(R.string.distance_kilometer_short,
                    PriceFormatter.formatNumber(d/1000.0, 0, 1))
        } else {
            return context.getString(R.string.distance_meter_short, "" + d)
        }
    }
}
