/*
 * Resets a send log's daily notification count once a date in the suppression list has passed
 * since the log was last sent, and checks whether a frequency config still holds only its default
 * values. resetDailyNoticeCount walks the config's notified-date map and parses each value as a
 * yyyy-MM-dd day. On the first entry that is before now and after the log's timestamp, it clears
 * the stored count and last-noticed date through NotificationData and stamps the log with today.
 * isEmptyConfig compares each limit against the fallback values that
 * FrequencyConfigStore.loadFrequencyConfig builds.
 */
package jp.evvetro.android.obfuscated.frequency;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.log.EventTracker;
import jp.evvetro.android.obfuscated.model.SendLog;
import jp.evvetro.android.obfuscated.settings.NotificationData;

/**
 * 発信抑制機能
 *
 * <p>
 * このクラスは、発信抑制コンフィグを利用した発信抑制機能を提供します。
 * </p>
 *
 */
public final class FrequencyChecker {

    /**
     * 通知抑制リストの日付に応じて、1日の通知回数をリセットします。
     *
     * @param context Context
     * @param sendLog ログ発信日時
     * @param config  抑制設定値
     * @return sendLog ログ発信日時
     */
    public static SendLog resetDailyNoticeCount(final Context context, final SendLog sendLog,
                                                final FrequencyConfig config) {
        final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd",
                Locale.US);
        final String today = formatter.format(new Date());

        HashMap<String, String> notifiedDateLists = config.getNotifiedDates();
        Iterator<Map.Entry<String, String>> iterator;
        // A yyyy-MM-dd value parses to midnight of that day, so an entry for today already counts
        // as past once midnight has gone by.
        long currentTimeMilles = new Date().getTime();
        long lastExcludedDate;
        // If either the map or the log is null, no entry is checked and sendLog is returned as
        // given.
        if (notifiedDateLists != null && sendLog != null) {
            iterator = notifiedDateLists.entrySet().iterator();

            while (iterator.hasNext()) {
                try {
                    Map.Entry<String, String> entry = iterator.next();
                    String excludedDate = entry.getValue();

                    // A null value or the literal text "null" skips the entry without parsing it.
                    if (excludedDate != null && !"null".equals(excludedDate)) {
                        lastExcludedDate = formatter.parse(excludedDate).getTime();
                    } else {
                        continue;
                    }

                    // 過去の日付で、かつログ送信日より後の日付の場合
                    if ((lastExcludedDate < currentTimeMilles) && ((sendLog.timestamp == null)
                            || sendLog.timestamp.equals("")
                            || (lastExcludedDate > formatter.parse(sendLog.timestamp).getTime()))) {
                        boolean isTimestampEmpty = sendLog.timestamp == null;
                        // An empty-string timestamp never equals today, so it also leads to a
                        // reset.
                        boolean isNotToday = !today.equals(sendLog.timestamp);
                        if (isTimestampEmpty || isNotToday) {
                            // 通知回数をリセットする
                            NotificationData.resetNoticedCount(context, sendLog.log);
                            // faultCount on the in-memory log is zeroed along with the count
                            // stored through NotificationData.
                            sendLog.faultCount = 0;
                            // 最終通知日をクリアする
                            NotificationData.setLastNoticedDate(context, sendLog.log, null);
                            // ログ送信日更新 (今日)
                            sendLog.timestamp = today;
                        }
                        // Stops after the first qualifying entry, whether or not a reset happened;
                        // HashMap iteration order decides which entry is met first.
                        break;
                    }
                } catch (ParseException ex) {
                    EventTracker.reportError(context, ExceptionConverter.toException(ex));
                }
            }
        }

        // The same instance comes back, changed in place when a reset happened.
        return sendLog;
    }

    /**
     * FrequencyConfigが初期値(デフォルト値)かチェックします。<br>
     *
     * @param config チェック対象のFrequencyConfig
     * @return true : デフォルトFrequencyConfigと一致、または config が null<br>
     *         false : デフォルトFrequencyConfigと不一致
     */
    public static boolean isEmptyConfig(final FrequencyConfig config) {
        // Starts as true, so a null config counts as empty.
        boolean isEmpty = true;
        if (config != null) {
            // Only the six limits are compared; configUpdateDay and notifiedDates are ignored. For
            // example, all zeros with null or "00:00" times gives true, while pushLimit=1 alone
            // gives false.
            isEmpty = ((config.getMaxNoticeCountDaily() == 0)
                    && ((config.getNgStartTime() == null) || (config.getNgStartTime()
                            .equals("00:00")))
                    && ((config.getNgEndTime() == null) || (config.getNgEndTime()
                            .equals("00:00")))
                    && (config.getUserPushIntervalTime() == 0)
                    && (config.getPushIntervalTime() == 0)
                    && (config.getPushLimit() == 0));
        }
        return isEmpty;
    }
}
