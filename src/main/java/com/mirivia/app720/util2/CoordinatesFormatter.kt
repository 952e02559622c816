/*
 * Turns an Address's optional latitude and longitude into a LatLng and into two labelled lines of
 * text; each is null when either coordinate is missing.
 */
package com.mirivia.app720.util2

import android.content.Context
import com.mirivia.theswanhotelcollection.R
import com.google.android.gms.maps.model.LatLng
import app.content.model.Address
import java.text.NumberFormat

fun Address.getLatLng() : LatLng? {
    return with(this) {
        if (latitude != null && longitude != null) LatLng(latitude!!, longitude!!)
        else null
    }
}

fun Address.getCoordinates(context: Context) : String?  {
    return getLatLng()?.let {
        // The format follows the locale and keeps at most five decimals, so 48.8566139 prints as
        // 48.85661 in an English locale.
        val format = NumberFormat.getInstance()
        format.maximumFractionDigits = 5
        context.getString(R.string.latitude) + " : " + format.format(it.latitude) +
                "\n" +
                context.getString(R.string.longitude) + " : " + format.format(it.longitude)
    }
}
