/*
 * Reads the app auth key from the pp_common_data preferences. It returns null when the key is
 * unset or the preferences could not be opened.
 */
package jp.evvetro.android.logger.util.preferences;

import android.content.Context;

public class PPLoggerCommonDataPreferences extends PPLoggerSharedPreferences {

    private static final String PP_COMMON_PREF_NAME = "pp_common_data";

    private static final String APP_AUTH_KEY = "app_auth_key";

    public PPLoggerCommonDataPreferences(Context context) {
        super(context, PP_COMMON_PREF_NAME);
    }

    public String getPPauthKey() throws Exception {
        return getString(APP_AUTH_KEY);
    }

}
