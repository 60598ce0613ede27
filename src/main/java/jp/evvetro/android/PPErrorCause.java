package jp.evvetro.android;

import java.io.Serializable;

/**
 * @deprecated このクラスは非推奨です。<br>
 *   Please use onFailureNotice method of {@link PPNotificationListener}
 *
 */
@Deprecated
public class PPErrorCause implements Serializable {

    /**
     * エラー原因通知のAction
     */
    public static final String PPSDK_ACTION_ERROR_CAUSE = "jp.evvetro.android.ERROR_CAUSE";

    /**
     * エラー原因通知のIntentにセットされる、PPErrorCauseを取得するキー
     */
    public static final String PPSDK_ACTION_KEY_ERROR_CAUSE = "ppsdk_action_key_error_cause";

    /**
     * エラーの原因
     */
    public enum ErrorCause {
        /**
         * 発見頻度制限のため
         */
        FREQUENCY,
        /**
         * ローカル通知の1日あたりの頻度制限によるエラー
         */
        FREQUENCY_LOCAL_PER_DAY,
        /**
         * ローカル通知禁止時間帯に受信した場合
         */
        FREQUENCY_LOCAL_NG_TIME,
        /**
         * 1日あたりの通知頻度制限によるエラー
         */
        FREQUENCY_PER_DAY,
        /**
         * 通知ごとの頻度制限によるエラー
         */
        FREQUENCY_PER_NOTIFICATION,
        /**
         * 通知禁止時間帯に受信した場合
         */
        FREQUENCY_NG_TIME,
        /**
         * Network の問題
         */
        NETWORK,
        /**
         * 通知情報に関するエラー
         */
        NOTIFICATION_INFO,
        /**
         * 上記以外のエラー
         */
        UNKNOWN
    };

    /**
     * エラーの種類を表す列挙型
     */
    public enum ErrorKind {
        /**
         * Beacon関係のエラー
         */
        BEACON,
        /**
         * GeoArea(位置登録)関係のエラー
         */
        GEO_AREA,
        /**
         * WiFi関係のエラー
         */
        WIFI,
        /**
         * PPNotificationListener関係のエラー
         */
        NOTIFICATION,
        /**
         * 上記に当てはまらないエラー
         */
        UNKNOWN
    };

    /**
     * Kind and cause are fixed at construction and have no setters. Neither is checked for null,
     * so either getter may return null.
     */
    private ErrorKind mKind;
    private ErrorCause mCause;

    /**
     * エラーの情報を作成する
     *
     * @param kind エラーの種類
     * @param cause エラーの原因
     */
    public PPErrorCause(ErrorKind kind, ErrorCause cause) {
        mKind = kind;
        mCause = cause;
    }

    /**
     * エラーの原因を取得する
     *
     * @return エラーの原因
     */
    public ErrorCause getCause() {
        // Returns the value given to the constructor unchanged.
        return mCause;
    }

    /**
     * エラーの種類を取得する
     *
     * @return エラーの種類
     */
    public ErrorKind getKind() {
        return mKind;
    }

}
