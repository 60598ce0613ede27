// Stand-in for Google Play services' fused location API (not served by Maven Central), on
// android.location.LocationManager: a request gets its fixes from the network provider when that
// is enabled, unless it asks for high accuracy, and else from GPS, at most as often as its
// intervals allow; they are handed to the listener on the main looper.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public final class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> requests = new HashMap<>();

    FusedLocationProviderApi() {
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        this.removeLocationUpdates(client, listener);
        LocationManager manager = locationManager(client);
        String provider = request.priority != LocationRequest.PRIORITY_HIGH_ACCURACY
                && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        android.location.LocationListener platformListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        // The larger of the two intervals is the platform's minimum time between fixes. Play
        // services delivers about every interval, and as often as fastestInterval when other apps
        // ask for fixes.
        manager.requestLocationUpdates(provider, Math.max(request.interval, request.fastestInterval), 0f,
                platformListener, Looper.getMainLooper());
        this.requests.put(listener, platformListener);
    }

    public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener platformListener = this.requests.remove(listener);
        if (platformListener != null) {
            locationManager(client).removeUpdates(platformListener);
        }
    }
}
