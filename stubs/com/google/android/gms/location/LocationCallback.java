// Stand-in for Google Play services location (not usable without the Play services app): receives the fixes
// FusedLocationProviderClient.requestLocationUpdates asked for.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
