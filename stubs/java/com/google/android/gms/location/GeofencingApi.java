// Stand-in for Google Play services' geofencing API (not served by Maven Central), on
// android.location.LocationManager. It keeps the geofences added in this process (they live only
// as long as it does), follows the fixes of every provider through the passive provider while
// any geofence exists, and on a fix that crosses a geofence's circle sends its PendingIntent with
// the transition, the ids and the fix that GeofencingEvent reads. A geofence added while the last
// known fix lies inside it reports entering at once.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GeofencingApi {

    private static final class Registration {
        final Geofence geofence;
        final PendingIntent intent;
        final long expiresAt;
        boolean inside;

        Registration(Geofence geofence, PendingIntent intent) {
            this.geofence = geofence;
            this.intent = intent;
            this.expiresAt = geofence.expirationDuration < 0 ? Long.MAX_VALUE
                    : SystemClock.elapsedRealtime() + geofence.expirationDuration;
        }
    }

    private final Map<String, Registration> registrations = new LinkedHashMap<>();
    private Context context;
    private final android.location.LocationListener fixListener = new android.location.LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            GeofencingApi.this.evaluate(location);
        }
    };

    GeofencingApi() {
    }

    public synchronized void addGeofences(GoogleApiClient client, List<Geofence> geofences, PendingIntent intent) {
        this.context = client.getContext();
        for (Geofence geofence : geofences) {
            this.registrations.put(geofence.getRequestId(), new Registration(geofence, intent));
        }
        this.listen();
        Location last = this.locationManager().getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        if (last != null) {
            this.evaluate(last);
        }
    }

    public synchronized void removeGeofences(GoogleApiClient client, List<String> requestIds) {
        this.registrations.keySet().removeAll(requestIds);
        this.listen();
    }

    public synchronized void removeGeofences(GoogleApiClient client, PendingIntent intent) {
        Iterator<Registration> iterator = this.registrations.values().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().intent.equals(intent)) {
                iterator.remove();
            }
        }
        this.listen();
    }

    private LocationManager locationManager() {
        return (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Follows every fix while a geofence is registered, and none otherwise. */
    private void listen() {
        if (this.context == null) {
            return;
        }
        LocationManager manager = this.locationManager();
        manager.removeUpdates(this.fixListener);
        if (!this.registrations.isEmpty()) {
            manager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0L, 0f, this.fixListener, Looper.getMainLooper());
        }
    }

    /**
     * Drops expired geofences and sends, per PendingIntent, one intent with the geofences that the
     * fix entered and one with those it exited, for the transitions each geofence asked for.
     */
    private synchronized void evaluate(Location fix) {
        Map<PendingIntent, ArrayList<String>> entered = new LinkedHashMap<>();
        Map<PendingIntent, ArrayList<String>> exited = new LinkedHashMap<>();
        float[] distance = new float[1];
        Iterator<Registration> iterator = this.registrations.values().iterator();
        while (iterator.hasNext()) {
            Registration registration = iterator.next();
            // Expired geofences are dropped only when a fix arrives. Play services removes them at
            // expiry even with no fix.
            if (registration.expiresAt < SystemClock.elapsedRealtime()) {
                iterator.remove();
                continue;
            }
            Geofence geofence = registration.geofence;
            Location.distanceBetween(fix.getLatitude(), fix.getLongitude(), geofence.latitude, geofence.longitude, distance);
            boolean inside = distance[0] <= geofence.radius;
            if (inside == registration.inside) {
                continue;
            }
            registration.inside = inside;
            int transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
            if ((geofence.transitionTypes & transition) != 0) {
                Map<PendingIntent, ArrayList<String>> group = inside ? entered : exited;
                if (!group.containsKey(registration.intent)) {
                    group.put(registration.intent, new ArrayList<String>());
                }
                group.get(registration.intent).add(geofence.getRequestId());
            }
        }
        this.send(entered, Geofence.GEOFENCE_TRANSITION_ENTER, fix);
        this.send(exited, Geofence.GEOFENCE_TRANSITION_EXIT, fix);
    }

    private void send(Map<PendingIntent, ArrayList<String>> groups, int transition, Location fix) {
        for (Map.Entry<PendingIntent, ArrayList<String>> group : groups.entrySet()) {
            Intent fillIn = new Intent()
                    .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                    .putStringArrayListExtra(GeofencingEvent.EXTRA_REQUEST_IDS, group.getValue())
                    .putExtra(GeofencingEvent.EXTRA_LOCATION, fix);
            try {
                group.getKey().send(this.context, 0, fillIn);
            } catch (PendingIntent.CanceledException e) {
                // A cancelled intent has no receiver left; its geofences stay until removed.
            }
        }
    }
}
