package jp.evvetro.android.logger.util.preferences;

import android.content.Context;

public class PPLoggerPPSettingsDataPreferences extends PPLoggerSharedPreferences {

    private static final String PP_SETTINGS_PREF_NAME = "pp_settings_data";

    private static final String PP_ACTIVE_NOTIFICATION = "PP_ACTIVE_NOTIFICATION";

    public PPLoggerPPSettingsDataPreferences(Context context) {
        super(context, PP_SETTINGS_PREF_NAME);
    }

    /**
     * This key is upper-case, unlike the other preference keys. Reads true, as the SDK does, when
     * it is unset or when the preferences are unavailable.
     */
    public boolean isActiveNotification() throws Exception {
        return getBoolean(PP_ACTIVE_NOTIFICATION, true);
    }

}
