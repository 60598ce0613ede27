package jp.evvetro.android.obfuscated.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * Every method works on the single file pp_logs_data. putLong, putLongValue, storeLong and
 * saveLong all store a long under the given key in the same way.
 */
public final class LogData {

	/** 共通設定ファイル名 */
	private static final String PREFERENCE_FILE_NAME = "pp_logs_data";

	/** ログ統計開始日時 */
	private static final String KEY_USER_STATISTICS_LOG_STARTED = "user_statistics_log_started";

	/**
	 * <p>
	 * ユーザ統計ログの開始日時を取得します。
	 * </p>
	 *
	 * @param pContext コンテキスト
	 * @return ユーザ統計ログの開始日時
	 */
	public static long getUserStatisticsLogStarted(final Context pContext) {
		// 0 when unset or when the context is null.
		return PrefsHelper.getLong(pContext, PREFERENCE_FILE_NAME, KEY_USER_STATISTICS_LOG_STARTED);
	}

	/**
	 * <p>
	 * 指定のプリファレンスファイル、キーに対する値を取得する
	 * </p>
	 *
	 * @param context コンテキスト
	 * @param key キー
	 * @return keyに対する数値が未設定の場合は0を返すが、その旨を示す戻り値は無い。
	 */
	public static long getLongValue(final Context context, final String key) {
		// Same checks as PrefsHelper.getLong with this file. Gives 0 for a null context, an empty
		// key or an unset value.
		long val = 0;
		if ((context == null) || TextUtils.isEmpty(PREFERENCE_FILE_NAME) || TextUtils.isEmpty(key)) {
			// 処理しない
		} else {
			final SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
			val = prefs.getLong(key, 0);
		}
		return val;
	}

	public static void putLong(final Context pContext, final String pKey, final long pValue) {
		PrefsHelper.putLong(pContext, PREFERENCE_FILE_NAME, pKey, pValue);
	}

	/** 行動履歴ログのキー */
	private static final String KEY_LOG_ACTIONHISTORIES = "location_history_key";

	/**
	 * <p>
	 * ユーザ統計ログの開始時間を設定します。
	 * </p>
	 *
	 * @param pContext コンテキスト
	 * @param pStartTimeMs ユーザ統計ログの開始時間(ms)
	 */
	public static void setUserStatisticsLogStarted(final Context pContext, final long pStartTimeMs) {
		PrefsHelper.putLong(pContext, PREFERENCE_FILE_NAME, KEY_USER_STATISTICS_LOG_STARTED, pStartTimeMs);
	}

	/**
	 * <p>
	 * 指定された設定ファイルの、行動履歴ログのキーを取得します。
	 * </p>
	 *
	 * @param pContext コンテキスト
	 * @return 行動履歴ログのキー
	 */
	public static String getLocationHistoryKey(final Context pContext) {
		// null when unset or when the context is null.
		return PrefsHelper.getString(pContext, PREFERENCE_FILE_NAME, KEY_LOG_ACTIONHISTORIES);
	}

	public static void putLongValue(final Context pContext, final String pKey, final long pValue) {
		PrefsHelper.putLong(pContext, PREFERENCE_FILE_NAME, pKey, pValue);
	}

	/** 詳細行動履歴ログのキー */
	private static final String KEY_LOG_EVENTHISTORIES_PLACE = "detail_location_history_key";

	/**
	 * <p>
	 * 指定された設定ファイルの、詳細行動履歴ログのキーを取得します。
	 * </P>
	 *
	 * @param pContext コンテキスト
	 * @return 詳細行動履歴ログのキー
	 */
	public static String getDetailLocationHistoryKey(final Context pContext) {
		// null when unset or when the context is null.
		return PrefsHelper.getString(pContext, PREFERENCE_FILE_NAME, KEY_LOG_EVENTHISTORIES_PLACE);
	}

	/**
	 * pFilename is used as a key inside pp_logs_data, not as a file name.
	 */
	public static void storeLong(final Context pContext, final String pFilename, final long pValue) {
		PrefsHelper.putLong(pContext, PREFERENCE_FILE_NAME, pFilename, pValue);
	}

	public static void saveLong(final Context pContext, final String pKey, final long pValue) {
		PrefsHelper.putLong(pContext, PREFERENCE_FILE_NAME, pKey, pValue);
	}
}
