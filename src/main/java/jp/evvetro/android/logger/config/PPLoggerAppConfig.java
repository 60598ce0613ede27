/*
 * Reads this app's manifest meta-data and package permissions through the supplied Context. The
 * sandbox flag from meta-data is cached in a static map after the first successful read.
 * getPackageName appends ".sandbox" when that flag is true.
 */
package jp.evvetro.android.logger.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.HashMap;

public class PPLoggerAppConfig {
	
	public static final String PP_SANDBOX_KEY ="PP_SANDBOX";
	/**
	 * Stays null when the manifest has no meta-data, so isSandbox queries the PackageManager again
	 * on each call until meta-data is found.
	 */
	private static HashMap<String, Object> metaMap = null;

	/**
	 * @param コンテキスト
	 * パッケージ名取得
	 * @return パッケージ名
	 * @throws Exception
	 */
	public static String getPackageName(Context context)  throws Exception {
		String packageName = null;
		if (context != null) {
			packageName = context.getPackageName();
			// サンドボックスはパッケージ名の後方に「.sandbox」が付く
			if (isSandbox(context)) {
				packageName = packageName + ".sandbox";
			}
		}
		return packageName;
	}

	/**
	 * @param コンテキスト, パーミッション名
	 * パーミッションがあるか調べる
	 * @return true or false
	 */
	public static boolean isPermissionEnable(final Context context,
			final String permission) {
		// null チェック
		if (context == null) {
			return false;
		}
		if (context.getPackageManager().checkPermission(permission,
				context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		return false;
	}
	
	/**
	 * AndroidMeta情報を取得する
	 * @param context
	 * @throws Exception
	 */
	private static void initializeMeta(Context context) throws Exception {
		if (metaMap == null) {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (appInfo != null && appInfo.metaData != null) {
				metaMap = new HashMap<>();
				// Bundle.getBoolean yields false for a missing key, so the stored entry is never
				// null and the unboxing in isSandbox cannot fail.
				metaMap.put(PP_SANDBOX_KEY, appInfo.metaData.getBoolean(PP_SANDBOX_KEY));
			}
		}
	}

	/**
	 * サンドボックス
	 * @return true or false
	 */
	public static boolean isSandbox(Context context) throws Exception {
		initializeMeta(context);
		return (metaMap == null) ? false : (Boolean) metaMap.get(PP_SANDBOX_KEY);
	}

}
