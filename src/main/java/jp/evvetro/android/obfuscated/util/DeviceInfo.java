package jp.evvetro.android.obfuscated.util;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.util.TimeZone;

/**
 * App and device facts for requests and feature checks.
 */
public final class DeviceInfo {

    /**
     * The package name, with ".sandbox" appended when the manifest sets PP_SANDBOX.
     */
    public static String getAppPackageName(final Context context) {
        final String packageName = context.getPackageName();
        return ManifestFlags.isSandbox(context) ? packageName + ".sandbox" : packageName;
    }

    public static boolean hasPermission(final Context context, final String permission) {
        // A null context reads as not granted.
        return context != null && context.getPackageManager().checkPermission(permission,
                context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Build.VERSION.RELEASE as major×100 + minor×10 + patch, missing or non-numeric parts 0:
     * "4.4.3" gives 443, "5.0" gives 500, "10" gives 1000.
     */
    public static int getOsVersionCode() {
        final String[] parts = Build.VERSION.RELEASE.split("\\.");
        final int[] weights = {100, 10, 1};
        int code = 0;
        // Parts past the third are ignored, and a minor or patch of 10 or more spills into the
        // next place: "4.10" gives 400 + 100 = 500.
        for (int i = 0; i < parts.length && i < weights.length; i++) {
            // Keeps a part's leading digits and drops everything from the first non-digit: "0-rc1"
            // gives "0", and "beta" gives "" and adds nothing.
            final String digits = parts[i].replaceAll("\\D.*", "");
            if (!digits.isEmpty()) {
                code += Integer.parseInt(digits) * weights[i];
            }
        }
        return code;
    }

    public static boolean isVersionAtLeast443() {
        return getOsVersionCode() >= 443;
    }

    /**
     * Whether [0] location, [1] Bluetooth and [2] Wi-Fi can be used: the permissions are held and
     * a location provider, the Bluetooth adapter or Wi-Fi is on. A failed lookup reads false.
     */
    public static boolean[] getConnectivityStates(final Context context) {
        final boolean[] states = new boolean[3];
        // Each lookup has its own try, so one failure leaves the other two states as computed.
        try {
            if (hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                    || hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                final LocationManager manager =
                        (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                // Either the network or the GPS provider being on counts as location on.
                states[0] = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                        || manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            }
        } catch (Exception e) {
            Logger.e();
        }
        try {
            final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // Bluetooth counts as usable only from OS code 443 (4.4.3) on, as getOsVersionCode
            // computes it.
            states[1] = isVersionAtLeast443()
                    && hasPermission(context, Manifest.permission.BLUETOOTH)
                    && hasPermission(context, Manifest.permission.BLUETOOTH_ADMIN)
                    && adapter != null && adapter.isEnabled();
        } catch (Exception e) {
            Logger.e();
        }
        try {
            final WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // Both Wi-Fi permissions are required; either one missing reads false even with Wi-Fi
            // on.
            states[2] = hasPermission(context, Manifest.permission.ACCESS_WIFI_STATE)
                    && hasPermission(context, Manifest.permission.CHANGE_WIFI_STATE)
                    && manager != null && manager.isWifiEnabled();
        } catch (Exception e) {
            Logger.e();
        }
        return states;
    }

    /**
     * No advertising-id source is in the build.
     */
    public static String getAdvertisingId(final Context context) {
        return null;
    }

    /** The device zone's current offset from UTC in hours, e.g. 9.0 or 5.5. */
    public static double getTimeZoneOffsetHours() {
        // getOffset at the current instant includes daylight saving, so the value can change
        // during the year. For example, 19800000 ms / 3600000 gives 5.5.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000.0;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }
}
