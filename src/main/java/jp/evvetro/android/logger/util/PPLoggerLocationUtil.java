/*
 * Static, stateless helpers around Android location services. They choose between a GPS fix and a
 * network fix, read cached fixes, and turn provider and settings state into booleans or status
 * strings. The Context-based methods query system services on every call. A SecurityException from
 * a missing location permission is sent to the error-log task instead of being thrown.
 */
package jp.evvetro.android.logger.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import jp.evvetro.android.logger.cooperation.PPLoggerCooperationLocationEntity;
import jp.evvetro.android.logger.error.exception.PPLoggerExceptionFactory;
import jp.evvetro.android.logger.task.PPLoggerErrorLogTask;

public class PPLoggerLocationUtil {

    public static Location getBestLocation(Location useableLocationAtGPS, Location useableLocationAtNetwork) {
        Location location;

        // Accuracy is a radius in metres, so the smaller value wins and a tie keeps GPS. For
        // example, GPS 30 with network 10 returns network, and GPS 20 with network 20 returns GPS.
        // If one fix is null the other is returned; if both are null the result is null.
        if (useableLocationAtGPS != null && useableLocationAtNetwork != null) {
            if (useableLocationAtGPS.getAccuracy() > useableLocationAtNetwork.getAccuracy()) {
                location = useableLocationAtNetwork;
            } else {
                location = useableLocationAtGPS;
            }
        } else if (useableLocationAtGPS != null && useableLocationAtNetwork == null) {
            location = useableLocationAtGPS;
        } else if (useableLocationAtGPS == null && useableLocationAtNetwork != null) {
            location = useableLocationAtNetwork;
        } else {
            location = null;
        }

        return location;
    }

    public static Location getLastKnownLocation(Context context, String locationProvider) {
        // A null or empty provider name falls back to GPS.
        String provider = "gps";

        if (!TextUtils.isEmpty(locationProvider)) {
            provider = locationProvider;
        }

        LocationManager locationManager;
        Location lastLocation = null;

        try {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // The result can be null when the provider has no cached fix.
            lastLocation = locationManager.getLastKnownLocation(provider);
        } catch (SecurityException e) {
            // If the location permission is denied, the error is logged and the method returns
            // null.
            PPLoggerErrorLogTask.generateErrorLog(context, PPLoggerExceptionFactory.generateException(e));
        }

        return lastLocation;
    }

    public static String getLocationState(Context context) throws Exception {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        boolean isNetworkProvideEnable = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean isGpsProvideEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isEnable = false;
        String locationState;

        // Returns "3" when either the network or the GPS provider is enabled and "2" when neither
        // is.
        if (isNetworkProvideEnable || isGpsProvideEnable) {
            isEnable = true;
        }

        if (isEnable) {
            locationState = "3";
        } else {
            locationState = "2";
        }

        return locationState;
    }

    public static boolean isGpsEnabled(Context context) {
        boolean isEnable = false;

        // Before KitKat, the allowed-providers setting string is searched for "gps". From KitKat
        // on, the location mode is read instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            String provider = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            if (!TextUtils.isEmpty(provider)) {
                isEnable = provider.contains("gps");
            }
        } else {
            // If the location mode setting is missing, the exception is swallowed and GPS counts
            // as off.
            try {
                int mode = Settings.Secure
                        .getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
                // High accuracy and sensors-only modes include GPS. Battery saving, off, and any
                // other value leave the result false.
                switch (mode) {
                    case Settings.Secure.LOCATION_MODE_HIGH_ACCURACY:
                        isEnable = true;
                        break;
                    case Settings.Secure.LOCATION_MODE_SENSORS_ONLY:
                        isEnable = true;
                        break;
                    case Settings.Secure.LOCATION_MODE_BATTERY_SAVING:
                        break;
                    case Settings.Secure.LOCATION_MODE_OFF:
                        break;
                }
            } catch (Settings.SettingNotFoundException sNFE) {
            }
        }
        return isEnable;
    }

    /**
     * Returns the Wifi mode only when the networkLocationType extra equals "wifi" exactly. Null
     * extras, a missing key or any other value give Network.
     */
    public static String judgeNetworkProvider(Bundle networkExtra) {
        PPLoggerCooperationLocationEntity.PositioningMode positioningMode =
                PPLoggerCooperationLocationEntity.PositioningMode.Network;
        String wifiMode = "wifi";
        String networkLocationTypeKey = "networkLocationType";

        // NetworkLocationTypeが、wifiの場合は、WiFiと判断したい
        if (networkExtra != null) {
            String networkLocationType = networkExtra.getString(networkLocationTypeKey);
            if (networkLocationType != null) {
                if (networkLocationType.equals(wifiMode)) {
                    positioningMode = PPLoggerCooperationLocationEntity.PositioningMode.Wifi;
                }
            }
        }
        return positioningMode.getMode();
    }

}
