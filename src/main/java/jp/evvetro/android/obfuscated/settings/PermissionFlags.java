/*
 * Stores and reads boolean flags for permission prompts, service and feature start state,
 * user-declined ("negative") features and remote stops, all in one private SharedPreferences file
 * named pp_permission_data. Every method hands off to PrefsHelper with that file name and a fixed
 * key. A null Context therefore makes setters do nothing and getters return false, and a key that
 * was never written also reads as false. Writes go through PrefsHelper's commit, so a value set
 * here is seen by the next read in the same process.
 */
package jp.evvetro.android.obfuscated.settings;

import android.content.Context;

/**
 * Has only static members, and each feature group (PPSDK, beacon, geoarea, WiFi) uses its own key,
 * so a write for one group never changes another.
 */
public final class PermissionFlags {

	/** 共通定数設定ファイル名 */
	private static final String PREFERENCE_FILE_NAME = "pp_permission_data";

	/** PPSDK系Permissionの開始時取得フラグ */
	private static final String KEY_START_PERMISSIONS_PPSDK_FLAG = "pp_start_permissions_ppsdk_flag";

	/**
	 * isStartPermissionsPpsdk reads this key back and returns false until this method has stored
	 * true.
	 */
	public static void setStartPermissionsPpsdkFlag(final Context pContext, final boolean pIsStart) {
		PrefsHelper.putBoolean(pContext, PREFERENCE_FILE_NAME, KEY_START_PERMISSIONS_PPSDK_FLAG, pIsStart);
	}

	/** ビーコン系Permissionの開始時取得フラグ */
	private static final String KEY_START_PERMISSIONS_BEACON_FLAG = "pp_start_permissions_beacon_flag";

	/**
	 * isStartPermissionsBeacon reads this key back; passing false stores an explicit false, which
	 * reads the same as a key that was never written.
	 */
	public static void setStartPermissionsBeaconFlag(final Context pContext, final boolean pIsStart) {
		PrefsHelper.putBoolean(pContext, PREFERENCE_FILE_NAME, KEY_START_PERMISSIONS_BEACON_FLAG, pIsStart);
	}

	/** 地理エリア系Permissionの開始時取得フラグ */
	private static final String KEY_START_PERMISSIONS_GEOAREA_FLAG = "pp_start_permissions_geoarea_flag";

	/**
	 * isStartPermissionsGeoarea reads this key back; with a null Context the write is dropped
	 * silently.
	 */
	public static void setStartPermissionsGeoareaFlag(final Context pContext, final boolean pIsStart) {
		PrefsHelper.putBoolean(pContext, PREFERENCE_FILE_NAME, KEY_START_PERMISSIONS_GEOAREA_FLAG, pIsStart);
	}

	/** WiFi系Permissionの開始時取得フラグ */
	private static final String KEY_START_PERMISSIONS_WIFI_FLAG = "pp_start_permissions_wifi_flag";

	/**
	 * isStartPermissionsWifi reads this key back; each of the four start-permission setters writes
	 * only its own key.
	 */
	public static void setStartPermissionsWifiFlag(final Context pContext, final boolean pIsStart) {
		PrefsHelper.putBoolean(pContext, PREFERENCE_FILE_NAME, KEY_START_PERMISSIONS_WIFI_FLAG, pIsStart);
	}

	/** ネガティブされたサービス */
	private static final String KEY_NEGATIVE_OFF_BEACON = "pp_negative_off_beacon_flag";
	/**
	 * Geoarea and WiFi keys for the negative-off flags, written by setNegativeOffGeoareaFlag and
	 * setNegativeOffWifiFlag.
	 */
	private static final String KEY_NEGATIVE_OFF_GEOAREA = "pp_negative_off_geoarea_flag";
	private static final String KEY_NEGATIVE_OFF_WIFI = "pp_negative_off_wifi_flag";

	/**
	 * サービスを起動したかどうかのフラグです。
	 */
	private static final String KEY_SERVICE_START_FALG = "pp_service_start_flag";

	/**
	 * Returns false both when the flag was never written and when the Context is null, so a caller
	 * cannot tell an unset flag from a stored false.
	 */
	public static boolean isServiceStarted(final Context pContext) {
		return PrefsHelper.getBoolean(pContext, PREFERENCE_FILE_NAME, KEY_SERVICE_START_FALG);
	}

	/**
	 * Stores under the key that isServiceStarted reads. The stored string "pp_service_start_flag"
	 * must stay as it is, because changing it would make values already saved on a device read as
	 * false.
	 */
	public static void setServiceStartFlag(final Context pContext, final boolean activated) {
		PrefsHelper.putBoolean(pContext, PREFERENCE_FILE_NAME, KEY_SERVICE_START_FALG, activated);
	}

	/** ビーコンを起動したかどうかのフラグ */
	private static final String KEY_BEACON_START_FLAG = "pp_beacon_start_flag";

	/**
	 * Reads the beacon start flag, which defaults to false; this class can only reset it, through
	 * clearBeaconStartFlag.
	 */
	public static boolean isBeaconStarted(final Context pContext) {
		return PrefsHelper.getBoolean(pContext, PREFERENCE_FILE_NAME, KEY_BEACON_START_FLAG);
	}

	/**
	 * Writes an explicit false instead of removing the key, which for isBeaconStarted gives the
	 * same result as a key that was never written.
	 */
	public static void clearBeaconStartFlag(final Context pContext) {
		PrefsHelper.putBoolean(pContext, PREFERENCE_FILE_NAME, KEY_BEACON_START_FLAG, false);
	}

	/** 地理エリアを利用しているかどうかのフラグ */
	private static final String KEY_GEOAREA_START_FLAG = "pp_geoarea_start_flag";

	/**
	 * Reads the geoarea start flag, which defaults to false when unset.
	 */
	public static boolean isGeoareaStarted(final Context pContext) {
		return PrefsHelper.getBoolean(pContext, PREFERENCE_FILE_NAME, KEY_GEOAREA_START_FLAG);
	}

	/**
	 * Uses the same reset-by-writing-false pattern as clearBeaconStartFlag.
	 */
	public static void clearGeoareaStartFlag(final Context pContext) {
		PrefsHelper.putBoolean(pContext, PREFERENCE_FILE_NAME, KEY_GEOAREA_START_FLAG, false);
	}

	/** WiFiを利用しているかどうかのフラグ */
	private static final String KEY_WIFI_START_FLAG = "pp_wifi_start_flag";

	/**
	 * Reads the WiFi start flag, which defaults to false when unset.
	 */
	public static boolean isWifiStarted(final Context pContext) {
		return PrefsHelper.getBoolean(pContext, PREFERENCE_FILE_NAME, KEY_WIFI_START_FLAG);
	}

	/**
	 * Writes false under KEY_WIFI_START_FLAG, so isWifiStarted returns false afterwards.
	 */
	public static void clearWifiStartFlag(final Context pContext) {
		PrefsHelper.putBoolean(pContext, PREFERENCE_FILE_NAME, KEY_WIFI_START_FLAG, false);
	}

	/**
	 * <p>
	 * ビーコンがネガティブされたかどうかを保持するフラグを設定します。
	 * </p>
	 *
	 * @param pContext コンテキスト
	 * @param pIsNegativeOff フラグ
	 */
	public static void setNegativeOffBeaconFlag(final Context pContext, final boolean pIsNegativeOff) {
		// The write is committed synchronously through PrefsHelper.putBoolean; with a null Context
		// nothing is stored and no error is raised.
		PrefsHelper.putBoolean(pContext, PREFERENCE_FILE_NAME, KEY_NEGATIVE_OFF_BEACON, pIsNegativeOff);
	}

	/**
	 * <p>
	 * 地理エリアがネガティブされたかどうかを保持するフラグを設定します。
	 * </p>
	 *
	 * @param pContext コンテキスト
	 * @param pIsNegativeOff フラグ
	 */
	public static void setNegativeOffGeoareaFlag(final Context pContext, final boolean pIsNegativeOff) {
		// Same pattern as the beacon setter, writing to the geoarea negative-off key.
		PrefsHelper.putBoolean(pContext, PREFERENCE_FILE_NAME, KEY_NEGATIVE_OFF_GEOAREA, pIsNegativeOff);
	}

	/**
	 * <p>
	 * WiFiがネガティブされたかどうかを保持するフラグを設定します。
	 * </p>
	 *
	 * @param pContext コンテキスト
	 * @param pIsNegativeOff フラグ
	 */
	public static void setNegativeOffWifiFlag(final Context pContext, final boolean pIsNegativeOff) {
		// Same pattern as the beacon setter, writing to the WiFi negative-off key.
		PrefsHelper.putBoolean(pContext, PREFERENCE_FILE_NAME, KEY_NEGATIVE_OFF_WIFI, pIsNegativeOff);
	}

	/** エラーログのフラグ */
	private static final String KEY_ERROR_LOG = "pp_error_log";

	/**
	 * Reads KEY_ERROR_LOG with false as the default; this class only reads this key.
	 */
	public static boolean isErrorLogged(final Context pContext) {
		return PrefsHelper.getBoolean(pContext, PREFERENCE_FILE_NAME, KEY_ERROR_LOG);
	}

	/** リモート禁止フラグ */
	private static final String KEY_REMOTE_STOP_PPSDK = "pp_remote_stop_ppsdk_flag";
	/**
	 * Per-feature remote-stop keys. Like KEY_REMOTE_STOP_PPSDK, this class only reads them,
	 * through the isRemoteStop methods.
	 */
	private static final String KEY_REMOTE_STOP_BEACON = "pp_remote_stop_beacon_flag";
	private static final String KEY_REMOTE_STOP_GEOAREA = "pp_remote_stop_geoarea_flag";
	private static final String KEY_REMOTE_STOP_WIFI = "pp_remote_stop_wifi_flag";

    /**
     * <p>
     * PPSDKのサービスがリモート停止されているかどうかを取得します。
     * </p>
     *
     * @param pContext コンテキスト
     * @return 停止されている場合<code>true</code>
     */
    public static boolean isRemoteStopPpsdk(final Context pContext) {
    	// Because an unset flag reads as false, the service counts as not stopped until true has
    	// been stored under this key.
    	return PrefsHelper.getBoolean(pContext, PREFERENCE_FILE_NAME, KEY_REMOTE_STOP_PPSDK);
    }

    /**
     * <p>
     * ビーコンがリモート停止されているかどうかを取得します。
     * </p>
     *
     * @param pContext コンテキスト
     * @return 停止されている場合<code>true</code>
     */
    public static boolean isRemoteStopBeacon(final Context pContext) {
    	// Beacon counterpart of isRemoteStopPpsdk, with false as the default.
    	return PrefsHelper.getBoolean(pContext, PREFERENCE_FILE_NAME, KEY_REMOTE_STOP_BEACON);
    }

    /**
     * <p>
     * 地理エリアがリモート停止されているかどうかを取得します。
     * </p>
     *
     * @param pContext コンテキスト
     * @return 停止されている場合<code>true</code>
     */
    public static boolean isRemoteStopGeoarea(final Context pContext) {
    	// Geoarea counterpart of isRemoteStopPpsdk, with false as the default.
    	return PrefsHelper.getBoolean(pContext, PREFERENCE_FILE_NAME, KEY_REMOTE_STOP_GEOAREA);
    }

    /**
     * <p>
     * WiFiがリモート停止されているかどうかを取得します。
     * </p>
     *
     * @param pContext コンテキスト
     * @return 停止されている場合<code>true</code>
     */
    public static boolean isRemoteStopWifi(final Context pContext) {
    	// WiFi counterpart of isRemoteStopPpsdk, with false as the default.
    	return PrefsHelper.getBoolean(pContext, PREFERENCE_FILE_NAME, KEY_REMOTE_STOP_WIFI);
    }

    /**
     * Read side of setStartPermissionsPpsdkFlag.
     */
    public static boolean isStartPermissionsPpsdk(final Context pContext) {
    	return PrefsHelper.getBoolean(pContext, PREFERENCE_FILE_NAME, KEY_START_PERMISSIONS_PPSDK_FLAG);
    }

    /**
     * Read side of setStartPermissionsBeaconFlag.
     */
    public static boolean isStartPermissionsBeacon(final Context pContext) {
    	return PrefsHelper.getBoolean(pContext, PREFERENCE_FILE_NAME, KEY_START_PERMISSIONS_BEACON_FLAG);
    }

    /**
     * Read side of setStartPermissionsGeoareaFlag.
     */
    public static boolean isStartPermissionsGeoarea(final Context pContext) {
    	return PrefsHelper.getBoolean(pContext, PREFERENCE_FILE_NAME, KEY_START_PERMISSIONS_GEOAREA_FLAG);
    }

    /**
     * Read side of setStartPermissionsWifiFlag.
     */
    public static boolean isStartPermissionsWifi(final Context pContext) {
    	return PrefsHelper.getBoolean(pContext, PREFERENCE_FILE_NAME, KEY_START_PERMISSIONS_WIFI_FLAG);
    }
}
