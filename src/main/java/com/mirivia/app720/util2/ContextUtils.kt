/*
 * Context extensions for unit conversion, toasts, notification channels, and checks for network,
 * location, permissions and dialing. Each reads the context's resources or a system service on
 * every call and keeps no state; onMobileOrWifiAvailable builds on isMobileOrWifiAvailable, and
 * createNotificationChannel uses the notificationManager property to look for an existing channel.
 */
package com.mirivia.app720.util2

import android.Manifest
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.util.DisplayMetrics
import android.util.TypedValue
import android.widget.Toast
import androidx.core.content.ContextCompat

/**
 * Density times 160, so a density of 2.75 gives 440.
 */
val Context.dpi get() = (this.resources.displayMetrics.density * 160f).toInt()

/**
 * Divides by densityDpi over 160, so at 480 dpi 300 px gives 100 dp; convertDpToPixel multiplies
 * by the same ratio and truncates toward zero.
 */
fun Context.convertPixelsToDp(px: Float) = px / (resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
fun Context.convertDpToPixel(dp: Float) = (dp * (resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)).toInt()
/**
 * Unlike the dp helpers, this uses applyDimension with sp, so the user's font scale is applied
 * before truncation.
 */
fun Context.convertSpToPx(sp: Float): Int {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, resources.displayMetrics).toInt()
}

/**
 * The toast helpers show the toast at once and return it so the caller can cancel it.
 */
fun Context.toast(textId: Int): Toast {
    val toast = Toast.makeText(this, textId, Toast.LENGTH_SHORT)
    toast.show()
    return toast
}

fun Context.toast(message : CharSequence): Toast {
    val toast = Toast.makeText(this, message, Toast.LENGTH_SHORT)
    toast.show()
    return toast
}

fun Context.longToast(message : CharSequence): Toast {
    val toast = Toast.makeText(this, message, Toast.LENGTH_LONG)
    toast.show()
    return toast
}

val Context.screenHeightInPixel get() = resources.displayMetrics.heightPixels

val Context.screenWidthInPixel get() = resources.displayMetrics.widthPixels

val Context.notificationManager: NotificationManager get() = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

// oreo
fun Context.createNotificationChannel(channelId: String, channelName: String, importance: Int, overwrite: Boolean, groupId: String?, groupName: String?) {

    // A channel is created only when overwrite is set or no channel has this id yet; a group is
    // created and linked only when both group id and name are given.
    if (overwrite || notificationManager.getNotificationChannel(channelId) == null) { // first time or overwrite
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(channelId, channelName, importance)
        if (groupId != null && groupName != null) {
            notificationManager.createNotificationChannelGroup(NotificationChannelGroup(groupId, groupName))
            channel.group = groupId
        }
        notificationManager.createNotificationChannel(channel)
    }
}

val Context.isMobileOrWifiAvailable : Boolean
    get() {
        // A missing service or no active network gives false, as does any active network type
        // other than wifi or mobile.
        val connManager = this.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val networkInfo = connManager?.activeNetworkInfo
        val isWifi = networkInfo?.type == ConnectivityManager.TYPE_WIFI
        val isMobile = networkInfo?.type == ConnectivityManager.TYPE_MOBILE
        return isWifi || isMobile
    }

val Context.checkFineLocationPermissions : Boolean
    get() {
        // Goes through ContextCompat, so unlike the checks below it needs no API 23 guard.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

@get:TargetApi(Build.VERSION_CODES.M)
val Context.isCameraPermissionsGranted : Boolean
    get() {
        return this.checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    }

fun Context.isLocationServiceAvailable() : Boolean {
    val locationManager = this.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    var gpsEnabled = false
    // An exception from either provider query counts as disabled; the result is true when either
    // the GPS or the network provider is on.
    try {
        gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    } catch (ex: Exception) {}

    var networkEnabled = false
    try {
        networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    } catch (ex: Exception) {}

    return gpsEnabled || networkEnabled
}

@get:TargetApi(Build.VERSION_CODES.M)
val Context.isGPSPermissionsGranted : Boolean
    get() {
        // True only when both coarse and fine location are granted.
        return this.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                this.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

inline fun Context.onMobileOrWifiAvailable(onConnected: () -> Unit) { if (isMobileOrWifiAvailable) onConnected() }


/**
 * ACTION_DIAL opens the dialer with the number filled in and places no call. Any exception from
 * startActivity, such as no app handling the intent, is printed and gives false.
 */
@SuppressLint("MissingPermission")
fun Context.makeDial(number: String): Boolean {
    try {
        startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:".plus(number))))
        return true
    } catch (ex: Exception) {
        ex.printStackTrace()
        return false
    }

}
