package jp.evvetro.android.obfuscated.json;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Flattens server answers for the request classes.
 */
public final class JsonMapper {

    /**
     * Maps each top-level key to its value as text: scalars as String.valueOf, arrays and objects
     * as their JSON text, which callers parse again. A JSON null leaves its key out.
     */
    public static HashMap<String, String> toMap(final JSONObject json) throws JSONException {
        final HashMap<String, String> map = new HashMap<String, String>();
        final Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            final Object value = json.get(key);
            // Compared by identity with JSONObject.NULL, the object org.json uses for a JSON null.
            if (value != JSONObject.NULL) {
                // A nested value becomes its JSON text; for example, the array [1,2] gives
                // "[1,2]".
                map.put(key, String.valueOf(value));
            }
        }
        return map;
    }

    /**
     * Each element as text, in order. An empty array gives an empty result.
     */
    public static String[] toStringArray(final JSONArray array) throws JSONException {
        final String[] values = new String[array.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.getString(i);
        }
        return values;
    }
}
