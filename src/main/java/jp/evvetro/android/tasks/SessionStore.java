package jp.evvetro.android.tasks;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;

import org.json.JSONObject;

import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.log.EventTracker;
import jp.evvetro.android.obfuscated.session.BeaconIdentity;
import jp.evvetro.android.obfuscated.session.SessionInfo;
import jp.evvetro.android.obfuscated.util.FileUtils;
import jp.evvetro.android.obfuscated.util.Logger;

/**
 * Reads the beacon session file (pp_session.txt) and the beacon tag session file
 * (pp_t_session.txt), one JSON object a line, as the visit recorders write them.
 */
public class SessionStore {

	/**
	 * The lines of pp_session.txt, or null when there is no file.
	 */
	public static List<String> loadSessionFiles(Context context) {
		return FileUtils.readLines(context, "pp_session.txt", FileUtils.getFilePath(context, "/files/ppsdk2/session/"));
	}

	/**
	 * The lines of pp_t_session.txt, or null when there is no file.
	 */
	public static List<String> loadTagSessionFiles(Context context) {
		return FileUtils.readLines(context, "pp_t_session.txt", FileUtils.getFilePath(context, "/files/ppsdk2/session/"));
	}

	/**
	 * Null for a null or empty line, and for one that is not a whole session (the error is
	 * reported).
	 */
	public static BeaconIdentity parseSession(Context context, String line) {
		// Both null and "" give null without reporting an error.
		if (TextUtils.isEmpty(line)) {
			return null;
		}
		try {
			JSONObject obj = new JSONObject(line);
			// getString throws on any missing key, so a line lacking one of the four fields gives
			// null.
			return new BeaconIdentity(obj.getString("beacon_id"), obj.getString("beacon_session_id"),
					obj.getString("beacon_start_time"), obj.getString("beacon_last_update_time"));
		} catch (Exception e) {
			Logger.d();
			EventTracker.reportError(context, ExceptionConverter.toException(e));
			return null;
		}
	}

	/**
	 * Never null: a missing value reads as "" and an unreadable line (the error is reported) as a
	 * session of empty values.
	 */
	public static SessionInfo parseTagSession(Context context, String line) {
		JSONObject obj = new JSONObject();
		try {
			// On failure obj stays the empty object, so every optString below gives "".
			obj = new JSONObject(line);
		} catch (Exception e) {
			Logger.d();
			EventTracker.reportError(context, ExceptionConverter.toException(e));
		}
		return new SessionInfo(obj.optString("beacon_tag_id"), obj.optString("session_beacon_ids"),
				obj.optString("beacon_tag_session_id"), obj.optString("beacon_tag_start_time"));
	}

	/**
	 * An iBeacon's key UUID_major_minor as its three parts; null for any other key (a PP beacon's
	 * product number).
	 */
	public static String[] splitSessionKey(String key) {
		String[] parts = key.split("_");
		// Keys with more or fewer underscores give null; a UUID_major pair, for example, has only
		// two parts.
		return parts.length == 3 ? parts : null;
	}

	/**
	 * The session line of this beacon id, or null.
	 */
	public static String findSessionContaining(List<String> lines, String beaconId) {
		// Matches only the compact form "beacon_id":"id" with no space after the colon. The
		// closing quote keeps id 12 from matching id 123.
		return findLine(lines, "\"beacon_id\":\"" + beaconId + "\"");
	}

	/**
	 * The tag session line of this tag id, or null.
	 */
	public static String findBeaconTagSession(List<String> lines, String tagId) {
		// Same compact-form match as findSessionContaining, on the tag id.
		return findLine(lines, "\"beacon_tag_id\":\"" + tagId + "\"");
	}

	private static String findLine(List<String> lines, String needle) {
		// A null lines list throws here, so callers must check the load result first.
		for (String line : lines) {
			if (line.contains(needle)) {
				return line;
			}
		}
		return null;
	}
}
