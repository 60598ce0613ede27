/*
 * Builds an error report that pairs an SdkException with a snapshot of device and SDK state. Each
 * private status helper turns one check into a short string code, catching any exception and
 * falling back to "0", or to null for the storage sizes. addParameters runs the first time the
 * base class builds its cached URL. It appends those codes after the common parameters, then
 * flattens the exception into stack_trace, error_code, error_name and error_message, using empty
 * strings when the exception or its parts are null.
 */
package jp.evvetro.android.obfuscated.log;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.net.wifi.WifiManager;

import jp.evvetro.android.obfuscated.device.StorageInfo;
import jp.evvetro.android.obfuscated.exception.SdkException;
import jp.evvetro.android.obfuscated.settings.PassportSettings;
import jp.evvetro.android.obfuscated.settings.PermissionFlags;
import jp.evvetro.android.obfuscated.util.ConnectivityChecker;
import jp.evvetro.android.obfuscated.util.DeviceInfo;

public final class ErrorRequest extends BaseRequest {

    private final SdkException errorInfo;

    public ErrorRequest(Context context, SdkException errorInfo){
        super(context);
        this.errorInfo = errorInfo;
    }

    /**
     * Returns "3" when a location permission is granted and the network or GPS provider is on, "2"
     * when permitted but both are off, and "0" for a null context, no permission, or any exception
     * while asking the LocationManager.
     */
    private String locationStatus(){
        if (context != null){
        	if (DeviceInfo.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
        			|| DeviceInfo.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                try{
                    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                    boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                    boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

                    if (isNetworkEnabled || isGpsEnabled){
                        return "3";
                    }else {
                        return "2";
                    }
                }catch (Exception e) {}
            }
        }

        return "0";
    }

    /**
     * Unlike the other helpers it does not test context for null; any failure in the settings
     * lookup is caught and reported as "0".
     */
    private String sdkPushStatus(){
        try {
            if (PassportSettings.isActiveNotification(context)) {
                return "1";
            }
        }catch (Exception e){}
        return "0";
    }

    /**
     * Reports "1" only when the OS version code is at least 443, both Bluetooth permissions are
     * held, a default adapter exists and it is enabled; every other path, including a missing
     * adapter, gives "0".
     */
    private String bluetoothStatus(){
        if (context != null){
            try{
            	if (DeviceInfo.getOsVersionCode() >= 443
            			&& DeviceInfo.hasPermission(context, Manifest.permission.BLUETOOTH)
            			&& DeviceInfo.hasPermission(context, Manifest.permission.BLUETOOTH_ADMIN)){
            		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            		if (adapter != null) {
            			if (adapter.isEnabled()) {
            				return "1";
            			}
            	    }
            	}
            }catch (Exception e){}
        }
        return "0";
    }

    /**
     * Both Wi-Fi permissions must be held before WifiManager is queried; a null manager or
     * disabled Wi-Fi gives "0".
     */
    private String wifiStatus(){
        if (context != null
        		&& DeviceInfo.hasPermission(context, Manifest.permission.ACCESS_WIFI_STATE)
        		&& DeviceInfo.hasPermission(context, Manifest.permission.CHANGE_WIFI_STATE)) {
            try{
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null){
                    if (wifiManager.isWifiEnabled()){
                        return "1";
                    }
                }
            }catch (Exception e) {}
        }
        return "0";
    }

    /**
     * sdkStarted, beaconStarted, geoareaStarted and wifiStarted share one shape: "1" when the
     * matching PermissionFlags check is true, otherwise "0", with a null context and exceptions
     * also folded into "0".
     */
    private String sdkStarted() {
        if (context != null) {
            try {
                if (PermissionFlags.isServiceStarted(context)) {
                    return "1";
                }
            } catch (Exception e) {
            }
        }

        return "0";
    }

    private String beaconStarted() {
        if (context != null) {
            try {
                if (PermissionFlags.isBeaconStarted(context)) {
                    return "1";
                }
            } catch (Exception e) {
            }
        }

        return "0";
    }

    private String geoareaStarted() {
        if (context != null) {
            try {
                if (PermissionFlags.isGeoareaStarted(context)) {
                    return "1";
                }
            } catch (Exception e) {
            }
        }

        return "0";
    }

    private String wifiStarted() {
        if (context != null) {
            try {
                if (PermissionFlags.isWifiStarted(context)) {
                    return "1";
                }
            } catch (Exception e) {
            }
        }

        return "0";
    }

    /**
     * Passes the numeric state from ConnectivityChecker through as a decimal string; "0" is also
     * the fallback, so a failed lookup cannot be told apart from a state of 0.
     */
    private String networkState() {
        if (context != null) {
            try {
                final int networkState = ConnectivityChecker.getNetworkState(context);
                return String.valueOf(networkState);
            } catch (Exception e) {
            }
        }

        return "0";
    }

    /**
     * Returns null rather than "0" on failure, and addParameters appends this result without
     * nullToEmpty; freeStorage works the same way.
     */
    private static String totalStorage() {
        try {
            final long totalStorage = StorageInfo.getTotalSize();
            return String.valueOf(totalStorage);
        } catch (Exception e) {
        }

        return null;
    }

    private static String freeStorage() {
        try {
            final long freeStorage = StorageInfo.getAvailableSize();
            return String.valueOf(freeStorage);
        } catch (Exception e) {
        }

        return null;
    }

    @Override
    protected final void addParameters() {
        uriBuilder.appendQueryParameter("cp_tccm", buildNumber());
        uriBuilder.appendQueryParameter("cp_act", "ppm2_error");

        uriBuilder.appendQueryParameter("cp_loc_pm", locationStatus());
        uriBuilder.appendQueryParameter("cp_sdk_push_pm", sdkPushStatus());
        uriBuilder.appendQueryParameter("cp_bl_pm", bluetoothStatus());
        uriBuilder.appendQueryParameter("cp_wf_pm", wifiStatus());
        uriBuilder.appendQueryParameter("sdk_started", sdkStarted());
        uriBuilder.appendQueryParameter("beacon_started", beaconStarted());
        uriBuilder.appendQueryParameter("geoarea_started", geoareaStarted());
        uriBuilder.appendQueryParameter("wifi_started", wifiStarted());
        uriBuilder.appendQueryParameter("network_state", networkState());
        uriBuilder.appendQueryParameter("total_storage_capacity", totalStorage());
        uriBuilder.appendQueryParameter("free_storage_capacity", freeStorage());

        // Error class name followed by every stack frame, separated by "%2d"
        final String stackTrace;
        // Example: class name "Foo" with frames a and b gives "Foo%2da%2db"; null frames are
        // skipped, and a missing exception or stack trace leaves stack_trace empty.
        if (errorInfo != null && errorInfo.getStackTrace() != null) {
            final StringBuilder builderStack = new StringBuilder("");

            builderStack.append(errorInfo.getClassName());
            for (final StackTraceElement value : errorInfo.getStackTrace()) {
                if (value != null) {
                    builderStack.append("%2d");
                    builderStack.append(value.toString());
                }

            }

            stackTrace = builderStack.toString();
        } else {
            stackTrace = null;
        }

        uriBuilder.appendQueryParameter("stack_trace", BaseRequest.nullToEmpty(stackTrace));
        // error_code is the decimal form of getErrorCode and is emptied only when errorInfo is
        // null, whereas error_name and error_message are also emptied when the class name or
        // message is null.
        uriBuilder.appendQueryParameter("error_code", BaseRequest.nullToEmpty(errorInfo != null? String.valueOf(errorInfo.getErrorCode()) : null));
        uriBuilder.appendQueryParameter("error_name", BaseRequest.nullToEmpty(errorInfo != null && errorInfo.getClassName() != null? errorInfo.getClassName() : null));
        uriBuilder.appendQueryParameter("error_message", BaseRequest.nullToEmpty(errorInfo != null? errorInfo.getMessage() : null));
    }

    @Override
    protected final String getEndpoint() {
        return "error";
    }

}
