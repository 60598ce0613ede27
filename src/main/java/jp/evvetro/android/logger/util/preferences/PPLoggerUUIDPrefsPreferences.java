package jp.evvetro.android.logger.util.preferences;

import android.content.Context;

/**
 * The device UUID as an older version stored it (first hex digit +7, as PPLoggerTCCMPreferences).
 */
public class PPLoggerUUIDPrefsPreferences extends PPLoggerSharedPreferences {

    /**
     * The file name and key must match what the older version wrote, or the old UUID is never
     * found.
     */
    private static final String PREF_NAME = "uuid_prefs";

    private static final String KEY_UUID = "uuid";

    public PPLoggerUUIDPrefsPreferences(Context context) {
        super(context, PREF_NAME);
    }

    /**
     * Returns the stored value, or null when it is unset.
     */
    public String getOldPPUUID() throws Exception {
        // Gives the stored text as it is; an unset key comes back as null.
        return getString(KEY_UUID);
    }
}
