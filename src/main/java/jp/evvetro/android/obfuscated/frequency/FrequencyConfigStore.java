/*
 * Saves FrequencyConfig to the properties file pp_app_frequency_config.xml under /ppsdk2/frequency
 * and reads it back. Loading requires all seven keys. When the file cannot be loaded or any key is
 * absent, it returns an all-zero config with "00:00" times, which FrequencyChecker.isEmptyConfig
 * treats as empty. Otherwise parseFrequencyConfig converts each value, replacing empty or
 * non-numeric numbers with defaults and reporting any parse failure. saveFrequencyConfig writes
 * the same seven keys with the same date pattern that loading uses. The notified-date map is
 * neither read nor written here.
 */
package jp.evvetro.android.obfuscated.frequency;

import android.content.Context;
import android.text.TextUtils;

import java.util.Date;
import java.util.Properties;

import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.log.EventTracker;
import jp.evvetro.android.obfuscated.util.DateHelper;
import jp.evvetro.android.obfuscated.util.PropertyFiles;

/**
 * 抑制設定値の永続化インターフェースです。
 *
 * <pre>
 * 抑制コンフィグを使用できるようにします。
 * ファイルの読み込み、保存の機能を提供します。
 * </pre>
 *
 */
public final class FrequencyConfigStore {

    /**
     * ファイルから抑制値コンフィグを読み込みます。
     *
     * @param context Context
     * @return FrequencyConfig
     */
    public static FrequencyConfig loadFrequencyConfig(Context context) {
        Properties pConfig;
        FrequencyConfig rtn = null;
        // ファイルが存在すれば読み込み
        pConfig = PropertyFiles.loadProperties(
                "pp_app_frequency_config.xml",
                "/ppsdk2/frequency", context);
        // containsKey checks only that a key is present; an empty value still passes and is
        // handled by the defaults in parseFrequencyConfig.
        boolean isMatchProperties;
        if (pConfig != null) {
            // プロパティが全て存在するか判定
            isMatchProperties = pConfig.containsKey("max_notice_count_daily")
                    && pConfig.containsKey("ng_start_time")
                    && pConfig.containsKey("ng_end_time")
                    && pConfig.containsKey("user_push_interval_time")
                    && pConfig.containsKey("push_interval_time")
                    && pConfig.containsKey("push_limit")
                    && pConfig.containsKey("config_update_day");

            if (isMatchProperties) {
                // プロパティが存在する場合
                rtn = parseFrequencyConfig(context, pConfig);
            } else {
                // プロパティが１つでも不足している場合は、デフォルト値を返却する
                rtn = new FrequencyConfig();
                // Fallback when some key is missing. configUpdateDay is left null and
                // notifiedDates is left unset.
                rtn.setMaxNoticeCountDaily(0);
                rtn.setUserPushIntervalTime(0);
                rtn.setNgStartTime("00:00");
                rtn.setNgEndTime("00:00");
                rtn.setPushLimit(0);
                rtn.setPushIntervalTime(0);
            }
        } else {
            // デフォルト値を返却
            rtn = new FrequencyConfig();
            // The same fallback is used when loadProperties returns null.
            rtn.setMaxNoticeCountDaily(0);
            rtn.setUserPushIntervalTime(0);
            rtn.setNgStartTime("00:00");
            rtn.setNgEndTime("00:00");
            rtn.setPushLimit(0);
            rtn.setPushIntervalTime(0);
        }
        return rtn;
    }

    /**
     * Propertiesをパースし抑制コンフィグとして生成します。
     *
     * @param context Context
     * @param config 通知抑制のコンフィグ情報
     * @return 抑制設定値
     */
    private static FrequencyConfig parseFrequencyConfig(Context context, Properties config) {
        int maxNoticeCountDaily;
        int userPushIntervalTime;
        String property = "";
        String ngStartTime;
        String ngEndTime;
        int pushIntervalTime;
        int pushLimit;
        Date configUpdateDay = null;
        String configUpdateDayStr = "";

        // A blank or non-numeric daily maximum falls back to 1, unlike the other counts, which
        // fall back to 0. So "" or "abc" here makes isEmptyConfig return false even when every
        // other value is a default.
        try {
            property = PropertyFiles.getProperty(config, "max_notice_count_daily");
            if (!TextUtils.isEmpty(property)) {
                maxNoticeCountDaily = Integer.valueOf(property);
            } else {
                maxNoticeCountDaily = 1;
            }
        } catch (NumberFormatException e) {
            // A value such as "abc" is reported and replaced with 1, so a single bad key does not
            // stop the load.
            EventTracker.reportError(context, ExceptionConverter.toException(e));
            maxNoticeCountDaily = 1;
        }

        // A blank or non-numeric user interval becomes 0.
        try {
            property = PropertyFiles.getProperty(config, "user_push_interval_time");
            if (!TextUtils.isEmpty(property)) {
                userPushIntervalTime = Integer.valueOf(property);
            } else {
                userPushIntervalTime = 0;
            }
        } catch (NumberFormatException e) {
            EventTracker.reportError(context, ExceptionConverter.toException(e));
            userPushIntervalTime = 0;
        }

        // A blank or non-numeric push interval becomes 0.
        try {
            property = PropertyFiles.getProperty(config, "push_interval_time");
            if (!TextUtils.isEmpty(property)) {
                pushIntervalTime = Integer.valueOf(property);
            } else {
                pushIntervalTime = 0;
            }
        } catch (NumberFormatException e) {
            EventTracker.reportError(context, ExceptionConverter.toException(e));
            pushIntervalTime = 0;
        }

        // A blank or non-numeric push limit becomes 0.
        try {
            property = PropertyFiles.getProperty(config, "push_limit");
            if (!TextUtils.isEmpty(property)) {
                pushLimit = Integer.valueOf(property);
            } else {
                pushLimit = 0;
            }
        } catch (NumberFormatException e) {
            EventTracker.reportError(context, ExceptionConverter.toException(e));
            pushLimit = 0;
        }

        // The time strings are taken as stored with no format check; isEmptyConfig treats only
        // null or "00:00" as default.
        ngStartTime = PropertyFiles.getProperty(config, "ng_start_time");
        ngEndTime = PropertyFiles.getProperty(config, "ng_end_time");
        configUpdateDayStr = PropertyFiles.getProperty(config, "config_update_day");
        try {
            configUpdateDay = DateHelper.parseDate(configUpdateDayStr,
                    "yyyy/MM/dd HH:mm:ss.SSS");
        } catch (Exception e) {
            EventTracker.reportError(context, ExceptionConverter.toException(e));
        }

        FrequencyConfig rtn = new FrequencyConfig();
        rtn.setMaxNoticeCountDaily(maxNoticeCountDaily);
        rtn.setUserPushIntervalTime(userPushIntervalTime);
        rtn.setNgStartTime(ngStartTime);
        rtn.setNgEndTime(ngEndTime);
        rtn.setPushIntervalTime(pushIntervalTime);
        rtn.setPushLimit(pushLimit);
        rtn.setConfigUpdateDay(configUpdateDay);
        return rtn;
    }

    /**
     * 抑制設定値コンフィグをファイルに保存します。
     *
     * @param config 保存対象のコンフィグ
     * @param context Context
     */
    public static void saveFrequencyConfig(FrequencyConfig config, Context context) {
        // A fresh Properties is built each time, so the saved file holds exactly these seven keys.
        Properties pConfig = new Properties();
        pConfig.setProperty("max_notice_count_daily",
                String.valueOf(config.getMaxNoticeCountDaily()));
        pConfig.setProperty("user_push_interval_time",
                String.valueOf(config.getUserPushIntervalTime()));
        // Properties is backed by Hashtable, which rejects null values, so both time strings must
        // be non-null when saving.
        pConfig.setProperty("ng_start_time", config.getNgStartTime());
        pConfig.setProperty("ng_end_time", config.getNgEndTime());
        pConfig.setProperty("push_interval_time",
                String.valueOf(config.getPushIntervalTime()));
        pConfig.setProperty("push_limit",
                String.valueOf(config.getPushLimit()));
        pConfig.setProperty("config_update_day",
                DateHelper.formatDate(config.getConfigUpdateDay(), "yyyy/MM/dd HH:mm:ss.SSS"));
        // Writes to the same file name and directory that loadFrequencyConfig reads.
        PropertyFiles.saveProperties(pConfig, "pp_app_frequency_config.xml",
                "/ppsdk2/frequency", context);
    }
}
