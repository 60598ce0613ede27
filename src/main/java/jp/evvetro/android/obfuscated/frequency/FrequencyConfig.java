package jp.evvetro.android.obfuscated.frequency;

import java.util.Date;
import java.util.HashMap;

/**
 * 抑制設定値の表現
 *
 */
public final class FrequencyConfig {

    /** 通知抑制設定値 1日の上限通知回数 */
    private int maxNoticeCountDaily;
    /** 通知抑制設定値 ユーザー指定の間隔時間 */
    private int userPushIntervalTime;
    /** 通知抑制設定値 除外時間開始時刻 */
    private String ngStartTime;
    /** 通知抑制設定値 除外時間終了時刻 */
    private String ngEndTime;
    /** 通知抑制設定値 PUSH通知の間隔時間 */
    private int pushIntervalTime;
    /** 通知抑制設定値 Push上限通知件数 */
    private int pushLimit;

    /** 通知抑制設定値 最終更新日 */
    private Date configUpdateDay;
    /** 通知抑制リスト */
    private HashMap<String, String> notifiedDates;

    /**
     * 1日あたりの通知可能回数を取得します。
     *
     * @return 1日あたりの通知可能回数
     */
    public final int getMaxNoticeCountDaily() {
        return maxNoticeCountDaily;
    }

    /**
     * 1日あたりの通知可能回数を設定します
     *
     * @param maxNoticeCountDaily 1日あたりの通知可能回数
     */
    public final void setMaxNoticeCountDaily(int maxNoticeCountDaily) {
        // A value of 0 here, together with zero intervals, a zero limit and "00:00" times, makes
        // isEmptyConfig treat the whole config as unset.
        this.maxNoticeCountDaily = maxNoticeCountDaily;
    }

    /**
     * ユーザー指定の間隔時間を取得します。
     *
     * @return ユーザー指定の間隔時間
     */
    public final int getUserPushIntervalTime() {
        return userPushIntervalTime;
    }

    /**
     * ユーザー指定の間隔時間を設定します。
     *
     * @param userPushIntervalTime ユーザー指定の間隔時間
     */
    public final void setUserPushIntervalTime(int userPushIntervalTime) {
        this.userPushIntervalTime = userPushIntervalTime;
    }

    /**
     * 除外時間の開始時刻を取得します。
     *
     * @return 除外時間の開始時刻(hh:mm形式)
     */
    public final String getNgStartTime() {
        return ngStartTime;
    }

    /**
     * 除外時間の開始時刻を設定します。
     *
     * @param ngStartTime 除外時間の開始時刻(hh:mm形式)
     */
    public final void setNgStartTime(String ngStartTime) {
        // No format check is done here. The stored defaults use "00:00", and isEmptyConfig treats
        // null or "00:00" as unset.
        this.ngStartTime = ngStartTime;
    }

    /**
     * 除外時間の終了時刻を取得します。
     *
     * @return 除外時間の終了時刻(hh:mm形式)
     */
    public final String getNgEndTime() {
        return ngEndTime;
    }

    /**
     * 除外時間の終了時刻を設定します。
     *
     * @param ngEndTime 除外時間の終了時刻(hh:mm形式)
     */
    public final void setNgEndTime(String ngEndTime) {
        this.ngEndTime = ngEndTime;
    }

    /**
     * PUSH通知の間隔時間を取得します。
     *
     * @return PUSH通知の間隔時間
     */
    public final int getPushIntervalTime() {
        return pushIntervalTime;
    }

    /**
     * PUSH通知の間隔時間を設定します。
     *
     * @param pushIntervalTime PUSH通知の間隔時間
     */
    public final void setPushIntervalTime(int pushIntervalTime) {
        this.pushIntervalTime = pushIntervalTime;
    }

    /**
     * Push上限通知件数を取得します。
     *
     * @return Push上限通知件数
     */
    public final int getPushLimit() {
        return pushLimit;
    }

    /**
     * Push上限通知件数を設定します。
     *
     * @param pushLimit Push上限通知件数
     */
    public final void setPushLimit(int pushLimit) {
        this.pushLimit = pushLimit;
    }

    /**
     * 通知抑制設定値 最終更新日を設定します。
     *
     * @param configUpdateDay 通知抑制設定値 最終更新日
     */
    public final void setConfigUpdateDay(Date configUpdateDay) {
        // This stays null when defaults are returned or when the stored date fails to parse.
        this.configUpdateDay = configUpdateDay;
    }

    /**
     * 通知抑制設定値 最終更新日を取得します。
     *
     * @return 通知抑制設定値 最終更新日
     */
    public final Date getConfigUpdateDay() {
        return configUpdateDay;
    }

    /**
     * 通知抑制リストを設定します。
     *
     * @param notifiedDates 通知抑制リスト
     */
    public final void setNotifiedDates(HashMap<String, String> notifiedDates) {
        // Values are "yyyy-MM-dd" strings read by resetDailyNoticeCount, which skips null and
        // "null". saveFrequencyConfig does not write this map.
        this.notifiedDates = notifiedDates;
    }

    /**
     * 通知抑制リストを取得します。
     *
     * @return 通知抑制リスト
     */
    public final HashMap<String, String> getNotifiedDates() {
        // The held map itself is returned, so changes made by the caller are seen through this
        // config.
        return notifiedDates;
    }
}
