package jp.evvetro.android.obfuscated.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import jp.evvetro.android.logger.util.PPLoggerLocationUtil;

/**
 * Last known location of the device for the geo area part.
 */
public final class LocationUtils {

    /**
     * The more accurate of the GPS and network last known fixes, as a copy that the caller may
     * change; null when neither exists or location access is denied.
     */
    public static Location getLastLocation(Context context) {
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location best = PPLoggerLocationUtil.getBestLocation(
                    manager.getLastKnownLocation(LocationManager.GPS_PROVIDER),
                    manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
            // The copy lets callers change the result without touching the fix it came from.
            return best == null ? null : new Location(best);
        } catch (SecurityException e) {
            return null;
        }
    }
}
