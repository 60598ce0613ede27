/*
 * Keeps the SDK's settings in one private SharedPreferences file named pp_settings_data, through
 * static getter and setter pairs whose keys are the name() strings of private enum constants.
 * Getters return a hard-coded default when the key is absent, and most of them also return it when
 * the context is null. Setters either check a range and silently drop values outside it, or store
 * whatever they are given; putBoundedInt holds the shared 0 to 86400 check used by most
 * send-timing setters. Every write goes through commit, so it is synchronous. getDecisionTime can
 * write as a side effect, and setCustomId mirrors changes into the PPLogger user data under exid.
 */
package jp.evvetro.android.obfuscated.settings;

import android.content.Context;
import android.content.SharedPreferences;

import jp.evvetro.android.logger.PPLogger;

/**
 * SDKの設定管理(SharedPreferenceの読み書き).
 * 
 */
public final class PassportSettings {

    /**
     * SharedPreferncesのNameキー.
     */
    private static final String SETTING_DATA_NAME = "pp_settings_data";
    /**
     * SDKでの保存に利用するキー.
     */
    private enum GeneralKey {
        /**
         * 通知の表示or非表示を保存するキー.
         */
        PP_ACTIVE_NOTIFICATION,
        /**
         * Small Iconのresource-idを保存するキー.
         */
        PP_NOTIFICATION_SMALL_ICON,
        /**
         * Large Iconのresource-idを保存するキー.
         */
        PP_NOTIFICATION_LARGE_ICON,
        /**
         * Custom ID(exid)を保存するキー.
         */
        PP_CUSTOM_ID,
        /**
         * アプリ値を保存するキー.
         */
        PP_APP_VALUE,
        /**
         * 詳細位置情報利用設定.
         */
        PP_DETAIL_LOC_VALUE
    }
    /**
     * 設定失敗時ログ送信条件に使用するキー.
     */
    private enum ErrorKey {
        /**
         * Each key string is the constant's name(), here and in every other key enum, so renaming
         * or removing a constant leaves values already saved under the old name unreachable.
         */
        PP_ERROR_LIMIT_COUNT,
        PP_ERROR_INTERVAL_TIME
    }
    /**
     * ログ送信条件に使用するキー.
     */
    private enum SendKey {
        /**
         * PP_CREATE_VISIT and PP_CREATE_WIFI_VISIT hold VISIT creation seconds and default to 10;
         * PP_SEND_IMP and PP_SEND_CLICK default to 0; the rest default to 86400 in their getters.
         */
        PP_CREATE_VISIT,
        PP_SEND_BEACONSTART, 
        PP_SEND_ARRIVE,
        PP_SEND_VISIT,
        PP_SEND_DEPART,
        
        PP_SEND_IMP,
        PP_SEND_CLICK,
        
        PP_SEND_GEOAREASTART,
        PP_SEND_GEO_AT,
        PP_SEND_GEO_LEFT,
        
        PP_CREATE_WIFI_VISIT,
        PP_SEND_WIFISTART,
        PP_SEND_WIFI_ARRIVE,
        PP_SEND_WIFI_VISIT,
        PP_SEND_WIFI_DEPART,
        
        PP_SEND_ERROR
    }
    
    /**
     * 端末のBluetoothスキャンに関するキー.
     */
    private enum ScanKey {
        /**
         * These values are written only by range-checked setters: RSSI thresholds -100 to 0,
         * execution time 1 to 600, interval time 0 to 86400, decision time 60 to 1800.
         */
        PP_ARRIVE_RSSI,
        PP_DEPART_RSSI,
        PP_EXECUTION_TIME,
        PP_INTERVAL_TIME,
        PP_DECISION_TIME
    }
    
    /**
     * Wi-Fiスキャンに関するキー.
     */
    private enum WifiKey {
        /**
         * The two scan interval keys are written without any range check, unlike the ScanKey
         * values.
         */
        PP_WIFI_LOW_SCAN_INTERVAL,
        PP_WIFI_HIGH_SCAN_INTERVAL,
        PP_WIFI_NO_CREATE_VISIT_LOG, // TRUE NoCreate, FALSE Create
        PP_WIFI_CREATE_SEND_DETECT_LOG // TRUE 検知ログ送信, FALSE 検知ログ未送信
    }
    
    /**
     * 端末スキャンのARRIVE判定基準のRSSI値を取得する.
     * 
     * @param context context
     * @return RSSIベース値
     */
    public static int getArriveRssi(final Context context){
        // A null context returns the same default 1 as an unset key, so callers cannot tell these
        // two cases apart.
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(SETTING_DATA_NAME, Context.MODE_PRIVATE);
            // The default 1 lies outside the -100 to 0 range that setArriveRssi accepts, so a
            // result of 1 can only mean that no threshold has been saved.
            int rssi = settings.getInt(ScanKey.PP_ARRIVE_RSSI.name(), 1);
            return rssi;
        } else {
            return 1;
        }
    }
    

    /**
     * 端末スキャンのARRIVE判定基準のRSSI値を設定する.
     * 
     * <pre>
     * ARRIVE判定を行う際の最低限のRSSI値.
     * -100以上0以下の値のみ保存される. 未設定時の値は「1」.
     * </pre>
     * 
     * @param context context
     * @param rssi RSSIベース値
     */
    public static void setArriveRssi(final Context context, final int rssi){
        // Input outside the range is dropped without an error and the old value stays; for example
        // -101 or 5 leave storage unchanged, while -70 is saved.
        if (context != null && -100 <= rssi && rssi <= 0) {
            SharedPreferences settings = context.getSharedPreferences(SETTING_DATA_NAME, Context.MODE_PRIVATE);
            // commit writes synchronously and its boolean result is ignored, so a failed write is
            // not reported to the caller.
            settings.edit().putInt(ScanKey.PP_ARRIVE_RSSI.name(), rssi).commit();
        }
    }
    
    /**
     * 端末スキャンのDEPART判定基準のRSSI値を取得する.
     * 
     * @param context context
     * @return RSSIベース値
     */
    public static int getDepartRssi(final Context context){
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(SETTING_DATA_NAME, Context.MODE_PRIVATE);
            // As with the arrive threshold, a result of 1 means nothing was saved, since the
            // setter accepts only -100 to 0.
            int rssi = settings.getInt(ScanKey.PP_DEPART_RSSI.name(), 1);
            return rssi;
        } else {
            return 1;
        }
        
    }
    
    /**
     * 端末スキャンのDEPART判定基準のRSSI値を設定する.
     * 
     * <pre>
     * DEPART判定を行う際の最低限のRSSI値
     * -100以上0以下の値のみ保存される。未設定時の値は「1」。
     * </pre>
     * 
     * @param context context
     * @param rssi RSSIベース値
     */
    public static void setDepartRssi(final Context context, final int rssi){
        // Uses the same inclusive -100 to 0 bounds as setArriveRssi; for example -100 and 0 are
        // stored and -101 is ignored.
        if (context != null && -100 <= rssi && rssi <= 0) {
            SharedPreferences settings = context.getSharedPreferences(SETTING_DATA_NAME, Context.MODE_PRIVATE);
            settings.edit().putInt(ScanKey.PP_DEPART_RSSI.name(), rssi).commit();
        }
    }
    
    /**
     * 端末スキャンのスキャンインターバルを取得する.
     * 
     * @param context context
     * @return スキャンインターバル時間
     */
    public static int getExecutionTime(final Context context){
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(SETTING_DATA_NAME, Context.MODE_PRIVATE);
            // Returns 5 when nothing was saved; a saved value always lies between 1 and 600
            // because of the setter's check.
            int et = settings.getInt(ScanKey.PP_EXECUTION_TIME.name(), 5);
            return et;
        } else {
            return 5;
        }
    }
    
    /**
     * 端末スキャンのスキャンインターバルを設定する.
     * 
     * <pre>
     * 端末走査のインターバル. 1以上600以下の秒数のみ保存される.
     * </pre>
     * 
     * @param context context
     * @param scanTime 端末スキャンインターバル時間
     */
    public static void setExecutionTime(final Context context, final int scanTime){
        // The strict 0 < scanTime excludes zero, so the accepted range is 1 to 600; for example 0
        // and 601 are both ignored.
        if (context != null && 0 < scanTime && 600 >= scanTime) {
            SharedPreferences settings = context.getSharedPreferences(SETTING_DATA_NAME, Context.MODE_PRIVATE);
            settings.edit().putInt(ScanKey.PP_EXECUTION_TIME.name(), scanTime).commit();
        }
    }
    
    /**
     * 端末テーブルを最終更新したのスキャンタイミングから次のスキャンタイミングまでの時間を取得する.
     * 
     * @param context context
     * @return スキャンインターバル時間
     */
    public static int getIntervalTime(final Context context){
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(SETTING_DATA_NAME, Context.MODE_PRIVATE);
            int it = settings.getInt(ScanKey.PP_INTERVAL_TIME.name(), 5);
            return it;
        } else {
            return 5;
        }
    }
    
    /**
     *  端末テーブルを最終更新したのスキャンタイミングから次のスキャンタイミングまでの時間を設定する.
     *  
     *  <pre>
     *  0以上86400以下の秒数のみ保存される.
     *  </pre>
     *  
     * @param context context
     * @param inTime スキャンインターバル時間
     */
    public static void setIntervalTime(final Context context, final int inTime){
        // Unlike the execution time, zero is accepted here, so the stored range is 0 to 86400
        // inclusive.
        if (context != null && inTime >= 0 && 86400 >= inTime) {
            SharedPreferences settings = context.getSharedPreferences(SETTING_DATA_NAME, Context.MODE_PRIVATE);
            settings.edit().putInt(ScanKey.PP_INTERVAL_TIME.name(), inTime).commit();
        }
    }
    
    /**
     * 端末スキャンの判定時間を取得する.
     * 
     * <pre>
     * 保存値が60秒未満の場合は60秒に設定し直して60秒を返す.
     * </pre>
     * 
     * @param context context
     * @return 判定時間
     */
    public static int getDecisionTime(final Context context){
        // Starts at the floor of 60, which is also what a null context returns, because the block
        // below is then skipped.
        int decisionTime = 60;
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(SETTING_DATA_NAME, Context.MODE_PRIVATE);
            int saved = settings.getInt(ScanKey.PP_DECISION_TIME.name(), 60);
            // A saved value under 60 is rewritten to 60 in storage and 60 is returned; for example
            // a saved 30 leads to setDecisionTime(context, 60) committing 60, so later calls read
            // 60 directly. An absent key reads as 60 and causes no write.
            if (60 > saved) {
                setDecisionTime(context, 60);
            } else {
                decisionTime = saved;
            }
        }
        return decisionTime;
    }
    
    /**
     * 端末スキャンの判定時間を設定する (60以上1800以下で設定).
     * 
     * @param context context
     * @param decisionTime 判定時間
     */
    public static void setDecisionTime(final Context context, final int decisionTime){
        // The 60 to 1800 range matches the floor that getDecisionTime enforces, so the value 60
        // written from there always passes this check.
        if (context != null && 60 <= decisionTime && 1800 >= decisionTime) {
            SharedPreferences settings = context.getSharedPreferences(SETTING_DATA_NAME, Context.MODE_PRIVATE);
            settings.edit().putInt(ScanKey.PP_DECISION_TIME.name(), decisionTime).commit();
        }
    }
    
    /**
     * Wi-Fiのスキャンインターバルを秒単位で設定する.
     * 
     * @param context context
     * @param lowInterval 少ない場合のスキャンインターバル
     */
    public static void setWifiLowScanInterval(final Context context, final int lowInterval) {
        // Any int is stored, including zero or negatives, with no range check; the context must be
        // non-null because it is used without a guard.
        SharedPreferences settings = context.getSharedPreferences(SETTING_DATA_NAME, Context.MODE_PRIVATE);
        settings.edit().putInt(WifiKey.PP_WIFI_LOW_SCAN_INTERVAL.name(), lowInterval).commit();
    }

    /**
     * Wi-Fiのスキャンインターバルを秒単位で取得する.
     * 
     * @param context context
     * @return 少ない場合のスキャンインターバル
     */
    public static int getWifiLowScanInterval(final Context context) {
        // Returns 600 when the key is unset or the context is null.
        int wifiLowSI = 600;
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(SETTING_DATA_NAME, Context.MODE_PRIVATE);
            wifiLowSI = settings.getInt(WifiKey.PP_WIFI_LOW_SCAN_INTERVAL.name(), wifiLowSI);
        }
        return wifiLowSI;
    }

    /**
     * Wi-Fiのスキャンインターバルを秒単位で設定する.
     * 
     * @param context context
     * @param highInterval 多い場合のスキャンインターバル
     */
    public static void setWifiHighScanInterval(final Context context, final int highInterval) {
        // Like the low interval, this stores any int without a range check and needs a non-null
        // context.
        SharedPreferences settings = context.getSharedPreferences(SETTING_DATA_NAME, Context.MODE_PRIVATE);
        settings.edit().putInt(WifiKey.PP_WIFI_HIGH_SCAN_INTERVAL.name(), highInterval).commit();
    }

    /**
     * Wi-Fiのスキャンインターバルを秒単位で取得する.
     * 
     * @param context context
     * @return 多い場合のスキャンインターバル
     */
    public static int getWifiHighScanInterval(final Context context) {
        // Returns 60 when the key is unset or the context is null.
        int wifiHighSI = 60;
     
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(SETTING_DATA_NAME, Context.MODE_PRIVATE);
            wifiHighSI = settings.getInt(WifiKey.PP_WIFI_HIGH_SCAN_INTERVAL.name(), wifiHighSI);
        }
        return wifiHighSI;
    }

    /**
     * Wi-Fi locationから抜ける場合にVISITが立たないようにする情報を設定する.
     * 
     * @param context context
     * @param noCreate VISITを発生させない場合にTRUE その他はFALSE
     */
    public static void setWifiNoCreateVisitLog(final Context context, final boolean noCreate) {
        // There is no guard here, so the context must be non-null.
        SharedPreferences settings = context.getSharedPreferences(SETTING_DATA_NAME, Context.MODE_PRIVATE);
        settings.edit().putBoolean(WifiKey.PP_WIFI_NO_CREATE_VISIT_LOG.name(), noCreate).commit();
    }

    /**
     * Wi-Fi locationから抜ける場合にVISITを発生させるか否かを取得する.
     * 
     * @param context context
     * @return VISITを発生させない場合にTRUE その他はFALSE
     */
    public static boolean isWifiNoCreateVisitLog(final Context context) {
        // false, which means a VISIT is created, is the default for both an unset key and a null
        // context.
        boolean nocreate = false;
        if (context != null) {
            // TRUE => NoCreate, FALSE => Create
            SharedPreferences settings = context.getSharedPreferences(SETTING_DATA_NAME, Context.MODE_PRIVATE);
            nocreate = settings.getBoolean(WifiKey.PP_WIFI_NO_CREATE_VISIT_LOG.name(), nocreate);
        }
        return nocreate;
    }

    /**
     * Wi-Fiの検知ログを送信するか否かを設定する.
     * 
     * @param context context
     * @param send 検知ログを送信するか否かを設定する
     */
    public static void setWifiCreateSendDetectLog(final Context context, final boolean send) {
        // Stores the flag as given; the context must be non-null.
        SharedPreferences settings = context.getSharedPreferences(SETTING_DATA_NAME, Context.MODE_PRIVATE);
        settings.edit().putBoolean(WifiKey.PP_WIFI_CREATE_SEND_DETECT_LOG.name(), send).commit();
    }

    /**
     * Wi-Fiの検知ログを送信するか否かを取得する.
     * 
     * @param context context
     * @return 検知ログを送信する場合はTRUE 送信しない場合はFALSE
     */
    public static boolean isWifiCreateSendDetectLog(final Context context) {
        // This getter has no null guard, unlike most getters here; an unset key returns false, so
        // detect logs are not sent by default.
        SharedPreferences settings = context.getSharedPreferences(SETTING_DATA_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(WifiKey.PP_WIFI_CREATE_SEND_DETECT_LOG.name(), false);
    }

    /**
     * sendArriveに設定されている時間を呼び出す.
     * 
     * @param context context
     */
    public static int getSendArrive(final Context context){
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(SETTING_DATA_NAME, Context.MODE_PRIVATE);
            // Returns 86400 for an unset key or a null context; setSendArrive keeps stored values
            // within 0 to 86400, so this default is also the largest value that can be stored.
            int send = settings.getInt(SendKey.PP_SEND_ARRIVE.name(), 86400);
            return send;
        } else {
            return 86400;
        }
    }
    
    /**
     * sendDepartに設定されている時間を呼び出す.
     * 
     * @param context context
     */
    public static int getSendDepart(final Context context){
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(SETTING_DATA_NAME, Context.MODE_PRIVATE);
            int send = settings.getInt(SendKey.PP_SEND_DEPART.name(), 86400);
            return send;
        } else {
            return 86400;
        }
    }
    
    /**
     * sendVisitに設定されている時間を呼び出す.
     * 
     * @param context context
     */
    public static int getSendVisit(final Context context){
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(SETTING_DATA_NAME, Context.MODE_PRIVATE);
            int send = settings.getInt(SendKey.PP_SEND_VISIT.name(), 86400);
            return send;
        } else {
            return 86400;
        }
    }
    
    /**
     * detailLocationの設定値を呼び出す.
     * 
     * @param context context
     */
    public static boolean isDetailLocationEnabled(final Context context){
        // The context must be non-null; detail location counts as enabled (true) until it is set
        // otherwise.
        SharedPreferences settings = context.getSharedPreferences(SETTING_DATA_NAME, Context.MODE_PRIVATE);
        boolean detailLocation = settings.getBoolean(GeneralKey.PP_DETAIL_LOC_VALUE.name(), true);
        
        return detailLocation;
    }
    
    /**
     * detailLocationの設定値を設定する.
     * 
     * @param context context
     * @param enabled 詳細位置情報を利用する場合はTRUE
     */
    public static void setDetailLocationEnabled(final Context context, final boolean enabled){
        // A null context makes this call do nothing.
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(SETTING_DATA_NAME, Context.MODE_PRIVATE);
            settings.edit().putBoolean(GeneralKey.PP_DETAIL_LOC_VALUE.name(), enabled).commit();
        }
    }
    
    /**
     * Wifi:WIFI_START_SENDに設定されている時間を呼び出す.
     *
     * @param context context
     *
     */
    public static int getWifiStartSend(final Context context){
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(SETTING_DATA_NAME, Context.MODE_PRIVATE);
            // Returns 86400 when unset or when the context is null, matching the other send
            // timings.
            int wifiStartSend = settings.getInt(SendKey.PP_SEND_WIFISTART.name(), 86400);
            return wifiStartSend;
        } else {
            return 86400;
        }
    }

    /**
     * Wifi:WIFI_START_SENDに時間を設定する.
     *
     * @param context context
     * @param send WIFI START SEND
     */
    public static void setWifiStartSend(final Context context, final int send) {
        // putBoundedInt drops values outside 0 to 86400, so a rejected call leaves the previous
        // value or the 86400 default in effect.
        putBoundedInt(context, SendKey.PP_SEND_WIFISTART.name(), send);
    }
    
    /**
     * Wifi:WIFI_ARRIVE_SENDに設定されている時間を呼び出す.
     *
     * @param context context
     *
     */
    public static int getWifiArriveSend(final Context context){
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(SETTING_DATA_NAME, Context.MODE_PRIVATE);
            // Returns 86400 when unset or when the context is null.
            int wifiArriveSend = settings.getInt(SendKey.PP_SEND_WIFI_ARRIVE.name(), 86400);
            return wifiArriveSend;
        } else {
            return 86400;
        }
    }

    /**
     * Wifi:WIFI_ARRIVE_SENDに時間を設定する.
     *
     * @param context context
     * @param send WIFI ARRIVE SEND
     */
    public static void setWifiArriveSend(final Context context, final int send) {
        // Goes through the same 0 to 86400 check in putBoundedInt as the other Wi-Fi send setters.
        putBoundedInt(context, SendKey.PP_SEND_WIFI_ARRIVE.name(), send);
    }
    
    /**
     * Wifi:WIFI_VISIT_SENDに設定されている時間を呼び出す.
     *
     * @param context context
     *
     */
    public static int getWifiVisitSend(final Context context){
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(SETTING_DATA_NAME, Context.MODE_PRIVATE);
            // Returns 86400 when unset or when the context is null.
            int wifiVisitSend = settings.getInt(SendKey.PP_SEND_WIFI_VISIT.name(), 86400);
            return wifiVisitSend;
        } else {
            return 86400;
        }
    }

    /**
     * Wifi:WIFI_VISIT_SENDに時間を設定する.
     *
     * @param context context
     * @param send WIFI VISIT SEND
     */
    public static void setWifiVisitSend(final Context context, final int send) {
        putBoundedInt(context, SendKey.PP_SEND_WIFI_VISIT.name(), send);
    }
    
    /**
     * Wifi:WIFI_DEPART_SENDに設定されている時間を呼び出す.
     *
     * @param context context
     *
     */
    public static int getWifiDepartSend(final Context context){
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(SETTING_DATA_NAME, Context.MODE_PRIVATE);
            // Returns 86400 when unset or when the context is null.
            int wifiDepartSend = settings.getInt(SendKey.PP_SEND_WIFI_DEPART.name(), 86400);
            return wifiDepartSend;
        } else {
            return 86400;
        }
    }

    /**
     * Wifi:WIFI_DEPART_SENDに時間を設定する.
     *
     * @param context context
     * @param send WIFI DEPART SEND
     */
    public static void setWifiDepartSend(final Context context, final int send) {
        putBoundedInt(context, SendKey.PP_SEND_WIFI_DEPART.name(), send);
    }
    
    
    /**
     * sendImpに設定されている時間を呼び出す.
     * 
     * @param context context
     */
    public static int getSendImp(final Context context){
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(SETTING_DATA_NAME, Context.MODE_PRIVATE);
            // Impressions and clicks default to 0, unlike the other send timings, which default to
            // 86400.
            int send = settings.getInt(SendKey.PP_SEND_IMP.name(), 0);
            return send;
        } else {
            return 0;
        }
    }
    
    /**
     * sendClickに設定されている時間を呼び出す.
     * 
     * @param context context
     */
    public static int getSendClick(final Context context){
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(SETTING_DATA_NAME, Context.MODE_PRIVATE);
            // Returns 0 when unset, as with getSendImp.
            int send =  settings.getInt(SendKey.PP_SEND_CLICK.name(), 0);
            return send;
            
        } else {
            return 0;
        }
        
    }
    
    /**
     * sendArriveに時間を設定して記録する.
     * 
     * @param context context
     * @param send send
     */
    public static void setSendArrive(final Context context, final int send){
        // Bounded by putBoundedInt; for example 3600 is stored, while -1 or 86401 leave the
        // previous value unchanged.
        putBoundedInt(context, SendKey.PP_SEND_ARRIVE.name(), send);
    }
    
    /**
     * sendVisitに時間を設定して記録する.
     * 
     * @param context context
     * @param send send
     */
    public static void setSendVisit(final Context context, final int send){
        putBoundedInt(context, SendKey.PP_SEND_VISIT.name(), send);
    }
    
    /**
     * sendDepartに時間を設定する.
     * 
     * @param context context
     * @param send send
     */
    public static void setSendDepart(final Context context, final int send){
        putBoundedInt(context, SendKey.PP_SEND_DEPART.name(), send);
    }
    
    /**
     * sendImpに時間を設定して記録する.
     * 
     * @param context context
     * @param send send
     */
    public static void setSendImp(final Context context, final int send){
        putBoundedInt(context, SendKey.PP_SEND_IMP.name(), send);
    }
    
    /**
     * sendClickに時間を設定して記録する.
     * 
     * @param context context
     * @param send send
     */
    public static void setSendClick(final Context context, final int send){
        putBoundedInt(context, SendKey.PP_SEND_CLICK.name(), send);
    }
    
    /**
     * sendBeaconStartに時間を設定する.
     * 
     * <pre>
     * ビーコンログの送信タイミングから送信可能とするまでの時間設定.
     * 初期設定時間 デフォルトは86400秒
     * </pre>
     * 
     * @param context context
     * @param send send
     */
    public static void setSendBeaconStart(final Context context, final int send){
        // Goes through the same 0 to 86400 check; the 86400 default named in the doc comment is
        // applied in getSendBeaconStart, not written here.
        putBoundedInt(context, SendKey.PP_SEND_BEACONSTART.name(), send);
    }
    
    /**
     * sendBeaconStartに設定されている時間を呼び出す.
     * 
     * @param context context
     * 
     */
    public static int getSendBeaconStart(final Context context){
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(SETTING_DATA_NAME, Context.MODE_PRIVATE);
            int send = settings.getInt(SendKey.PP_SEND_BEACONSTART.name(), 86400);
            return send;
        } else {
            return 86400;
        }
    }
    
    /**
     * GeoAreaの送信タイミング設定.
     * 
     * <pre>
     * GeoAreaログの送信タイミングから送信可能とするまでの時間設定.
     * 初期設定時間 デフォルトは86400秒
     * </pre>
     * 
     * @param context context
     * @param send send
     */
    public static void setSendGeoAreaStart(final Context context, final int send){
        // Goes through the same 0 to 86400 check; the 86400 default is applied only when the value
        // is read.
        putBoundedInt(context, SendKey.PP_SEND_GEOAREASTART.name(), send);
    }
    
    /**
     * sendGeoAreaStartに設定されている時間を呼び出す.
     * 
     * @param context context
     * 
     */
    public static int getSendGeoAreaStart(final Context context){
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(SETTING_DATA_NAME, Context.MODE_PRIVATE);
            int send = settings.getInt(SendKey.PP_SEND_GEOAREASTART.name(), 86400);
            return send;
        } else {
            return 86400;
        }
    }
    
    /**
     * Geoのログ送信タイミング設定GEO_ATの送信可能時間の設定.
     * 
     * <pre>
     * GEO_ATログの送信タイミングから送信可能とするまでの時間設定.
     * 初期設定時間 デフォルトは86400秒
     * </pre>
     * 
     * @param context context
     * @param send send
     */
    public static void setSendGeoAt(final Context context, final int send){
        // Goes through the same 0 to 86400 check as the other geo send timings.
        putBoundedInt(context, SendKey.PP_SEND_GEO_AT.name(), send);
    }
    
    /**
     * sendGeoAtに設定されている時間を呼び出す.
     * 
     * @param context context
     * 
     */
    public static int getSendGeoAt(final Context context){
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(SETTING_DATA_NAME, Context.MODE_PRIVATE);
            int send = settings.getInt(SendKey.PP_SEND_GEO_AT.name(), 86400);
            return send;
        } else {
            return 86400;
        }
    }
    
    /**
     * GeoのログGEO_LEFT送信タイミングの設定を変更する.
     * 
     * <pre>
     * GEO_LEFTログの送信タイミングから送信可能とするまでの時間設定.
     * 初期設定時間 デフォルトは86400秒
     * </pre>
     * 
     * @param context context
     * @param send send
     */
    public static void setSendGeoLeft(final Context context, final int send){
        // Goes through the same 0 to 86400 check as the other geo send timings.
        putBoundedInt(context, SendKey.PP_SEND_GEO_LEFT.name(), send);
    }
    
    /**
     * sendGeoLeftに設定されている時間を呼び出す.
     * 
     * @param context context
     */
    public static int getSendGeoLeft(final Context context){
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(SETTING_DATA_NAME, Context.MODE_PRIVATE);
            int send = settings.getInt(SendKey.PP_SEND_GEO_LEFT.name(), 86400);
            return send;
        } else {
            return 86400;
        }
    }
    
    /**
     * sendErrorに設定されている時間を呼び出す.
     * 
     * @param context context
     */
    public static int getSendError(final Context context){
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(SETTING_DATA_NAME, Context.MODE_PRIVATE);
            // The default is 86400, but setSendError accepts values up to 2592000, so a stored
            // error timing can exceed this default.
            int send = settings.getInt(SendKey.PP_SEND_ERROR.name(), 86400);
            return send;
        } else {
            return 86400;
        }
    }
    
    /**
     * エラーログ送信のタイミングを設定する.
     * 
     * <pre>
     * エラーログの送信タイミングから送信可能とするまでの時間設定.
     * 0以上2592000以下で設定. 初期設定時間 デフォルトは86400秒
     * </pre>
     * 
     * @param context context
     * @param send send
     */
    public static void setSendError(final Context context, final int send){
        // The upper bound is wider than putBoundedInt's 86400, which is why this setter writes
        // directly instead of delegating; for example 100000 is stored here but would be dropped
        // by putBoundedInt.
        if (context != null && send >= 0 && 2592000 >= send) {
            SharedPreferences settings = context.getSharedPreferences(SETTING_DATA_NAME, Context.MODE_PRIVATE);
            settings.edit().putInt(SendKey.PP_SEND_ERROR.name(), send).commit();
        }
    }
    
    /**
     * VISIT作成制限の秒数を設定する.
     * 
     * <pre>
     * 0以上86400以下で設定.
     * デフォルト10秒
     * </pre>
     * 
     * @param context context
     * @param send 秒数
     */
    public static void setCreateVisit(final Context context, final int send){
        // Applies the same inclusive 0 to 86400 check as putBoundedInt, written inline.
        if (context != null && send >= 0 && 86400 >= send) {
            SharedPreferences settings = context.getSharedPreferences(SETTING_DATA_NAME, Context.MODE_PRIVATE);
            settings.edit().putInt(SendKey.PP_CREATE_VISIT.name(), send).commit();
        }
    }
    
    /**
     * 位置情報VISIT削り込みのデフォルト秒数の取得.
     * 
     * @param context context
     * @return VisitCreate秒数
     */
    public static int getCreateVisit(final Context context){
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(SETTING_DATA_NAME, Context.MODE_PRIVATE);
            // Returns 10 seconds when unset or when the context is null.
            int vsit = settings.getInt(SendKey.PP_CREATE_VISIT.name(), 10);
            return vsit;
        } else {
            return 10;
        }
        
    }
    
    /**
     * Wi-Fi VISIT削り込みの秒数の設定.
     * 
     * <pre>
     * 0以上86400以下で設定.
     * 初期設定時間 デフォルトは10秒
     * </pre>
     * 
     * @param context context
     * @param send send
     */
    public static void setCreateWifiVisit(final Context context, final int send){
        // Uses the same inclusive 0 to 86400 check as setCreateVisit.
        if (context != null && send >= 0 && 86400 >= send) {
            SharedPreferences settings = context.getSharedPreferences(SETTING_DATA_NAME, Context.MODE_PRIVATE);
            settings.edit().putInt(SendKey.PP_CREATE_WIFI_VISIT.name(), send).commit();
        }
        
    }
    
    /**
     * Wi-Fi VISIT削り込みの秒数を取得する.
     * 
     * @param context context
     * @return wifiVisitCreate秒数
     */
    public static int getCreateWifiVisit(final Context context){
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(SETTING_DATA_NAME, Context.MODE_PRIVATE);
            // Returns 10 seconds when unset or when the context is null.
            int wvsit = settings.getInt(SendKey.PP_CREATE_WIFI_VISIT.name(), 10);
            return wvsit;
        } else {
            return 10;
        }
    }
    
    /**
     * エラー発生後、規定の送信回数を超えた場合のタイムパス設定(秒).
     * 
     * @param context context
     * @param intervalTime 設定時間
     */
    public static void setErrorIntervalTime(final Context context, final int intervalTime){
        // Only 0 to 86400 inclusive is stored; getErrorIntervalTime falls back to 86400 when
        // nothing is saved.
        if (context != null && intervalTime >= 0 && 86400 >= intervalTime) {
            SharedPreferences settings = context.getSharedPreferences(SETTING_DATA_NAME, Context.MODE_PRIVATE);
            settings.edit().putInt(ErrorKey.PP_ERROR_INTERVAL_TIME.name(), intervalTime).commit();
        }
    }
    
    /**
     * setErrorIntervalTimeに設定されている時間を呼び出す. 未設定は86400秒.
     * 
     * @param context context
     */
    public static int getErrorIntervalTime(final Context context){
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(SETTING_DATA_NAME, Context.MODE_PRIVATE);
            return settings.getInt(ErrorKey.PP_ERROR_INTERVAL_TIME.name(), 86400);
        } else {
            return 86400;
        }
    }
    
    /**
     * エラー発生後、規定の送信回数を超えた場合のリミットの設定.
     * 
     * @param context context
     * @param limitCount リミットカウント
     */
    public static void setErrorLimitCount(final Context context, final int limitCount){
        // Only a lower bound is checked, so any non-negative count is saved, and -1 can never be
        // written through this method.
        if (context != null && limitCount >= 0) {
            SharedPreferences settings = context.getSharedPreferences(SETTING_DATA_NAME, Context.MODE_PRIVATE);
            settings.edit().putInt(ErrorKey.PP_ERROR_LIMIT_COUNT.name(), limitCount).commit();
        }
    }
    
    /**
     * setErrorLimitCountに設定されているリミットを呼び出す. 未設定は-1（上限なし）.
     * 
     * @param context context
     */
    public static int getErrorLimitCount(final Context context){
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(SETTING_DATA_NAME, Context.MODE_PRIVATE);
            // The default -1 can only come from an absent key, because setErrorLimitCount rejects
            // negatives; this lets callers tell an unset limit from a saved 0.
            return settings.getInt(ErrorKey.PP_ERROR_LIMIT_COUNT.name(), -1);
        } else {
            return -1;
        }
    }
    
    /**
     * 通知の表示有無を変更する.
     * 
     * @param context context
     * @param notification 通知の表示有無
     */
    public static void setActiveNotification(final Context context, final boolean notification){
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(SETTING_DATA_NAME, Context.MODE_PRIVATE);
            settings.edit().putBoolean(GeneralKey.PP_ACTIVE_NOTIFICATION.name(), notification).commit();
        }
    }
    
    /**
     * 通知の表示有無を取得する.
     * 
     * <pre>
     * デフォルトではtrue（通知を行う）
     * </pre>
     * 
     * @param context context
     * @return 通知の表示有無
     */
    public static boolean isActiveNotification(final Context context){
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(SETTING_DATA_NAME, Context.MODE_PRIVATE);
            // Notifications count as shown (true) both when unset and when the context is null.
            return settings.getBoolean(GeneralKey.PP_ACTIVE_NOTIFICATION.name(), true);
        } else {
            return true;
        }
    }
    
    /**
     * Custom ID(exid)の設定.
     * 
     * <pre>
     * 値が変わった場合はPPLoggerのユーザデータ(exid)にも反映する.
     * nullを指定した場合は保存値を削除する.
     * </pre>
     * 
     * @param context context
     * @param customId Custom ID
     */
    public static void setCustomId(final Context context, final String customId){
        // Reads the current ID first to decide whether anything changed; getCustomId has no null
        // guard, so the context must be non-null.
        String oldValue = getCustomId(context);
        // A null ID with a saved ID removes the key and clears exid in the logger; a null ID with
        // nothing saved writes nothing.
        if (customId == null && oldValue != null) {
            // remove
            SharedPreferences settings = context.getSharedPreferences(SETTING_DATA_NAME, Context.MODE_PRIVATE);
            settings.edit().remove(GeneralKey.PP_CUSTOM_ID.name()).commit();
            // exid is updated right after the commit, so the logger follows the stored ID.
            PPLogger.getLogger(context).setUserData("exid", null);
        } else if (customId != null && !customId.equals(oldValue)) {
            // save
            SharedPreferences settings = context.getSharedPreferences(SETTING_DATA_NAME, Context.MODE_PRIVATE);
            // A non-null ID equal to the saved one writes nothing and does not touch the logger;
            // for example, saving "abc" twice updates storage and exid only on the first call.
            settings.edit().putString(GeneralKey.PP_CUSTOM_ID.name(), customId).commit();
            PPLogger.getLogger(context).setUserData("exid", customId);
        }
    }
    
    /**
     * Custom IDの取得.
     * 
     * @param context context
     * @return Custom ID
     */
    public static String getCustomId(final Context context){
        SharedPreferences settings = context.getSharedPreferences(SETTING_DATA_NAME, Context.MODE_PRIVATE);
        // null marks an unset ID; setCustomId compares new values against this result.
        return settings.getString(GeneralKey.PP_CUSTOM_ID.name(), null);
    }
    
    /**
     * アプリ値の設定.
     * 
     * @param context context
     * @param appValue アプリ値
     */
    public static void setAppValue(final Context context, final String appValue){
        SharedPreferences settings = context.getSharedPreferences(SETTING_DATA_NAME, Context.MODE_PRIVATE);
        // There is no guard, so the context must be non-null; under SharedPreferences.Editor,
        // putString with null acts as remove, so a null appValue clears the value.
        settings.edit().putString(GeneralKey.PP_APP_VALUE.name(), appValue).commit();
    }
    
    /**
     * アプリ値の取得.
     * 
     * @param context context
     * @return app value
     */
    public static String getAppValue(final Context context){
        SharedPreferences settings = context.getSharedPreferences(SETTING_DATA_NAME, Context.MODE_PRIVATE);
        // Returns null when unset; the context must be non-null.
        return settings.getString(GeneralKey.PP_APP_VALUE.name(), null);
    }
    
    /**
     * 通知表示(Small Icon)している場合のリソースID値の設定.
     * 
     * @param context context
     * @param resId リソースID値
     */
    public static void setNotificationSmallIcon(final Context context, final int resId){
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(SETTING_DATA_NAME, Context.MODE_PRIVATE);
            // Any int is stored; nothing checks that it names an existing resource.
            settings.edit().putInt(GeneralKey.PP_NOTIFICATION_SMALL_ICON.name(), resId).commit();
        }
    }
    
    /**
     * 通知表示(Small Icon)している場合のリソースID値の取得.
     * 
     * @param context context
     * @return Small Iconのリソース値
     */
    public static int getNotificationSmallIcon(final Context context){
        SharedPreferences settings = context.getSharedPreferences(SETTING_DATA_NAME, Context.MODE_PRIVATE);
        // Returns 0 when unset; the context must be non-null because there is no guard.
        return settings.getInt(GeneralKey.PP_NOTIFICATION_SMALL_ICON.name(), 0);
    }
    
    /**
     * 通知表示(Large Icon)している場合のリソースID値の設定.
     * 
     * @param context context
     * @param resId リソースID値
     */
    public static void setNotificationLargeIcon(final Context context, final int resId){
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(SETTING_DATA_NAME, Context.MODE_PRIVATE);
            settings.edit().putInt(GeneralKey.PP_NOTIFICATION_LARGE_ICON.name(), resId).commit();
        }
    }
    
    /**
     * 通知表示(Large Icon)している場合のリソースID値の取得.
     * 
     * @param context context
     * @return Large Iconのリソース値
     */
    public static int getNotificationLargeIcon(final Context context){
        SharedPreferences settings = context.getSharedPreferences(SETTING_DATA_NAME, Context.MODE_PRIVATE);
        // Returns 0 when unset; the context must be non-null because there is no guard.
        return settings.getInt(GeneralKey.PP_NOTIFICATION_LARGE_ICON.name(), 0);
    }
    
    /**
     * sendに時間を設定して記録する (0以上86400以下で設定).
     * 
     * @param context context
     * @param key key
     * @param send 時間
     */
    private static void putBoundedInt(final Context context, final String key, final int send) {
        // Inclusive 0 to 86400 check shared by most send-timing setters; for example 0 and 86400
        // are stored, while 86401, -5 or a null context are ignored without an error.
        if (context != null && send >= 0 && 86400 >= send) {
            SharedPreferences settings = context.getSharedPreferences(SETTING_DATA_NAME, Context.MODE_PRIVATE);
            // The key comes from the caller, and every caller in this class passes a SendKey name.
            settings.edit().putInt(key, send).commit();
        }
    }
}
