/*
 * Moves or animates a GoogleMap so the given bounds fit the screen, with padding of 12% of the
 * smaller screen side; both public functions share newPaddedCameraUpdate.
 */
package com.mirivia.app720.util2

import android.content.Context
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLngBounds
import kotlin.math.min

fun GoogleMap.animateCameraPaddingFix(context: Context, bounds: LatLngBounds) {
    animateCamera(newPaddedCameraUpdate(context, bounds))
}

private fun newPaddedCameraUpdate(context: Context, bounds: LatLngBounds): CameraUpdate {
    val width = context.resources.displayMetrics.widthPixels
    val height = context.resources.displayMetrics.heightPixels
    // For a 1080 by 1920 screen the padding is 1080 * 0.12 = 129.6, truncated to 129 pixels.
    val padding = (min(width, height) * 0.12).toInt()
    return CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding)
}

fun GoogleMap.moveCameraPaddingFix(context: Context, bounds: LatLngBounds) {
    moveCamera(newPaddedCameraUpdate(context, bounds))
}
