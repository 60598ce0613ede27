// Stand-in for Google Play services' location LocationListener (not served by Maven Central):
// what FusedLocationProviderApi hands each fix to.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
