/*
 * Reads the app's manifest meta-data into a static cache and answers feature-flag and retry-count
 * queries from it. Every public getter first calls loadFlags, which fills metaDataCache only while
 * it is null and only when meta-data exists. The first successful load therefore fixes the values
 * for the life of the process. If there is no meta-data or the lookup fails, the cache stays null,
 * each getter returns its default, and the next call tries to load again.
 */
package jp.evvetro.android.obfuscated.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.HashMap;

import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.log.EventTracker;

/**
 * AndroidManifestの設定を管理するためのクラス。
 */
public final class ManifestFlags {

    /** キャッシュするデータ。 */
    private static HashMap<String, Object> metaDataCache = null;

    /**
     * サンドボックス環境を使用しているか。
     * @param context Context
     * @return trueの場合、サンドボックス環境を使用
     */
    public static boolean isSandbox(final Context context) {
        loadFlags(context);

        boolean result = false;
        if (metaDataCache != null) {
            if (metaDataCache.containsKey("PP_SANDBOX")) {
                // The cast unboxes the Boolean stored by loadFlags. Every key in its key array is
                // present once the cache exists, so containsKey is true whenever the cache is
                // non-null.
                result = (boolean) metaDataCache.get("PP_SANDBOX");
            }
        }
        return result;
    }

    /**
     * S3認証制を廃止するか
     * @param context Context
     * @return trueの場合、S3認証制を廃止する
     */
    public static boolean isS3AuthDisuse(Context context) {
        loadFlags(context);
        boolean result = false;
        if (metaDataCache != null) {
            if (metaDataCache.containsKey(
                    "PP_S3_AUTH_DISUSE_FLAG")) {
                result = (boolean) metaDataCache.get(
                        "PP_S3_AUTH_DISUSE_FLAG");
            }
        }
        return result;
    }

    /**
     * SDK開発中フラグチェック
     * @param context Context
     * @return trueの場合、SDK開発中フラグON
     */
    public static boolean isSdkDevelop(Context context) {
        loadFlags(context);
        boolean result = false;
        if (metaDataCache != null) {
            if (metaDataCache.containsKey(
                    "PP_SDK_DEVELOP_FLAG")) {
                result = (boolean) metaDataCache.get(
                        "PP_SDK_DEVELOP_FLAG");
            }
        }
        return result;
    }

    /**
     * コンバージョン計測でサンドボックス環境を使用しているか。
     * @param context Context
     * @return trueの場合、サンドボックス環境を使用
     */
    public static boolean isConversionSandbox(Context context) {
        loadFlags(context);
        boolean result = false;
        if (metaDataCache != null) {
            if (metaDataCache.containsKey("PP_CONVERSION_SANDBOX")) {
                result = (boolean) metaDataCache.get("PP_CONVERSION_SANDBOX");
            }
        }
        return result;
    }

    /**
     * コンバージョン送信の最大試行回数
     * @param context Context
     * @return 最大試行回数。未設定または不正な場合は3
     */
    public static int getMaxCountTrySendConversion(Context context) {
        loadFlags(context);
        // The value 3 is returned when the cache is null, when the key is absent, or when the
        // stored value does not parse as a number.
        final int defaultVal = 3;
        if (metaDataCache != null) {
            if (metaDataCache.containsKey("PP_MAX_COUNT_TRY_SEND_CONVERSION")) {
                // The cached value is the Integer read by Bundle.getInt, so its string form parses
                // back to the same number: a manifest value of 5 returns 5.
                String strTryCount = metaDataCache
                        .get("PP_MAX_COUNT_TRY_SEND_CONVERSION").toString();
                try {
                    return Integer.valueOf(strTryCount);
                } catch (NumberFormatException e) {
                    // The parse error is only reported. Execution falls through to return the
                    // default of 3.
                    EventTracker.reportError(context, ExceptionConverter.toException(e));
                }
            }
        }
        return defaultVal;
    }

    /**
     * 独自プッシュ通知のオープンを使用するか
     * @param context Context
     * @return trueの場合、独自プッシュ通知のオープンを使用
     */
    public static boolean isCustomOpenNotification(Context context) {
        loadFlags(context);
        boolean result = false;
        if (metaDataCache != null) {
            if (metaDataCache.containsKey("PP_CUSTOM_OPEN_NOTIFICATION")) {
                result = (boolean) metaDataCache
                        .get("PP_CUSTOM_OPEN_NOTIFICATION");
            }
        }
        return result;
    }

    /**
     * 独自プッシュ通知の受信を使用するか
     * @param context Context
     * @return trueの場合、独自プッシュ通知の受信を使用
     */
    public static boolean isCustomPushNotification(Context context) {
        loadFlags(context);
        boolean result = false;
        if (metaDataCache != null) {
            if (metaDataCache.containsKey("PP_CUSTOM_PUSH_NOTIFICATION")) {
                result = (boolean) metaDataCache
                        .get("PP_CUSTOM_PUSH_NOTIFICATION");
            }
        }
        return result;
    }

    /**
     * 通知デバッグ 配信失敗時のエラー原因を通知するか
     * @param context Context
     * @return trueの場合、通知デバッグ機能を有効化する
     */
    public static boolean isDebugErrorCauseNotification(Context context) {
        loadFlags(context);
        boolean result = false;
        if (metaDataCache != null) {
            if (metaDataCache
                    .containsKey("PP_DEBUG_ERROR_CAUSE_NOTIFICATION")) {
                result =
                        (boolean) metaDataCache.get(
                                "PP_DEBUG_ERROR_CAUSE_NOTIFICATION");
            }
        }
        return result;
    }

    /**
     * アプリ設定フラグを取得する
     * @param context Context
     * @return フラグの値
     */
    public static boolean isAppConfig(Context context) {
        loadFlags(context);
        boolean result = false;
        if (metaDataCache != null) {
            if (metaDataCache
                    .containsKey("PP_APP_CONFIG")) {
                result =
                        (boolean) metaDataCache.get("PP_APP_CONFIG");
            }
        }
        return result;
    }

    /**
     * ジオエリアキーのデバッグフラグを取得する。
     * @param context コンテクスト
     * @return フラグの値
     */
    public static boolean isDebugGeoAreaKey(Context context) {
        loadFlags(context);
        boolean result = false;
        if (metaDataCache != null) {
            if (metaDataCache.containsKey("PP_DEBUG_GEO_AREA_KEY")) {
                result =
                    (boolean) metaDataCache.get("PP_DEBUG_GEO_AREA_KEY");
            }
        }
        return result;
    }

    /**
     * Loads only while metaDataCache is null. Once the cache is built, later calls do no
     * PackageManager lookup.
     */
    private static void loadFlags(final Context context) {
        if (metaDataCache == null) {
            try {
                ApplicationInfo appInfo = context.getPackageManager()
                        .getApplicationInfo(
                                context.getPackageName(),
                                PackageManager.GET_META_DATA);

                // メタデータが取得できた場合のみキャッシュを作成する
                if (appInfo != null && appInfo.metaData != null) {

                    // The cache is created only after a meta-data Bundle is found. A missing
                    // Bundle leaves it null, so the next getter call retries the lookup.
                    metaDataCache = new HashMap<String, Object>();

                    String[] keys = {
                            "PP_SANDBOX",
                            "PP_DISUSE_GCM_FLAG",
                            "PP_S3_AUTH_DISUSE_FLAG",
                            "PP_SDK_DEVELOP_FLAG",
                            "PP_DISUSE_LOGGER_FLAG",
                            "PP_CONVERSION_SANDBOX",
                            "PP_CUSTOM_OPEN_NOTIFICATION",
                            "PP_CUSTOM_PUSH_NOTIFICATION",
                            "PP_DEBUG_ERROR_CAUSE_NOTIFICATION",
                            "PP_DEBUG_GEO_AREA_KEY",
                            "PP_APP_CONFIG"
                    };
                    for (String key : keys) {
                        // Bundle.getBoolean returns false for a key that is absent or not a
                        // boolean. So every listed key gets a cache entry, and any flag is false
                        // unless the manifest sets it true.
                        metaDataCache.put(key, appInfo.metaData.getBoolean(key));
                    }

                    String countKey = "PP_MAX_COUNT_TRY_SEND_CONVERSION";
                    // The count is stored only when the manifest declares it.
                    // getMaxCountTrySendConversion depends on that absence to fall back to 3.
                    if (appInfo.metaData.containsKey(countKey)) {
                        int retryCount = appInfo.metaData.getInt(countKey);
                        metaDataCache.put(countKey, retryCount);
                    }

                }
            } catch (PackageManager.NameNotFoundException e) {
                // Neither exception is rethrown. The cache stays null, the error goes to
                // EventTracker, and the calling getter returns its default.
                Logger.debug();
                EventTracker.reportError(context, ExceptionConverter.toException(e));
            } catch (NullPointerException e) {
                Logger.debug();
                EventTracker.reportError(context, ExceptionConverter.toException(e));
            }
        }
    }

}
