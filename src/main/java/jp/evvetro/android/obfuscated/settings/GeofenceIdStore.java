package jp.evvetro.android.obfuscated.settings;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The ids of the registered circle geofences (area ids), comma-joined in pp_geo_data.
 */
public final class GeofenceIdStore {

    private static final String PREFERENCE_FILE_NAME = "pp_geo_data";
    private static final String KEY_CIRCLE_GEO_LIST = "pp_circle_geo_list";

    /**
     * Never null; empty when nothing is stored.
     */
    public static List<String> getGeofenceIds(Context context) {
        List<String> ids = new ArrayList<>();
        String stored = PrefsHelper.getString(context, PREFERENCE_FILE_NAME, KEY_CIRCLE_GEO_LIST);
        // Skips both null and "", because "".split(",") would give one empty id instead of none.
        if (!TextUtils.isEmpty(stored)) {
            // An id containing a comma comes back as two ids, since nothing escapes the separator.
            ids.addAll(Arrays.asList(stored.split(",")));
        }
        return ids;
    }

    /**
     * Written at once, so the caller may clear the list afterwards.
     */
    public static void saveGeofenceIds(Context context, List<String> ids) {
        // An empty list is stored as "", which reads back as no ids.
        PrefsHelper.putString(context, PREFERENCE_FILE_NAME, KEY_CIRCLE_GEO_LIST, TextUtils.join(",", ids));
    }
}
