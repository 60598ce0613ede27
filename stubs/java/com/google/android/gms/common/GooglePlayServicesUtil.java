// Stand-in for Google Play services' GooglePlayServicesUtil (not served by Maven Central): only the
// member this project calls. The stand-ins of stubs/java/com/google/android/gms are always there.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    /**
     * This always returns SUCCESS, whereas the real check reports missing or outdated services.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
