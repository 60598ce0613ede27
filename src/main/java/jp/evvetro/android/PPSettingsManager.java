package jp.evvetro.android;

import android.content.Context;

import java.util.HashMap;

import jp.evvetro.android.logger.PPLogger;
import jp.evvetro.android.obfuscated.control.UserSegmentManager;
import jp.evvetro.android.obfuscated.settings.PassportSettings;
import jp.evvetro.android.obfuscated.settings.PrefsHelper;
import jp.evvetro.android.obfuscated.settings.UserSegments;
import jp.evvetro.android.obfuscated.wifiscan.ScanManager;

/**
 * サービスの動作に関するパラメータを設定するクラスです。
 */
public final class PPSettingsManager {

	/**
     * WiFiの低頻度スキャン間隔(秒数)を変更します。<br/>
     * 1～3600秒の範囲外の値は無視されます。<br/>
	 * @param context
	 * 現在のコンテキスト
	 * @param intervalSeconds
	 * スキャン間隔 秒単位
	 */
	public static void setWifiLowScanInterval(Context context, int intervalSeconds){
		if (context == null || intervalSeconds <= 0 || 3600 < intervalSeconds) {
			return;
		}
		// The value is both persisted and pushed to the running ScanManager as its visit timeout.
		// Keep both calls so the live scan and the saved setting agree.
		PassportSettings.setWifiLowScanInterval(context, intervalSeconds);
		ScanManager.getInstance().setVisitTimeout(context, intervalSeconds);
	}

	/**
	 * WiFiの高頻度スキャン間隔(秒数)を変更します。<br/>
	 * 10～3600秒の範囲外の値は無視されます。<br/>
	 *
	 * @param context
	 * 現在のコンテキスト
	 * @param intervalSeconds
	 * スキャン間隔(秒)
	 */
	public static void setWifiHighScanInterval(Context context, int intervalSeconds){
		if (context == null || intervalSeconds < 10 || 3600 < intervalSeconds) {
			return;
		}
		// The value is persisted and also applied to the running ScanManager as its depart
		// timeout.
		PassportSettings.setWifiHighScanInterval(context, intervalSeconds);
		ScanManager.getInstance().setDepartTimeout(context, intervalSeconds);
	}

	/**
	 * WiFiの訪問ログを作成しないかのフラグを変更します。<br/>
	 *
	 * @param context
	 * 現在のコンテキスト
	 * @param onActive
	 * trueの場合、訪問ログを作成しない
	 */
	public static void setWifiNoCreateVisitLogFlag(Context context, boolean onActive){
		// Saved to settings and applied to the live ScanManager, so the change takes effect
		// without a restart.
		PassportSettings.setWifiNoCreateVisitLog(context, onActive);
		ScanManager.getInstance().setNoCreateVisit(context, onActive);
	}

	/**
	 * WiFi検知ログを作成するかのフラグを設定します。<br/>
     *
     * @param context
     * 現在のコンテキスト
     * @param addLog
     * trueの場合、検知ログを作成する
     */
	public static void setWifiCreateDetectLogFlag(Context context, boolean addLog) {
		// Saved to settings and applied to the live ScanManager as its notify flag.
		PassportSettings.setWifiCreateSendDetectLog(context, addLog);
		ScanManager.getInstance().setNotify(context, addLog);
	}

    /**
     * エリア更新を行うかのフラグをPPLoggerに設定します。
     *
     * @param context
     * 現在のコンテキスト
     * @param areaUpdate
     * エリア更新フラグ
     */
    public static void setAreaUpdate(Context context, boolean areaUpdate){
        // Unlike the nearby setters, nothing is written to PassportSettings here. Only the logger
        // instance receives the flag.
        PPLogger.getLogger(context).setAreaUpdate(areaUpdate);
    }

    /**
     * 詳細ロケーション情報をAreaログに含めるかどうかを指定します。
     *
     * @param context
     * 現在のコンテキスト
     * @param isActive
     * trueの場合、詳細ロケーション情報を含める
     */
	public static void setFlagForAddDetailLocParamToAreaLog(Context context, boolean isActive) {
		// The flag is persisted and also set on the current logger instance.
		PassportSettings.setDetailLocationEnabled(context, isActive);
		PPLogger.getLogger(context).setFlagForAddDetailLocParamToAreaLog(isActive);
	}

    /**
     * 通知を有効にするかを設定します。
     *
     * @param context
     * 現在のコンテキスト
     * @param isActive
     * 通知の有効状態
     */
	public static void setIsActiveNotification(Context context, boolean isActive) {
		// Notifications are switched on or off through UserSegmentManager.
		UserSegmentManager.setActiveNotification(context, isActive);
	}

	/**
	 * 場所検知のBeacon(ビーコン)ログ(arrive)の遅延送信許容時間を指定します。<br/>
	 *
	 * @param context
	 * 現在のコンテキスト
	 * @param sendArriveIntervalSeconds
	 * 場所検知(Beacon)arriveの遅延送信許容時間
	 */
	public static void setSendLogBeaconArrive(Context context, int sendArriveIntervalSeconds) {
		// No range or sign check is done. The value is stored exactly as given. The same holds for
		// the interval, threshold and count setters below.
		PassportSettings.setSendArrive(context, sendArriveIntervalSeconds);
	}

	/**
	 * 場所検知のBeacon(ビーコン)ログ(depart)の遅延送信許容時間を指定します。<br/>
	 *
	 * @param context
	 * 現在のコンテキスト
	 * @param sendDepartIntervalSeconds
	 * 場所検知(Beacon)departの遅延送信許容時間
	 */
	public static void setSendLogBeaconDepart(Context context, int sendDepartIntervalSeconds) {
		PassportSettings.setSendDepart(context, sendDepartIntervalSeconds);
	}

	/**
	 * 場所検知のBeacon(ビーコン)ログ(sighting)の遅延送信許容時間を指定します。<br/>
	 *
	 * @param context
	 * 現在のコンテキスト
	 * @param sendVisitIntervalSeconds
	 * 場所検知(Beacon)sightingの遅延送信許容時間
	 */
	public static void setSendLogBeaconSighting(Context context, int sendVisitIntervalSeconds) {
		PassportSettings.setSendVisit(context, sendVisitIntervalSeconds);
	}

	/**
	 * Beaconのsightingログを作成する間隔を指定します。<br/>
	 * @param context
	 * 現在のコンテキスト
	 * @param createVisitFrequency
	 * ログの作成間隔
	 */
	public static void setCreateLogBeaconSighting(Context context, int createVisitFrequency) {
		PassportSettings.setCreateVisit(context, createVisitFrequency);
	}

	/**
	 * Wifiのsightingログを作成する間隔を指定します。<br/>
	 * @param context
	 * 現在のコンテキスト
	 * @param createVisitFrequency
	 * ログの作成間隔
	 */
	public static void setCreateLogWifiSighting(Context context, int createVisitFrequency) {
		PassportSettings.setCreateWifiVisit(context, createVisitFrequency);
	}

	/**
	 * 場所検知のWifiログ(arrive)の送信許容時間を指定します。<br/>
	 *
	 * @param context
	 * 現在のコンテキスト
	 * @param sendArriveIntervalSeconds
	 * 設定する時間
	 */
	public static void setSendLogWifiArrive(Context context, int sendArriveIntervalSeconds) {
		PassportSettings.setWifiArriveSend(context, sendArriveIntervalSeconds);
	}

	/**
	 * 場所検知のWifiログ(depart)の送信許容時間を指定します。
	 *
	 * @param context
	 * 現在のコンテキスト
	 * @param sendDepartIntervalSeconds
	 * 設定する時間
	 */
	public static void setSendLogWifiDepart(Context context, int sendDepartIntervalSeconds) {
		PassportSettings.setWifiDepartSend(context, sendDepartIntervalSeconds);
	}

    /**
     * 場所検知のWifiログ(sighting)の送信許容時間を指定します。
     *
     * @param context
     * 現在のコンテキスト
     * @param sendVisitIntervalSeconds
     * 設定する時間
     */
	public static void setSendLogWifiSighting(Context context, int sendVisitIntervalSeconds) {
		PassportSettings.setWifiVisitSend(context, sendVisitIntervalSeconds);
	}

	/**
	 * 場所検知のWifiログ(start)の送信許容時間を指定します。
	 *
	 * @param context
	 * 現在のコンテキスト
	 * @param sendStartIntervalSeconds
	 * 設定する時間
	 */
	public static void setSendLogWifiStart(Context context, int sendStartIntervalSeconds) {
		PassportSettings.setWifiStartSend(context, sendStartIntervalSeconds);
	}

    /**
     * SDKが保持するカスタムIDを取得する
     *
     * @param context
     * 現在のコンテキスト
     * @return カスタムID
     */
	public static String getCustomId(Context context){
		return PassportSettings.getCustomId(context);
	}

	/**
	 * SDKが保持するカスタムIDを設定する
	 *
	 * @param context
	 * 現在のコンテキスト
     * @param customId
	 * カスタムId
	 * @throws IllegalArgumentException
	 * contextがnull、またはcustomIdが160文字を超える場合
	 */
	public static void setCustomId(Context context, String customId) throws IllegalArgumentException{
        // A null context throws, whereas the scan interval setters ignore it silently.
        if (context == null) {
            throw new IllegalArgumentException("Context is null.");
        }
		// A null customId is allowed and stored. Length counts UTF-16 units, so 160 is accepted
		// and 161 throws.
		if (customId != null && customId.length() > 160) {
			throw new IllegalArgumentException("CustomId is longer than 160.");
		}
		PassportSettings.setCustomId(context, customId);
	}

	/**
	 * 個人のセグメントをキーと値で保存する。 <br />
	 *
	 * @param context
	 * 現在のコンテキスト
	 * @param segmentKey
	 * セグメントのキー
     * @param strValue
     * セグメントの値
	 */
	public static void setUserDataWithKey(Context context, String segmentKey, String strValue) throws java.lang.IllegalArgumentException{
        // No check is done here. Any IllegalArgumentException comes from UserSegmentManager.
        UserSegmentManager.setUserSegment(context, segmentKey, strValue);
	}

	/**
	 * setUserDataWithKey()にて、個人のセグメントを作成した際、そのセグメントのValueを取得する。 <br />
	 *
	 * @param context
	 * 現在のコンテキスト
	 * @param key
	 * Key
	 * @return
	 * Value
	 */
	public static String getUserDataWithKey(Context context, String key) {
		// This reads the key directly from the "pp_user_segments" store, while the write goes
		// through UserSegmentManager. It returns whatever getString yields for a missing key.
		return PrefsHelper.getString(context, "pp_user_segments", key);
	}

	/**
	 * setUserDataWithKey()にて、作成されたセグメントの(複数の)データ(Pair)を取得する。 <br />
	 *
	 * @param context
	 * 現在のコンテキスト
	 * @return
	 * HashMap
	 */
	public static HashMap<String, String> getUserDataHash(Context context){
        return UserSegments.getUserSegments(context);
	}

	/**
	 * setUserDataWithKey()にて、個人セグメント情報をクリアする。 <br />
	 *
	 * @param context
	 * 現在のコンテキスト
	 */
	public static void clearUserData(Context context){
        // This clears only what UserSegmentManager keeps; the custom ID and app value are separate
        // settings.
        UserSegmentManager.clearSegments(context);
	}

	/**
	 * アプリ用の値を設定します。 <br />
	 *
	 * @param context
	 * 現在のコンテキスト
	 * @param uid
	 * 設定する値
	 */
	public static void setAppValue(Context context, String uid) throws java.lang.IllegalArgumentException{
        // The value is written through UserSegmentManager.setUserId but read back through
        // PassportSettings.getAppValue.
        UserSegmentManager.setUserId(context, uid);
	}

	/**
	 * 設定されているアプリ用の値を取得します。 <br />
	 *
	 * @param context
	 * 現在のコンテキスト
	 * @return
	 * 設定されている値
	 *
	 */
	public static String getAppValue(Context context) {
        return PassportSettings.getAppValue(context);
	}

    /**
     * ビーコンのARRIVE (来訪時)と判定するRSSI閾値を設定<br />
     *
     * @param context
     * 現在のコンテキスト
     * @param rssi
     * 閾値となるRSSI
     */
    public static void setArriveRSSIThreshold(Context context, int rssi) {
        // The RSSI is stored without checking its sign or range.
        PassportSettings.setArriveRssi(context, rssi);
	}

    /**
     * ビーコンのDEPART (離脱時)と判定するRSSI閾値を設定<br />
     *
     * @param context
     * 現在のコンテキスト
     * @param rssi
     * 閾値となるRSSI
     */
	public static void setDepartRSSIThreshold(Context context, int rssi) {
        PassportSettings.setDepartRssi(context, rssi);
	}

    /**
     * ビーコンの検知間隔を設定します。<br/>
     * @param context
     * 現在のコンテキスト
     * @param detectInterval
     * 検知間隔
     */
	public static void setBeaconDetectIntervalTime(Context context, int detectInterval) {
		PassportSettings.setIntervalTime(context, detectInterval);
	}

    /**
     * ビーコンの検知実行時間を設定します。<br/>
     * @param context
     * 現在のコンテキスト
     * @param detectExecutionTime
     * 検知実行時間
     */
	public static void setBeaconDetectExecutionTime(Context context, int detectExecutionTime) {
		PassportSettings.setExecutionTime(context, detectExecutionTime);
	}

    /**
     * ビーコンの離脱(Depart)判定時間を設定します。<br/>
     * @param context
     * 現在のコンテキスト
     * @param conditionTimeThreshold
     * 秒数を設定
     */
	public static void setBeaconDepartDecision(Context context, int conditionTimeThreshold) {
		PassportSettings.setDecisionTime(context, conditionTimeThreshold);
	}

	/**
	 * 通知のスモールアイコンを設定します。
	 *
	 * @param context
	 * 現在のコンテキスト
	 * @param resourceId
	 * 設定するアイコンリソースID
	 */
	public static void setNotificationSmallIcon(Context context, int resourceId) {
        PassportSettings.setNotificationSmallIcon(context, resourceId);
	}

	/**
	 * 通知のラージアイコンを設定します。
	 *
	 * @param context
	 * 現在のコンテキスト
	 * @param resourceId
	 * 設定するアイコンリソースID
	 */
	public static void setNotificationLargeIcon(Context context, int resourceId) {
        PassportSettings.setNotificationLargeIcon(context, resourceId);
	}

    /**
     * エラー通知の間隔を設定します。<br/>
     *
     * @param context
     * 現在のコンテキスト
     * @param errorDelayInterval
     * エラー通知の間隔
     */
	public static void setNoticeErrorIntervalTime(Context context, int errorDelayInterval){
		PassportSettings.setErrorIntervalTime(context, errorDelayInterval);
	}

    /**
     * 1日あたりのエラー通知の上限数を設定します。
     *
     * @param context
     * 現在のコンテキスト
     * @param errorLimit
     * エラーのlimit数指定
     */
	public static void setNoticeErrorLimitCountPerDay(Context context, int errorLimit){
		PassportSettings.setErrorLimitCount(context, errorLimit);
	}

    /**
     * エラーログの遅延送信許容時間を設定します。<br/>
     *
     * @param context
     * 現在のコンテキスト
     * @param errorSendInterval
     * 遅延送信許容時間(秒)を指定
     */
	public static void setSendLogError(Context context, int errorSendInterval){
		PassportSettings.setSendError(context, errorSendInterval);
	}

    /**
     * クリックログの遅延送信許容時間を設定します。<br/>
     *
     * @param context
     * 現在のコンテキスト
     * @param clickSendInterval
     * 遅延送信許容時間(秒)を指定
     */
	public static void setSendLogClick(Context context, int clickSendInterval){
		PassportSettings.setSendClick(context, clickSendInterval);
	}

    /**
     * ビーコンスタートログの遅延送信許容時間を設定します。<br/>
     *
     * @param context
     * 現在のコンテキスト
     * @param beaconStartSendInterval
     * 遅延送信許容時間(秒)を指定
     */
	public static void setSendLogBeaconStart(Context context, int beaconStartSendInterval){
        PassportSettings.setSendBeaconStart(context, beaconStartSendInterval);
	}

    /**
     * ジオエリアスタートログの遅延送信許容時間を設定します。<br/>
     *
     * @param context
     * 現在のコンテキスト
     * @param geoAreaStartSendInterval
     * 遅延送信許容時間(秒)を指定
     */
	public static void setSendLogGeoAreaStart(Context context, int geoAreaStartSendInterval){
        PassportSettings.setSendGeoAreaStart(context, geoAreaStartSendInterval);
	}

    /**
     * ジオエリア(at)ログの遅延送信許容時間を設定します。<br/>
     *
     * @param context
     * 現在のコンテキスト
     * @param geoAtSendInterval
     * 遅延送信許容時間(秒)を指定
     */
	public static void setSendLogGeoAreaAt(Context context, int geoAtSendInterval){
		PassportSettings.setSendGeoAt(context, geoAtSendInterval);
	}

    /**
     * ジオエリア(left)ログの遅延送信許容時間を設定します。<br/>
     *
     * @param context
     * 現在のコンテキスト
     * @param geoLeftSendInterval
     * 遅延送信許容時間(秒)を指定
     */
    public static void setSendLogGeoAreaLeft(Context context, int geoLeftSendInterval){
		PassportSettings.setSendGeoLeft(context, geoLeftSendInterval);
	}

    /**
     * Impログの遅延送信許容時間を設定します。<br/>
     *
     * @param context
     * 現在のコンテキスト
     * @param impSendInterval
     * 遅延送信許容時間(秒)を指定
     */
	public static void setSendLogImp(Context context, int impSendInterval){
		PassportSettings.setSendImp(context, impSendInterval);
	}
}
