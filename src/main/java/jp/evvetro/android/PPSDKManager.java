package jp.evvetro.android;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.evvetro.android.logger.PPLogger;
import jp.evvetro.android.obfuscated.control.ConversionTracker;
import jp.evvetro.android.obfuscated.control.SdkController;
import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.log.EventTracker;
import jp.evvetro.android.obfuscated.settings.CommonData;
import jp.evvetro.android.obfuscated.settings.PermissionFlags;
import jp.evvetro.android.obfuscated.support.ConversionStatus;
import jp.evvetro.android.obfuscated.support.HashUtils;

/**
 * PassportSDKを操作するメインクラスです。
 * すべてのメソッドはstaticメソッドです。
 */
public final class PPSDKManager {

	/**
	 * Request code for ActivityCompat.requestPermissions. The host activity's
	 * onRequestPermissionsResult receives it, so it must not clash with the app's own request
	 * codes. The Wi-Fi, beacon and geofence starters use this code.
	 */
	public static final int PERMISSION_LOCATION_REQUEST_CODE = 62301;
	/**
	 * Used by the Activity overload of serviceStartWithAppId, even when that request also contains
	 * the fine location permission.
	 */
	public static final int PERMISSION_STORAGE_REQUEST_CODE = 62302;

	/**
	 * サービスが起動済みの状態かを返します。
	 * @param context
	 * 現在のコンテキスト
	 * @return 起動済みステータス(値：true/false)
	 */
	public static boolean isServiceStarted(Context context){
		return PermissionFlags.isServiceStarted(context);
	}
	
	/**
	 * appIdを渡し、サービスを開始します。
	 *
	 * @param context
	 * 現在のコンテキスト
	 * @param appId
	 * 発行されたアプリID
	 */
	public static void serviceStartWithAppId(Context context, String appId, PPSDKManagerListener ppsdkManagerListener){
		// This overload asks for no permissions and starts the service at once.
		SdkController.getInstance().start(context, appId, ppsdkManagerListener);
	}

	/**
	 * appIdを渡し、サービスを開始します。
	 * 必要な権限が許可されていない場合は権限を要求し、サービスは開始しません。
	 *
	 * @param activity
	 * 現在のアクティビティ
	 * @param appId
	 * 発行されたアプリID
	 */
	public static void serviceStartWithAppId(Activity activity, String appId, PPSDKManagerListener ppsdkManagerListener){
		// Runtime permissions exist only from API 23, so on older systems the check is skipped and
		// the service starts straight away. The check also runs only while the service is not yet
		// started.
		SdkController sdkController = SdkController.getInstance();
		Context context = activity.getApplicationContext();
		boolean usePermission = Build.VERSION.SDK_INT >= 23;
		if (!PermissionFlags.isServiceStarted(context) && usePermission){
			try {
				// All missing permissions are collected so that they are asked for in a single
				// dialog.
				ArrayList<String> requestedPermissions = new ArrayList<>();
				if ((ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED)) {
					requestedPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				}
				// Fine location is asked for only when the "location" data source is enabled in
				// the logger config. Otherwise only storage can be requested.
				boolean startLocation = PPLogger.getDataSourceCfg(activity.getApplicationContext(), "location");
				if (startLocation) {
					if ((ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED)) {
						requestedPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
					}
				}
				// When anything is missing, the method returns without starting the service and
				// without calling the listener. The app must call this method again after the user
				// answers the dialog.
				if (requestedPermissions.size() > 0){
					ActivityCompat.requestPermissions(activity, requestedPermissions.toArray(new String[0]), PERMISSION_STORAGE_REQUEST_CODE);
					return;//認証ダイアログを開くので待ち合わせる
				}
			}catch (Exception e){
				// An exception during the check is reported and the method then falls through to
				// start, so a failed check never blocks the start.
				EventTracker.reportError(activity.getApplicationContext(), ExceptionConverter.toException(e));
			}
		}
		sdkController.start(context, appId, ppsdkManagerListener);
	}

	/**
	 * サービスを停止します。
	 *
	 * @param context
	 * 現在のコンテキスト
	 */
	public static void serviceStop(Context context){
		SdkController.getInstance().stop(context);
	}

	/**
	 * WiFi検知が有効かを返します。
	 * @param context
	 * 現在のコンテキスト
	 * @return 検知有効状態(値：true/false)
	 * <ul>
	 * <li>true : 検知有効状態</li>
	 * <li>false : 検知無効状態</li>
	 * </ul>
	 */
	public static boolean isWifiStarted(Context context) {
		return PermissionFlags.isWifiStarted(context);
	}

	/**
	 * WiFi検知を開始します。
	 *
	 * @param context
	 * 現在のコンテキスト
	 */
	public static void startWifiDetection(Context context) {
		// This overload does no permission check. It calls enableWifi directly.
		SdkController.getInstance().enableWifi(context);
	}

	/**
	 * WiFi検知を開始します。
	 *
	 * @param activity
	 * 現在のアクティビティ
	 */
	public static void startWifiDetection(Activity activity) {
		// A null activity makes this a no-op: nothing is enabled and no error is raised.
		SdkController sdkController = SdkController.getInstance();
		if (activity != null){
			Context context = activity.getApplicationContext();
			boolean usePermission = Build.VERSION.SDK_INT >= 23;
			if (usePermission){
				try {
					if ((ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED)) {
						// On API 23 and above, if fine location is denied, the method asks for it
						// and returns without enabling. Call it again once the permission is
						// granted.
						ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_LOCATION_REQUEST_CODE);
						return;//認証ダイアログを開くので待ち合わせる
					}
				}catch (Exception e) {
					// After an exception in the check, the method still goes on to enable.
					EventTracker.reportError(activity.getApplicationContext(), ExceptionConverter.toException(e));
				}
			}
			sdkController.enableWifi(context);
		}
	}

	/**
	 * WiFi検知を停止します。
	 * @param context
	 * 現在のコンテキスト
	 */
	public static void stopWifiDetection(Context context) {
		SdkController.getInstance().disableWifi(context);
	}

    /**
     * ビーコン検知が有効かを返します。
     * @param context
     * 現在のコンテキスト
     * @return 検知有効状態(値：true/false)
     * <ul>
     * <li>true : 検知有効状態</li>
     * <li>false : 検知無効状態</li>
     * </ul>
     */
    public static boolean isBeaconStarted(Context context) {
        return PermissionFlags.isBeaconStarted(context);
    }

    /**
     * ビーコン検知を開始します。
     *
     * @param context
     * 現在のコンテキスト
     */
    public static void startBeaconDetection(Context context) {
        // This overload does no permission check.
        SdkController.getInstance().enableBeacon(context);
    }

    /**
     * ビーコン検知を開始します。
     *
     * @param activity
     * 現在のアクティビティ
     */
    public static void startBeaconDetection(Activity activity) {
        // The null and permission handling is the same as in the Activity overload of
        // startWifiDetection. Only the final enable call differs.
        SdkController sdkController = SdkController.getInstance();
        if (activity != null){
            Context context = activity.getApplicationContext();
            boolean usePermission = Build.VERSION.SDK_INT >= 23;
            if (usePermission){
                try {
                    if ((ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED)) {
                        ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_LOCATION_REQUEST_CODE);
                        return;//認証ダイアログを開くので待ち合わせる
                    }
                }catch (Exception e) {
                    EventTracker.reportError(activity.getApplicationContext(), ExceptionConverter.toException(e));
                }
            }
            sdkController.enableBeacon(context);
        }
    }

    /**
     * ビーコン検知を停止します。
     * @param context
     * 現在のコンテキスト
     */
    public static void stopBeaconDetection(Context context) {
        SdkController.getInstance().disableBeacon(context);
    }

    /**
     * ジオエリア検知が有効かを返します。
     * @param context
     * 現在のコンテキスト
     * @return 検知有効状態(値：true/false)
     * <ul>
     * <li>true : 検知有効状態</li>
     * <li>false : 検知無効状態</li>
     * </ul>
     */
    public static boolean isGeoAreaStarted(Context context) {
        return PermissionFlags.isGeoareaStarted(context);
    }

    /**
     * Geofence(ジオフェンス)による検知を開始します。
     *
     * @param context
     * 現在のコンテキスト
     */
    public static void startGeofenceMonitoring(Context context) {
        // This overload does no permission check. It calls enableGeoarea directly.
        SdkController.getInstance().enableGeoarea(context);
    }

    /**
     * Geofence(ジオフェンス)による検知を開始します。
     *
     * @param activity
     * 現在のアクティビティ
     */
    public static void startGeofenceMonitoring(Activity activity) {
        // The null and permission handling is the same as the other Activity starters. This one
        // ends in enableGeoarea.
        SdkController sdkController = SdkController.getInstance();
        if (activity != null){
            Context context = activity.getApplicationContext();
            boolean usePermission = Build.VERSION.SDK_INT >= 23;
            if (usePermission){
                try {
                    if ((ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED)) {
                        ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_LOCATION_REQUEST_CODE);
                        return;//認証ダイアログを開くので待ち合わせる
                    }
                }catch (Exception e) {
                    EventTracker.reportError(activity.getApplicationContext(), ExceptionConverter.toException(e));
                }
            }
            sdkController.enableGeoarea(context);
        }
    }

    /**
     * Geofence(ジオフェンス)による検知を停止します。
     * @param context
     * 現在のコンテキスト
     */
    public static void stopGeofenceMonitoring(Context context) {
        SdkController.getInstance().disableGeoarea(context);
    }

    /**
     * 指定したBSSIDのWiFiに対する通知を呼び出します。
     * @param context
     * 現在のコンテキスト
     * @param bssid
     * WiFiアクセスポイントのBSSID
     * @param ppsdkManagerListener
     * 結果を受け取るリスナー
     */
	public static void callNotificationForWifi(Context context, String bssid, PPSDKManagerListener ppsdkManagerListener){
		SdkController.getInstance().callNotificationForWifi(context, bssid, ppsdkManagerListener);
	}

	/**
	 * 現在のuuidをStringで返します。
	 * @param context
	 * 現在のコンテキスト
     * @return 付与されているUUID
	 */
	public static String getPPUUID(Context context){
		return CommonData.getUuid(context);
	}

    /**
     * タグの通知を送信します。
     * @param context
     * 現在のコンテキスト
     * @param ppTagInf
     * タグ
     * @param ppNotificationListener
     * 通知配信に対するコールバック
     */
    public static void sendTagNotification(Context context, PPTagInf ppTagInf, PPNotificationListener ppNotificationListener){
        SdkController.getInstance().sendTagNotification(context, ppTagInf, ppNotificationListener);
    }

	/**
	 * ユーザーアプリの通知がクリックされたことを送信します。
	 *
	 * @param context
	 * 現在のコンテキスト
	 * @param userParameter
	 * 通知のID
	 * @param ppsdkClickUserAppNotificationListener
	 * 結果を受け取るリスナー
	 */
	public static void didClickUserAppNotification(Context context, String userParameter, PPSDKClickUserAppNotificationListener ppsdkClickUserAppNotificationListener){
		SdkController.getInstance().sendAppNotificationClick(context, userParameter, ppsdkClickUserAppNotificationListener);
	}

    /**
     * コンバージョンを計測するURLを生成する。
     * @param context
     * 現在のコンテキスト
     * @param cvUrl
     * コールバックURL
     * @return URL
     */
	public static String getConversionUrlWithCallbackUrl(Context context, String cvUrl){
    	// A null map means no custom parameters are added to the URL.
    	return ConversionTracker.getInstance().buildConversionUrl(context, cvUrl, null);
    }

    /**
     * カスタムパラメータを付けてコンバージョンを計測するURLを生成する。
     * @param context
     * 現在のコンテキスト
     * @param cvUrl
     * コールバックURL
     * @param userSegmentPairs カスタムパラメータ
     * @return URL
     */
	public static String getConversionUrlWithCallbackUrl(Context context, String cvUrl, HashMap<String, String> userSegmentPairs){
		return ConversionTracker.getInstance().buildConversionUrl(context, cvUrl, userSegmentPairs);
	}

    /**
     * コンバージョンを計測するURLを開く。
     * @param context
     * 現在のコンテキスト
     * @param cvUrl
     * コールバックURL
     * @return 実行結果 (true/false)
     */
	public static boolean openConversionUrlWithCallbackUrl(Context context, String cvUrl){
		return ConversionTracker.getInstance().trySendConversion(context, cvUrl, null);
	}

    /**
     * カスタムパラメータを付けてコンバージョンを計測するURLを開く。
     * @param context
     * 現在のコンテキスト
     * @param cvUrl
     * コールバックURL
     * @param userSegmentPairs カスタムパラメータ
     * @return 実行結果 (true/false)
     */
	public static boolean openConversionUrlWithCallbackUrl(Context context, String cvUrl, HashMap<String, String> userSegmentPairs){
		return ConversionTracker.getInstance().trySendConversion(context, cvUrl, userSegmentPairs);
	}

    /**
     * コンバージョンを計測するURLを一度だけ開く。
     * @param context
     * 現在のコンテキスト
     * @param cvUrl
     * コールバックURL
     * @return 実行結果 (true/false)
     */
	public static boolean openConversionUrlOnceWithCallbackUrl(Context context, String cvUrl){
		// The "only once" rule is applied inside ConversionTracker.openConversionUrl, not here.
		return ConversionTracker.getInstance().openConversionUrl(context, cvUrl, null);
	}

    /**
     * カスタムパラメータを付けてコンバージョンを計測するURLを一度だけ開く。
     *
     * @param context
     * 現在のコンテキスト
     * @param cvUrl
     * コールバックURL
     * @param userSegmentPairs カスタムパラメータ
     * @return 実行結果 (true/false)
     */
	public static boolean openConversionUrlOnceWithCallbackUrl(Context context,String cvUrl, HashMap<String, String> userSegmentPairs){
		return ConversionTracker.getInstance().openConversionUrl(context, cvUrl, userSegmentPairs);
	}

    /**
     * 起動インテントのURLに含まれるトークンを検証し、一致した場合はコンバージョン成功を記録する。
     *
     * @param context
     * 現在のコンテキスト
     * @param intent
     * 起動されたインテント
     * @return 計測済み、または検証に成功した場合はtrue
     */
	public static boolean validateConversionWithApplicationOpenUrl(Context context, Intent intent){
		// This returns true in two cases: a conversion is already recorded, or the "t" query
		// parameter equals HashUtils.md5 of the stored token. It returns false when there is no
		// intent or no data URI, when no token is stored, or when the values do not match.

		//正規ルートの場合のみ、進む
		if (intent == null || intent.getData() == null) {
			return false;
		}

		//既に計測済の場合
		// Once a conversion is recorded, the URL is no longer checked. Any intent that has data
		// then returns true.
		boolean isSend = ConversionStatus.isConversionSent(context);
		if (isSend) {
			return true;
		}

		//前回の送信が正しかった場合、プレファレンスに認証成功フラグを入れる
		SharedPreferences pref = context.getSharedPreferences("pp_ad_manager.cfg", Activity.MODE_PRIVATE);

		// A missing token reads as "". The empty check below then returns false.
		String prefToken = pref.getString("pp_latest_token_for_conversion", "");

		if (TextUtils.isEmpty(prefToken)) {
			return false;
		}
        boolean success = false;
		if (intent != null && intent.getData() != null) {
			// getQueryParameter returns null when "t" is absent, so the match fails.
			String urlToken = intent.getData().getQueryParameter("t");
			if (urlToken != null && prefToken != null) {
                String urlHashedPrefToken = HashUtils.md5(prefToken);
                // equals compares case-sensitively. The URL must carry the hash in exactly the
                // form md5 returns.
                if (urlHashedPrefToken != null && urlHashedPrefToken.equals(urlToken)) {
                    success = true;
                }
			}
		}
		if (!success) {
			return false;
		}
		else{
            SharedPreferences prefB = context.getSharedPreferences("pp_ad_manager.cfg", Activity.MODE_PRIVATE);
            SharedPreferences.Editor prefE = prefB.edit();
            // This flag is written only on a successful match.
            prefE.putBoolean("pp_is_sent_conversion_correct", true);
            // commit writes synchronously, so the flag is on disk before true is returned.
            prefE.commit();
		}

		return true;
	}

    /**
     * GCMのSenderIdと、受信するBroadcastReceiverのクラスを登録します。
     *
     * @param context
     * 現在のコンテキスト
     * @param senderIdAndClassList
     * SenderIdとBroadcastReceiverのクラスの組
     * @throws IllegalArgumentException
     * 引数が間違っている場合に発生する例外です
     */
    public static void registerSenderIdOfGCM(@NonNull Context context, @NonNull HashMap<String, Class <? extends BroadcastReceiver>> senderIdAndClassList ) throws IllegalArgumentException{
        // No argument check happens here. Any IllegalArgumentException comes from SdkController.
        SdkController.getInstance().registerSenderIds(context, senderIdAndClassList);
    }

    /**
     * GCMのSenderIdの登録を解除します。
     *
     * @param context
     * 現在のコンテキスト
     * @param senderIdList
     * 解除するSenderIdのリスト
     * @throws IllegalArgumentException
     * 引数が間違っている場合に発生する例外です
     */
    public static void unregisterSenderIdOfGCM(@NonNull Context context, @NonNull List<String> senderIdList)throws IllegalArgumentException{
        SdkController.getInstance().unregisterSenderIdList(context, senderIdList);
    }
}
