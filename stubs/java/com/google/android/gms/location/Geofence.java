// Stand-in for com.google.android.gms.location.Geofence (play-services-location):
// a circular region kept by GeofencingClient and named by GeofencingEvent.
package com.google.android.gms.location;

public final class Geofence {
    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;
    public static final int GEOFENCE_TRANSITION_DWELL = 4;

    private final String requestId;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final long expirationDurationMs;
    private final int transitionTypes;
    private final int loiteringDelayMs;
    private final int notificationResponsivenessMs;

    private Geofence(String requestId, double latitude, double longitude, float radius,
                     long expirationDurationMs, int transitionTypes, int loiteringDelayMs,
                     int notificationResponsivenessMs) {
        this.requestId = requestId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.expirationDurationMs = expirationDurationMs;
        this.transitionTypes = transitionTypes;
        this.loiteringDelayMs = loiteringDelayMs;
        this.notificationResponsivenessMs = notificationResponsivenessMs;
    }

    /** A fence known only by its id, for a broadcast naming a fence that is not registered. */
    static Geofence ofRequestId(String requestId) {
        return new Geofence(requestId, 0, 0, 0, -1L, 0, 0, 0);
    }

    public String getRequestId() {
        return requestId;
    }

    @Override
    public String toString() {
        return "Geofence[" + requestId + " " + latitude + "," + longitude + " r=" + radius
                + " transitions=" + transitionTypes + " expires=" + expirationDurationMs
                + " loiter=" + loiteringDelayMs + " responsiveness=" + notificationResponsivenessMs + "]";
    }

    public static final class Builder {
        private String requestId;
        private boolean regionSet;
        private double latitude;
        private double longitude;
        private float radius;
        private long expirationDurationMs = -1L;
        private int transitionTypes;
        private int loiteringDelayMs = -1;
        private int notificationResponsivenessMs;

        public Builder() {
        }

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            this.regionSet = true;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            this.expirationDurationMs = durationMillis;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Builder setLoiteringDelay(int loiteringDelayMs) {
            this.loiteringDelayMs = loiteringDelayMs;
            return this;
        }

        public Builder setNotificationResponsiveness(int notificationResponsivenessMs) {
            this.notificationResponsivenessMs = notificationResponsivenessMs;
            return this;
        }

        public Geofence build() {
            if (requestId == null) {
                throw new IllegalArgumentException("Request ID not set.");
            }
            if (!regionSet) {
                throw new IllegalArgumentException("Geofence region not set.");
            }
            if (transitionTypes == 0) {
                throw new IllegalArgumentException("Transition types not set.");
            }
            if ((transitionTypes & GEOFENCE_TRANSITION_DWELL) != 0 && loiteringDelayMs < 0) {
                throw new IllegalArgumentException("Non-negative loitering delay needs to be set when transition types include GEOFENCE_TRANSITION_DWELL.");
            }
            // Unlike the library, whose build rejects a radius that is not above zero, a latitude
            // outside -90 to 90 and a longitude outside -180 to 180 with an
            // IllegalArgumentException, this stub builds a fence from any values.
            return new Geofence(requestId, latitude, longitude, radius, expirationDurationMs,
                    transitionTypes, loiteringDelayMs, notificationResponsivenessMs);
        }
    }
}
