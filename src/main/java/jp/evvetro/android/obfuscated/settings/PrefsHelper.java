/*
 * Wraps SharedPreferences access so every caller passes a Context, a preference file name and a
 * key. Each typed getter and putter first rejects a null Context, an empty file name or an empty
 * key. When that check fails, getters return null, 0 or false and putters skip the write. Files
 * are opened in MODE_PRIVATE, and writes use commit, which saves before returning, so a following
 * get sees the new value.
 */
package jp.evvetro.android.obfuscated.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public final class PrefsHelper {

	/**
	 * Returns null both when the check fails and when the key is unset.
	 */
	public static String getString(final Context context, final String prefName, final String key) {
		String result = null;
		if ((context == null) || TextUtils.isEmpty(prefName) || TextUtils.isEmpty(key)) {
			// 処理しない
		} else {
			final SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
			result = prefs.getString(key, null);
		}
		return result;
	}

	/**
	 * Builds a fresh Editor for a single key and commits it; the boolean that commit returns is
	 * not passed back to the caller.
	 */
	public static void putInt(final Context context, final String prefName, final String key, final int val) {
		if ((context == null) || TextUtils.isEmpty(prefName) || TextUtils.isEmpty(key)) {
			// 処理しない
		} else {
			final SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
			final SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(key, val);
			// commit writes synchronously on the calling thread, so the call blocks until the file
			// is saved.
			editor.commit();
		}
	}

	public static void putLong(final Context context, final String prefName, final String key, final long val) {
		if ((context == null) || TextUtils.isEmpty(prefName) || TextUtils.isEmpty(key)) {
			// 処理しない
		} else {
			final SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
			final SharedPreferences.Editor editor = prefs.edit();
			editor.putLong(key, val);
			editor.commit();
		}
	}

	public static void putString(final Context context, final String prefName, final String key, final String val) {
		if ((context == null) || TextUtils.isEmpty(prefName) || TextUtils.isEmpty(key)) {
			// 処理しない
		} else {
			final SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
			final SharedPreferences.Editor editor = prefs.edit();
			editor.putString(key, val);
			editor.commit();
		}
	}

	public static void putBoolean(final Context context, final String prefName, final String key, final boolean val) {
		if ((context == null) || TextUtils.isEmpty(prefName) || TextUtils.isEmpty(key)) {
			// 処理しない
		} else {
			final SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
			final SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(key, val);
			editor.commit();
		}
	}

	/**
	 * Returns 0 for a failed check and for an unset key, so on a fresh install any counter read
	 * here starts at 0.
	 */
	public static int getInt(final Context context, final String prefName, final String key, int priority) {
		int result = 0;
		if ((context == null) || TextUtils.isEmpty(prefName) || TextUtils.isEmpty(key)) {
			// 処理しない
		} else {
			final SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
			result = prefs.getInt(key, 0);
		}
		return result;
	}

	/**
	 * Returns false both on a failed check and when the key was never written.
	 */
	public static boolean getBoolean(final Context context, final String prefName, final String key) {
		boolean result = false;
		if ((context == null) || TextUtils.isEmpty(prefName) || TextUtils.isEmpty(key)) {
			// 処理しない
		} else {
			final SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
			result = prefs.getBoolean(key, false);
		}
		return result;
	}

	/**
	 * Returns 0L when the key is unset; AppConfig and LogData read stored times through this
	 * method, so 0 there means nothing has been saved.
	 */
	public static long getLong(final Context context, final String prefName, final String key) {
		long result = 0;
		if ((context == null) || TextUtils.isEmpty(prefName) || TextUtils.isEmpty(key)) {
			// 処理しない
		} else {
			final SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
			result = prefs.getLong(key, 0L);
		}
		return result;
	}

	/**
	 * Removes the key in one committed edit; removing a key that is not set leaves the stored
	 * values as they were.
	 */
	public static void removeKey (final Context context, final String prefName, final String key) {
		if ((context == null) || TextUtils.isEmpty(key)) {
			// 処理しない
		} else {
			final SharedPreferences prefs = context.getSharedPreferences(prefName,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove(key);
			editor.commit();
		}
	}
}
