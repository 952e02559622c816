// Stand-in for Google Play services' GeofencingClient (geofencing runs in the Play services app, which these
// machines do not have). Added geofences are kept for the whole app (GeofenceMonitor), watched against the
// locations Android's LocationManager reports, and each transition (enter, exit, dwell after the loitering delay)
// is sent to the PendingIntent given with them, in the form GeofencingEvent.fromIntent reads.
package com.google.android.gms.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

public class GeofencingClient {
    private final Context context;

    GeofencingClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        // Only fine location is checked here. On Android 10 and later, Play services also requires
        // background location permission for geofences.
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return Tasks.forException(new ApiException(new Status(GeofenceStatusCodes.GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION)));
        }
        int error = GeofenceMonitor.get(context).add(request, pendingIntent);
        if (error != GeofenceStatusCodes.SUCCESS) return Tasks.forException(new ApiException(new Status(error)));
        return Tasks.forResult(null);
    }

    /**
     * Geofences can only be removed by request ID here. The library can also remove them by
     * PendingIntent.
     */
    public Task<Void> removeGeofences(List<String> requestIds) {
        GeofenceMonitor.get(context).remove(requestIds);
        return Tasks.forResult(null);
    }
}
