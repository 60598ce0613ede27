// Stand-in for Google Play services' LocationServices (not served by Maven Central): the entry
// points to this folder's location and geofencing APIs, which work on
// android.location.LocationManager.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {
    public static final Api API = new Api();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final GeofencingApi GeofencingApi = new GeofencingApi();

    private LocationServices() {
    }
}
