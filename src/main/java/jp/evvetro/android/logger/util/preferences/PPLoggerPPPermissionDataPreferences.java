/*
 * Reads four start flags from the pp_permission_data preferences. Each flag reads false when unset
 * or when the preferences could not be opened. This class has no setter, so from outside only the
 * base class's public commitRemove and commitClear can change these flags.
 */
package jp.evvetro.android.logger.util.preferences;

import android.content.Context;

public class PPLoggerPPPermissionDataPreferences extends PPLoggerSharedPreferences {

    private static final String PP_PERMISSION_PREF_NAME = "pp_permission_data";

    private static final String PP_SERVICE_START_FLAG = "pp_service_start_flag";
    private static final String PP_GEOAREA_START_FLAG = "pp_geoarea_start_flag";
    private static final String PP_BEACON_START_FLAG = "pp_beacon_start_flag";
    private static final String PP_WIFI_START_FLAG = "pp_wifi_start_flag";

    public PPLoggerPPPermissionDataPreferences(Context context) {
        super(context, PP_PERMISSION_PREF_NAME);
    }

    public boolean isPPSDKStarted() throws Exception {
        return getBoolean(PP_SERVICE_START_FLAG, false);
    }

    public boolean isGeoAreaStarted() throws Exception {
        return getBoolean(PP_GEOAREA_START_FLAG, false);
    }

    public boolean isBeaconStarted() throws Exception {
        return getBoolean(PP_BEACON_START_FLAG, false);
    }

    public boolean isWiFiStarted() throws Exception {
        return getBoolean(PP_WIFI_START_FLAG, false);
    }

}
