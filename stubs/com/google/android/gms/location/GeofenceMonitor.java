// Stand-in internals for Google Play services geofencing (see GeofencingClient): the app's geofences, whether the
// device is inside each, and the transitions they send. Locations come from every LocationManager provider while
// there is a geofence to watch; transitions are worked out and sent on the main looper.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class GeofenceMonitor implements LocationListener {
    /** The Play services limit of geofences per app. */
    private static final int MAX_GEOFENCES = 100;
    /**
     * Geofences live only in this process, unlike Play services, which keeps them after the app's
     * process ends.
     */
    private static GeofenceMonitor instance;

    private static final class Watched {
        final Geofence.CircularGeofence fence;
        final PendingIntent intent;
        final long expiresAt;
        boolean inside;
        Runnable dwell;

        Watched(Geofence.CircularGeofence fence, PendingIntent intent) {
            this.fence = fence;
            this.intent = intent;
            this.expiresAt = fence.expirationDuration < 0 ? Long.MAX_VALUE : SystemClock.elapsedRealtime() + fence.expirationDuration;
        }
    }

    private final Context context;
    private final LocationManager locationManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Watched> watched = new LinkedHashMap<>();
    private boolean listening;
    private Location lastLocation;

    private GeofenceMonitor(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    static synchronized GeofenceMonitor get(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Another application object is another run of the app (a test): it starts with no geofences.
        if (instance == null || instance.context != app) instance = new GeofenceMonitor(app);
        return instance;
    }

    synchronized int add(GeofencingRequest request, PendingIntent pendingIntent) {
        int added = 0;
        for (Geofence geofence : request.getGeofences()) {
            if (!watched.containsKey(geofence.getRequestId())) added++;
        }
        // Only the limit of 100 geofences is checked. Play services also refuses more than five
        // PendingIntents per app with GEOFENCE_TOO_MANY_PENDING_INTENTS, and that check is not
        // made here.
        if (watched.size() + added > MAX_GEOFENCES) return GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES;
        Location current = lastKnownLocation();
        Map<Integer, List<Watched>> initial = new LinkedHashMap<>();
        for (Geofence geofence : request.getGeofences()) {
            Watched old = watched.remove(geofence.getRequestId());
            if (old != null && old.dwell != null) handler.removeCallbacks(old.dwell);
            Watched entry = new Watched((Geofence.CircularGeofence) geofence, pendingIntent);
            watched.put(geofence.getRequestId(), entry);
            if (current == null) continue;
            entry.inside = contains(entry.fence, current);
            int trigger = request.getInitialTrigger();
            if (entry.inside) {
                if ((trigger & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0) collect(initial, Geofence.GEOFENCE_TRANSITION_ENTER, entry);
                if ((trigger & GeofencingRequest.INITIAL_TRIGGER_DWELL) != 0) scheduleDwell(entry);
            } else if ((trigger & GeofencingRequest.INITIAL_TRIGGER_EXIT) != 0) {
                collect(initial, Geofence.GEOFENCE_TRANSITION_EXIT, entry);
            }
        }
        send(initial, current);
        startListening();
        return GeofenceStatusCodes.SUCCESS;
    }

    synchronized void remove(List<String> requestIds) {
        for (String id : requestIds) {
            Watched entry = watched.remove(id);
            if (entry != null && entry.dwell != null) handler.removeCallbacks(entry.dwell);
        }
        if (watched.isEmpty()) stopListening();
    }

    @Override
    public synchronized void onLocationChanged(Location location) {
        lastLocation = location;
        long now = SystemClock.elapsedRealtime();
        Map<Integer, List<Watched>> transitions = new LinkedHashMap<>();
        for (Watched entry : new ArrayList<>(watched.values())) {
            if (now >= entry.expiresAt) {
                watched.remove(entry.fence.requestId);
                if (entry.dwell != null) handler.removeCallbacks(entry.dwell);
                continue;
            }
            boolean inside = contains(entry.fence, location);
            if (inside == entry.inside) continue;
            entry.inside = inside;
            if (inside) {
                collect(transitions, Geofence.GEOFENCE_TRANSITION_ENTER, entry);
                scheduleDwell(entry);
            } else {
                if (entry.dwell != null) handler.removeCallbacks(entry.dwell);
                entry.dwell = null;
                collect(transitions, Geofence.GEOFENCE_TRANSITION_EXIT, entry);
            }
        }
        send(transitions, location);
        if (watched.isEmpty()) stopListening();
    }

    private void collect(Map<Integer, List<Watched>> transitions, int transition, Watched entry) {
        if ((entry.fence.transitionTypes & transition) == 0) return;
        List<Watched> list = transitions.get(transition);
        if (list == null) transitions.put(transition, list = new ArrayList<>());
        list.add(entry);
    }

    private void scheduleDwell(Watched entry) {
        if ((entry.fence.transitionTypes & Geofence.GEOFENCE_TRANSITION_DWELL) == 0) return;
        if (entry.dwell != null) handler.removeCallbacks(entry.dwell);
        entry.dwell = () -> {
            synchronized (GeofenceMonitor.this) {
                entry.dwell = null;
                if (!entry.inside || watched.get(entry.fence.requestId) != entry) return;
                Map<Integer, List<Watched>> dwell = new LinkedHashMap<>();
                collect(dwell, Geofence.GEOFENCE_TRANSITION_DWELL, entry);
                send(dwell, lastLocation);
            }
        };
        handler.postDelayed(entry.dwell, entry.fence.loiteringDelay);
    }

    /** One intent per transition and PendingIntent, listing the geofences that made it. */
    private void send(Map<Integer, List<Watched>> transitions, Location location) {
        for (Map.Entry<Integer, List<Watched>> transition : transitions.entrySet()) {
            Map<PendingIntent, ArrayList<Geofence.CircularGeofence>> byIntent = new LinkedHashMap<>();
            for (Watched entry : transition.getValue()) {
                ArrayList<Geofence.CircularGeofence> fences = byIntent.get(entry.intent);
                if (fences == null) byIntent.put(entry.intent, fences = new ArrayList<>());
                fences.add(entry.fence);
            }
            for (Map.Entry<PendingIntent, ArrayList<Geofence.CircularGeofence>> target : byIntent.entrySet()) {
                Intent fillIn = new Intent()
                        .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition.getKey())
                        .putParcelableArrayListExtra(GeofencingEvent.EXTRA_GEOFENCE_LIST, target.getValue());
                if (location != null) fillIn.putExtra(GeofencingEvent.EXTRA_TRIGGERING_LOCATION, location);
                try {
                    target.getKey().send(context, 0, fillIn);
                } catch (PendingIntent.CanceledException e) {
                    // The app cancelled its PendingIntent: its geofences go with it.
                    for (Geofence.CircularGeofence fence : target.getValue()) watched.remove(fence.requestId);
                }
            }
        }
    }

    private static boolean contains(Geofence.CircularGeofence fence, Location location) {
        float[] distance = new float[1];
        Location.distanceBetween(fence.latitude, fence.longitude, location.getLatitude(), location.getLongitude(), distance);
        return distance[0] <= fence.radius;
    }

    private Location lastKnownLocation() {
        Location best = lastLocation;
        try {
            for (String provider : locationManager.getAllProviders()) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) best = location;
            }
        } catch (SecurityException e) {
            // no location permission: nothing known yet
        }
        return best;
    }

    private void startListening() {
        if (listening || watched.isEmpty()) return;
        try {
            // Every provider reports with no minimum interval. Turning location off leaves the
            // geofences in place here, whereas Play services drops them and reports
            // GEOFENCE_NOT_AVAILABLE.
            for (String provider : locationManager.getAllProviders()) {
                locationManager.requestLocationUpdates(provider, 0L, 0f, this, Looper.getMainLooper());
            }
            listening = true;
        } catch (SecurityException e) {
            locationManager.removeUpdates(this);
        }
    }

    private void stopListening() {
        if (!listening) return;
        locationManager.removeUpdates(this);
        listening = false;
    }
}
