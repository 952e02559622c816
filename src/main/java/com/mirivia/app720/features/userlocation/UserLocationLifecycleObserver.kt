/*
 * Keeps a UserLocationViewModel fed with device location fixes from the fused location provider
 * while the observed lifecycle is started. ON_START registers a receiver for provider changes and
 * starts updates, and ON_STOP unregisters it and removes updates, so the two events must
 * alternate. Fixes reach handleLocation by three paths: the cached last location on each request,
 * every location in a callback batch, and a new request made when providers change while location
 * service is available. handleLocation filters fixes by minDistance before writing them to the
 * view model's LiveData.
 */
package com.mirivia.app720.features.userlocation

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.location.LocationManager
import android.os.Build
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.util2.isGPSPermissionsGranted
import com.mirivia.app720.util2.isLocationServiceAvailable
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnSuccessListener
import java.util.Calendar

/**
 * Lifecycle observer that manages user current location.
 */
class UserLocationLifecycleObserver(
    val activity: AppCompatActivity,
    private val mUserLocationViewModel: UserLocationViewModel,
    private val mLocationRequest: LocationRequest = LocationRequest.create().apply {
        /**
         * The desired update period is 10 s, and fixes are never delivered more often than every 5
         * s. Low-power priority favours coarse, battery-light sources.
         */
        interval = 10000
        fastestInterval = 5000
        priority = LocationRequest.PRIORITY_LOW_POWER
    },
    private val minDistance: Int = 1
) : LifecycleObserver {

    private val fusedLocationClient: FusedLocationProviderClient
    private val locationCallback: LocationCallback
    // Time in milliseconds of the last recorded update. It starts at 0, so the first callback
    // result always sets it.
    private var lastUpdateTime: Long

    init {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity)
        locationCallback = object : LocationCallback() {
            // Each location in a batch goes to handleLocation in delivery order. The view model
            // ends up holding the last fix that passed the distance filter.
            override fun onLocationResult(locationResult: LocationResult?) {
                if (locationResult != null) {
                    for (location in locationResult.locations) {
                        handleLocation(location)
                    }
                    // Remember the time of the last update, at most once per interval
                    val activity = activity
                    if (activity is AppActivity) {
                        val now = Calendar.getInstance().timeInMillis
                        val interval: Long = 30 * 1000 // 30 seconde
                        // The stored time advances only when more than 30 s have passed since it.
                        // From a stored 0 the first result sets it, a result 10 s later leaves it,
                        // and one 31 s after that moves it.
                        if (now > lastUpdateTime + interval) {
                            lastUpdateTime = now
                        }
                    }
                }
            }
        }
        lastUpdateTime = 0
    }

    private val providersReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // When location is switched on during a started lifecycle, a new request is made, so
            // updates resume without waiting for the next ON_START.
            if (intent.action == LocationManager.PROVIDERS_CHANGED_ACTION) {
                if (activity.isLocationServiceAvailable()) {
                    requestLocationUpdates()
                }
            }
        }
    }

    /**
     * Update location in view model
     * @param location to handle.
     */
    fun handleLocation(location: Location?) {
        // A non-null fix replaces an empty value outright. Otherwise, with minDistance 1, a fix
        // 0.5 m from the stored one is dropped and one 3 m away is stored. A minDistance of 0 or
        // less accepts every fix, and a null fix clears only a stored value that is not null.
        val currentLocation = mUserLocationViewModel.getLocation().value
        if (location != null) {
            if (currentLocation != null) {
                if (minDistance > 0) {
                    if (currentLocation.distanceTo(location) >= minDistance) {
                        mUserLocationViewModel.setLocation(location)
                    }
                } else {
                    mUserLocationViewModel.setLocation(location)
                }
            } else {
                mUserLocationViewModel.setLocation(location)
            }
        } else if (currentLocation != null) {
            mUserLocationViewModel.setLocation(null)
        }
    }

    /**
     * Request user location update using [FusedLocationProviderClient]
     */
    @SuppressLint("MissingPermission")
    fun requestLocationUpdates() {
        // Runtime permissions exist only from API 23 (M), so older devices skip the
        // isGPSPermissionsGranted check. Without permission nothing is requested.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || activity.isGPSPermissionsGranted
        ) {
            // The cached last location, when present, is applied at once, so the view model can
            // hold a value before the first periodic update.
            fusedLocationClient.lastLocation.addOnSuccessListener(object : OnSuccessListener<Location?> {
                override fun onSuccess(location: Location?) {
                    location?.let { handleLocation(it) }
                }
            })
            fusedLocationClient.requestLocationUpdates(mLocationRequest, locationCallback, null)
        }
    }

    /**
     * Remove location updates on [FusedLocationProviderClient]
     */
    private fun removeLocationUpdates() {
        fusedLocationClient.removeLocationUpdates(locationCallback)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun pause() {
        // Unregistering a receiver that is not registered throws, so this relies on ON_STOP only
        // ever following ON_START.
        activity.unregisterReceiver(providersReceiver)
        removeLocationUpdates()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun resume() {
        // A new registration on each ON_START, paired with the unregister in pause.
        activity.registerReceiver(providersReceiver, IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION))
        requestLocationUpdates()
    }
}
