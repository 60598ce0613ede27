/*
 * Small helpers for turning text into a double, with 0.0 as the fallback, and a string map into
 * JSON text.
 */
package jp.evvetro.android.obfuscated.util;

import android.text.TextUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtils {

	public static double parseDouble(String pSrc) {
		double ret = 0.0;
		if (! TextUtils.isEmpty(pSrc)) {
			try {
				// Input such as "abc" throws NumberFormatException, which is caught, so it returns
				// 0.0 just as null or empty input does.
				ret = Double.parseDouble(pSrc);
			} catch (NumberFormatException e) {
				; // ignore
			}
		}

		return ret;
	}

	public static String toJson(final Map<String, String> attributes) {
		String json = null;

		// A null or empty map returns null; entries with an empty key or value are skipped.
		if ((attributes != null) && (attributes.size() != 0)) {
			JSONObject object = new JSONObject();
			for (Map.Entry<String, String> entry : attributes.entrySet()) {
				String key = entry.getKey();
				String value = entry.getValue();
				if (! TextUtils.isEmpty(key) && ! TextUtils.isEmpty(value)) {
					try {
						object.put(key, value);
					} catch (JSONException e) {
						Logger.d();
						continue;
					}
				}
			}

			json = object.toString();
		}

		return json;
	}
}
