// Stand-in for Google Play services location (geofencing runs in the Play services app, which these machines do
// not have): a circular region to watch, built by Geofence.Builder.
package com.google.android.gms.location;

import android.os.Parcel;
import android.os.Parcelable;

public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    int GEOFENCE_TRANSITION_DWELL = 4;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    /**
     * This Builder has no setNotificationResponsiveness, unlike the library's Builder.
     */
    final class Builder {
        private String requestId;
        private int transitionTypes;
        private long expirationDuration = Long.MIN_VALUE;
        private int loiteringDelay = -1;
        private double latitude;
        private double longitude;
        private float radius = -1f;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            this.expirationDuration = durationMillis < 0 ? NEVER_EXPIRE : durationMillis;
            return this;
        }

        public Builder setLoiteringDelay(int loiteringDelayMs) {
            this.loiteringDelay = loiteringDelayMs;
            return this;
        }

        public Geofence build() {
            if (requestId == null) throw new IllegalArgumentException("Request ID not set.");
            if (transitionTypes == 0) throw new IllegalArgumentException("Transitions types not set.");
            if ((transitionTypes & GEOFENCE_TRANSITION_DWELL) != 0 && loiteringDelay < 0) {
                throw new IllegalArgumentException("Non-negative loitering delay needs to be set when transition types include GEOFENCE_TRANSITION_DWELL.");
            }
            if (expirationDuration == Long.MIN_VALUE) throw new IllegalArgumentException("Expiration not set.");
            if (radius <= 0f) throw new IllegalArgumentException("Geofence region not set.");
            return new CircularGeofence(requestId, transitionTypes, latitude, longitude, radius, expirationDuration,
                    Math.max(0, loiteringDelay));
        }
    }

    /** The geofence the Builder makes; parcelable so GeofencingEvent can read it back from the transition intent. */
    final class CircularGeofence implements Geofence, Parcelable {
        final String requestId;
        final int transitionTypes;
        final double latitude;
        final double longitude;
        final float radius;
        final long expirationDuration;
        final int loiteringDelay;

        CircularGeofence(String requestId, int transitionTypes, double latitude, double longitude, float radius,
                         long expirationDuration, int loiteringDelay) {
            this.requestId = requestId;
            this.transitionTypes = transitionTypes;
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            this.expirationDuration = expirationDuration;
            this.loiteringDelay = loiteringDelay;
        }

        @Override
        public String getRequestId() {
            return requestId;
        }

        @Override
        public String toString() {
            return "Geofence[CIRCLE id:" + requestId + " transitions:" + transitionTypes + " " + latitude + ", "
                    + longitude + " " + radius + "m, @" + expirationDuration + "]";
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(requestId);
            dest.writeInt(transitionTypes);
            dest.writeDouble(latitude);
            dest.writeDouble(longitude);
            dest.writeFloat(radius);
            dest.writeLong(expirationDuration);
            dest.writeInt(loiteringDelay);
        }

        public static final Creator<CircularGeofence> CREATOR = new Creator<CircularGeofence>() {
            @Override
            public CircularGeofence createFromParcel(Parcel in) {
                return new CircularGeofence(in.readString(), in.readInt(), in.readDouble(), in.readDouble(),
                        in.readFloat(), in.readLong(), in.readInt());
            }

            @Override
            public CircularGeofence[] newArray(int size) {
                return new CircularGeofence[size];
            }
        };
    }
}
