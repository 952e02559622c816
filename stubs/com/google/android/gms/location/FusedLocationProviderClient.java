// Stand-in for Google Play services' FusedLocationProviderClient (the fused provider runs in the Play services
// app, which these machines do not have). It is fed from Android's LocationManager: the last location is the most
// recent fix any provider has; updates come from the provider the request's priority calls for (GPS for high
// accuracy, else the network provider) and from the passive provider, no more often than the fastest interval,
// each as a LocationResult on the callback's looper.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private static final Map<LocationCallback, LocationListener> LISTENERS = new HashMap<>();

    private final Context context;
    private final LocationManager locationManager;

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Returns the newest fix that any LocationManager provider has cached, not an estimate from
     * the fused provider.
     */
    public Task<Location> getLastLocation() {
        try {
            Location best = null;
            for (String provider : locationManager.getAllProviders()) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) best = location;
            }
            return Tasks.forResult(best);
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        removeListener(callback);
        Looper target = looper != null ? looper : Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        LocationListener listener = new LocationListener() {
            private long lastTime = Long.MIN_VALUE;

            @Override
            public void onLocationChanged(Location location) {
                long now = android.os.SystemClock.elapsedRealtime();
                if (lastTime != Long.MIN_VALUE && now - lastTime < request.getFastestInterval()) return;
                lastTime = now;
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }
        };
        try {
            String active = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
                    ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
            // Only the passive provider serves PRIORITY_NO_POWER. Every priority other than high
            // accuracy maps to the network provider alone, whereas the fused provider blends its
            // sources.
            if (request.getPriority() != LocationRequest.PRIORITY_NO_POWER && locationManager.getAllProviders().contains(active)) {
                locationManager.requestLocationUpdates(active, request.getInterval(), 0f, listener, target);
            }
            locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, request.getFastestInterval(), 0f, listener, target);
        } catch (SecurityException e) {
            locationManager.removeUpdates(listener);
            return Tasks.forException(e);
        }
        synchronized (LISTENERS) {
            LISTENERS.put(callback, listener);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        removeListener(callback);
        return Tasks.forResult(null);
    }

    private void removeListener(LocationCallback callback) {
        LocationListener listener;
        synchronized (LISTENERS) {
            listener = LISTENERS.remove(callback);
        }
        if (listener != null) locationManager.removeUpdates(listener);
    }
}
