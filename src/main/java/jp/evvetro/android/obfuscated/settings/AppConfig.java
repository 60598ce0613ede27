package jp.evvetro.android.obfuscated.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * アプリ設定取得クラス<br>
 *
 */
public final class AppConfig {

	/** 設定ファイル名 */
    private static final String PREFERENCE_FILE_NAME = "pp_app_config";
	/** アラーム日付時刻 */
    private static final String KEY_ALARM_DATE_TIME = "pp_config_alarm_date_time";


    /**
     * <p>
     * 日付時刻の設定情報を取得します。
     * </p>
     *
     * @param pContext コンテキスト
     * @return プリファレンスファイルを取得できない場合は0
     */
    public static long getAlarmDateTime(final Context pContext) {
    	// 0 when nothing is stored or the context is null.
    	return PrefsHelper.getLong(pContext, PREFERENCE_FILE_NAME, KEY_ALARM_DATE_TIME);
    }

	/** 地理エリア判定用のアルゴリズム選択フラグ */
	private static final String KEY_GEOAREA_POLYGON_ENABLE = "pp_geoarea_polygon_enable";

	/**
	 * <p>
	 * 地理エリア判定用のアルゴリズム選択フラグ状態を取得します。
	 * </p>
	 *
	 * @param pContext コンテキスト
	 * @return trueの場合は矩形ポリゴンを使った判定を有効、falseの場合は無効
	 */
	public static boolean isGeoAreaPolygonEnabled(final Context pContext) {
		// A null context gives true, the same as the stored default, so both paths agree.
		if (pContext == null || TextUtils.isEmpty(PREFERENCE_FILE_NAME) || TextUtils.isEmpty(KEY_GEOAREA_POLYGON_ENABLE)) {
			// デフォルト値 true を返す
			return true;
		}

		final SharedPreferences prefs = pContext.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);

		// デフォルト値 true を返す
		return prefs.getBoolean(KEY_GEOAREA_POLYGON_ENABLE, true);
	}

	/** 地理エリア判定回数制限フラグ */
	private static final String KEY_GEOAREA_DETECT_LIMIT_ENABLE = "pp_geoarea_detect_limit_enable";

	/**
	 * <p>
	 * 地理エリア判定回数制限フラグ状態を取得します。
	 * </p>
	 *
	 * @param pContext コンテキスト
	 * @return trueの場合は地理エリア判定回数制限を有効、falseの場合は無効
	 */
	public static boolean isGeoAreaDetectLimitEnabled(final Context pContext) {
		// false when unset or when the context is null.
		return PrefsHelper.getBoolean(pContext, PREFERENCE_FILE_NAME, KEY_GEOAREA_DETECT_LIMIT_ENABLE);
	}

	/** 地理エリア判定回数 */
	private static final String KEY_GEOAREA_DETECT_COUNT = "pp_geoarea_detect_count";

	/**
	 * <p>
	 * 地理エリア判定を行う回数を取得します。<br>
	 * デフォルト値は"0"です。
	 * </p>
	 *
	 * @param pContext コンテキスト
	 * @return 地理エリア判定を行う回数
	 */
	public static int getGeoAreaDetectCount(final Context pContext) {
		// 0 when unset or when the context is null.
		return PrefsHelper.getInt(pContext, PREFERENCE_FILE_NAME, KEY_GEOAREA_DETECT_COUNT, 0);
	}
}
