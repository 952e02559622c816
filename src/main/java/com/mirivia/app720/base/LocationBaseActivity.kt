/*
 * Adds user-location tracking to BaseActivity. onCreate registers a UserLocationLifecycleObserver,
 * built from UserLocationViewModel and a fixed location request, before calling super. After
 * creation it asks for GPS permission on Android M and later when the permission is missing. A
 * granted result under its request code makes the observer request location updates.
 */
package com.mirivia.app720.base

import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import androidx.lifecycle.ViewModelProviders
import com.mirivia.app720.features.userlocation.UserLocationLifecycleObserver
import com.mirivia.app720.features.userlocation.UserLocationViewModel
import com.mirivia.app720.util2.isGPSPermissionsGranted
import com.mirivia.app720.util2.requestPermissionsGPS
import com.google.android.gms.location.LocationRequest

abstract class LocationBaseActivity : BaseActivity() {
    companion object {
        private const val PERMISSION_REQUEST_CODE_LOCATION = 124
        val permissionRequestCode: Int
            get() = PERMISSION_REQUEST_CODE_LOCATION
    }

    /**
     * Updates every 30 s, and at most every 10 s.
     */
    private val locationRequest = LocationRequest.create().apply {
        setInterval(30000L)
        setFastestInterval(10000L)
        setPriority(104)
    }

    private lateinit var mUserLocationLifecycleObserver: UserLocationLifecycleObserver

    override fun onCreate(savedInstanceState: Bundle?) {
        mUserLocationViewModel = ViewModelProviders.of(this).get(UserLocationViewModel::class.java)
        mUserLocationLifecycleObserver = UserLocationLifecycleObserver(this, mUserLocationViewModel, locationRequest)

        lifecycle.addObserver(mUserLocationLifecycleObserver)
        super.onCreate(savedInstanceState)

        // Posted to the main looper, so the permission prompt runs after onCreate returns.
        Handler().post {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isGPSPermissionsGranted) {
                requestPermissionsGPS()
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_REQUEST_CODE_LOCATION) {
            // Only the first permission's result is checked.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mUserLocationLifecycleObserver.requestLocationUpdates()
            }
        }
    }

    /**
     * Assigned in onCreate before the observer that uses it is created.
     */
    lateinit var mUserLocationViewModel: UserLocationViewModel
}
