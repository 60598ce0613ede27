// Stand-in for Google Play services' Geofence (not served by Maven Central): a circular region
// with the transitions it reports, as GeofencingApi keeps it.
package com.google.android.gms.location;

/**
 * Holds one circular region, its transitions and its expiry in package fields that GeofencingApi
 * reads; unlike Play services, where Geofence is an interface, this is a final class, and it has
 * no dwell transition.
 */
public final class Geofence {
    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;

    private final String requestId;
    int transitionTypes;
    double latitude;
    double longitude;
    float radius;
    /** Milliseconds from registration, or negative for never. */
    long expirationDuration;

    Geofence(String requestId) {
        this.requestId = requestId;
    }

    public String getRequestId() {
        return this.requestId;
    }

    public static final class Builder {
        private String requestId;
        private int transitionTypes;
        private double latitude;
        private double longitude;
        private float radius;
        private Long expirationDuration;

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

        public Builder setExpirationDuration(long millis) {
            this.expirationDuration = millis;
            return this;
        }

        /** Throws IllegalArgumentException unless id, transitions, region and expiration are set and valid. */
        public Geofence build() {
            if (this.requestId == null || this.transitionTypes == 0 || !(this.radius > 0f)
                    || Math.abs(this.latitude) > 90.0 || Math.abs(this.longitude) > 180.0
                    || this.expirationDuration == null) {
                throw new IllegalArgumentException("Geofence needs a request id, transitions, a region and an expiration");
            }
            Geofence geofence = new Geofence(this.requestId);
            geofence.transitionTypes = this.transitionTypes;
            geofence.latitude = this.latitude;
            geofence.longitude = this.longitude;
            geofence.radius = this.radius;
            geofence.expirationDuration = this.expirationDuration;
            return geofence;
        }
    }
}
