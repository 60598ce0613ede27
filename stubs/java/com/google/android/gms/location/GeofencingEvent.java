// Stand-in for Google Play services' GeofencingEvent (not served by Maven Central): reads the
// transition, geofence ids and fix that GeofencingApi puts on a geofence's PendingIntent.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingEvent {
    static final String EXTRA_TRANSITION = "com.google.android.gms.location.EXTRA_TRANSITION";
    static final String EXTRA_REQUEST_IDS = "com.google.android.gms.location.EXTRA_REQUEST_IDS";
    static final String EXTRA_LOCATION = "com.google.android.gms.location.EXTRA_LOCATION";

    private final Intent intent;

    private GeofencingEvent(Intent intent) {
        this.intent = intent;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return intent == null ? null : new GeofencingEvent(intent);
    }

    /** True for an intent that GeofencingApi did not send, which carries no transition. */
    public boolean hasError() {
        return this.getGeofenceTransition() == -1;
    }

    public int getGeofenceTransition() {
        return this.intent.getIntExtra(EXTRA_TRANSITION, -1);
    }

    /**
     * Each geofence here carries only its request id. Play services returns the triggering
     * geofences with their regions.
     */
    public List<Geofence> getTriggeringGeofences() {
        List<Geofence> geofences = new ArrayList<>();
        ArrayList<String> ids = this.intent.getStringArrayListExtra(EXTRA_REQUEST_IDS);
        if (ids != null) {
            for (String id : ids) {
                geofences.add(new Geofence(id));
            }
        }
        return geofences;
    }

    public Location getTriggeringLocation() {
        return this.intent.getParcelableExtra(EXTRA_LOCATION);
    }
}
