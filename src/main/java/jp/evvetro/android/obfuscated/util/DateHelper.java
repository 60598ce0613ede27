/*
 * Converts, formats and compares times. It turns Date objects and pattern strings into epoch
 * milliseconds, formats the current time in the default or the UTC zone, measures differences, and
 * tests whether now falls inside an HH:mm window. Every parse and format call builds its own
 * SimpleDateFormat with Locale.US, so no formatter is shared between calls. The difference helpers
 * clamp negative results to 0. millisSinceStamp, millisUntil and utcDifferenceMillis are built on
 * parseDate and diffMillis, so their parse errors reach the caller as ParseException.
 */
package jp.evvetro.android.obfuscated.util;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * 日時関連のヘルパークラス。
 */
public final class DateHelper {

    /**
     * 現在時刻からxx秒後の時間を取得する
     * @param seconds 秒
     * @return 現在時刻からxx秒後時刻ミリ秒
     * @throws IllegalArgumentException 引数が不正
     */
    public static long secondsFromNow(int seconds) throws IllegalArgumentException {
        // Calendar.add carries into minutes, hours and days: 90 seconds added at 10:59:00 gives
        // 11:00:30. A negative count moves back in time.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.add(Calendar.SECOND, seconds);
        return cal.getTimeInMillis();
    }

    /**
     * Date型の時刻ミリ秒を、数値の時刻ミリ秒に変換する。
     * @param date 変換する時刻
     * @return ミリ秒。不正な場合は0
     */
    public static long toMillis(final Date date) {
        // A null date gives 0, the epoch, instead of an error.
        long result = 0;
        if (date != null) {
            result = date.getTime();
        }
        return result;
    }

    /**
     * Date型の時刻ミリ秒の差異を、数値の時刻ミリ秒に変換する。
     * @param dateToAddTo 引かれる時刻
     * @param dateToSubtract 引く時刻
     * @return ミリ秒。不正な場合は0 or 負の場合は0
     */
    public static long diffMillis(final Date dateToAddTo, final Date dateToSubtract) {
        // Returns 0 when either date is null. A negative gap is also clamped to 0: 8000 minus 5000
        // gives 3000, but 5000 minus 8000 gives 0.
        long result = 0;
        if (dateToAddTo != null && dateToSubtract != null) {
            final long dateToAddToMillis = dateToAddTo.getTime();
            final long dateToSubtractMillis = dateToSubtract.getTime();
            long millis = dateToAddToMillis - dateToSubtractMillis;
            if (result <= millis) {
                result = millis;
            }
        }
        return result;
    }

    /**
     * 現在時刻のDate型日付を文字列にして取得する。
     * @return 文字列にした時刻
     */
    public static String nowString() {
        Date date = new Date();
        // Day and month names come out in English because of Locale.US. The time uses the device's
        // default zone, with a numeric offset such as +0900.
        SimpleDateFormat sdf = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss Z", Locale.US);
        return sdf.format(date);
    }

    public static String formatNow(String format) {
        // A null or empty pattern returns null instead of formatting.
        if (TextUtils.isEmpty(format)) { return null; }
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
        return sdf.format(date);
    }

    public static String formatDate(Date date, String format) {
        // A null date means now. The format check runs after it, so an empty format still returns
        // null even when a date was given.
        if (date == null) {
            date = new Date();
        }
        if (TextUtils.isEmpty(format)) { return null; }
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
        return sdf.format(date);
    }

    /**
     * 時刻文字列をDate型に変換する。
     * @param time 時刻文字列
     * @param format 時刻文字列のフォーマット
     * @return Date型。不正な場合はnull
     * @throws ParseException 時刻文字列やフォーマットが不正な場合に出る
     */
    public static Date parseDate(final String time, final String format)
            throws ParseException {
        Date result = null;
        // Returns null without parsing when either argument is null or empty. SimpleDateFormat is
        // lenient by default, so out-of-range fields roll over, for example month 13 into the next
        // year.
        if (!TextUtils.isEmpty(time) && !TextUtils.isEmpty(format)) {

            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
            // 例外が出たらそのまま投げる
            result = sdf.parse(time);
        }
        return result;
    }

    /**
     * 時刻文字列をミリ秒に変換する。
     * @param time 時刻文字列
     * @param format 時刻文字列のフォーマット
     * @return ミリ秒。不正な場合は0
     * @throws ParseException 時刻文字列やフォーマットが不正な場合に出る
     */
    public static long parseMillis(final String time, final String format)
            throws ParseException {
        long result = 0;
        // Empty input gives 0. Otherwise parseDate cannot return null here, so the result is the
        // parsed epoch milliseconds.
        if (!TextUtils.isEmpty(time) && !TextUtils.isEmpty(format)) {

            Date date = parseDate(time, format);
            if (date != null) {
                result = date.getTime();
            }
        }
        return result;
    }

    /**
     * Date型の時刻ミリ秒の差異を、数値の時刻秒に変換する。
     * 注意: ミリ秒を秒の単位にするときに、小数点以下は切り捨てる
     * @param dateToAddTo 引かれる時刻
     * @param dateToSubtract 引く時刻
     * @return 秒。不正な場合は0 or 負の場合は0
     */
    public static long diffSeconds(final Date dateToAddTo, final Date dateToSubtract) {
        long result = 0;
        if (dateToAddTo != null && dateToSubtract != null) {
            long millis = dateToAddTo.getTime() - dateToSubtract.getTime();
            if (result <= millis) {
                // toSeconds truncates, so 2999 ms becomes 2 s. A negative gap was already turned
                // into 0 by the check above.
                result = TimeUnit.MILLISECONDS.toSeconds(millis);
            }
        }
        return result;
    }

    public static String formatNowUtc(String format) {
        String result = null;
        if (TextUtils.isEmpty(format)) {
            result = null;
        } else {
            // Setting UTC on the formatter makes the text the UTC wall-clock time, whatever the
            // device zone is.
            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
            TimeZone timeZone = TimeZone.getTimeZone("UTC");
            sdf.setTimeZone(timeZone);
            result = sdf.format(new Date());
        }
        return result;
    }

    /**
     * 指定時刻から現在までの経過ミリ秒を取得する。
     * @param lastUpdate 最終更新時刻(yyyy/MM/dd HH:mm:ss.SSS)
     * @return 経過ミリ秒。空の場合や負の場合は0
     * @throws ParseException 前回更新日時の文字列やフォーマットが不正な場合に出る
     */
    public static long millisSinceStamp(String lastUpdate) throws ParseException {
        long result;
        if (TextUtils.isEmpty(lastUpdate)) {
            result = 0;
        } else {
            // lastUpdate must include milliseconds. It is parsed in the default zone, and the
            // result is now minus that stamp, so a stamp in the future gives 0.
            String format = "yyyy/MM/dd HH:mm:ss.SSS";
            Date lastStamp = DateHelper.parseDate(lastUpdate, format);
            result = DateHelper.diffMillis(new Date(), lastStamp);
        }
        return result;
    }

    /**
     * 指定時刻から現在時刻を引いたミリ秒を取得する。負の場合は0。
     */
    public static long millisUntil(String dateString, String format)
            throws ParseException {
        if (TextUtils.isEmpty(dateString)) { return 0; }
        // An empty format makes parseDate return null, and diffMillis then gives 0. The result is
        // the stamp minus now, so a stamp in the past gives 0.
        Date parsed = parseDate(dateString, format);
        return diffMillis(parsed, new Date());
    }
    /**
     * 現在日時のutcと指定時刻との差異を取得
     * @param lastUpdate 最終更新時刻
     * @return utcとの差 ミリ秒 (UTC現在日時 - 指定時刻、負の場合は0)
     * @throws ParseException 前回更新日時の文字列やフォーマットが不正な場合に出る
     */
    public static long utcDifferenceMillis(String lastUpdate) throws ParseException {
        String dateFormat = "yyyy/MM/dd HH:mm:ss.SSS";
        long diffMillis = 0;

        // dateFormat is a non-empty constant, so only lastUpdate decides this branch.
        if (!TextUtils.isEmpty(lastUpdate) && !TextUtils.isEmpty(dateFormat)) {

            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.US);
            TimeZone tz = TimeZone.getTimeZone("UTC");
            sdf.setTimeZone(tz);
            // Now is formatted as UTC wall-clock text and then re-parsed in the default zone, so
            // utc is shifted by the local offset. In a +09:00 zone at 12:00 local, utcTime reads
            // 03:00, and a lastUpdate of 02:30 gives 1,800,000 ms.
            String utcTime = sdf.format(new Date());

            Date utc = parseDate(utcTime, dateFormat);
            Date current = parseDate(lastUpdate, dateFormat);

            diffMillis = diffMillis(utc, current);
        }
        return diffMillis;
    }

    /**
     * 現在時刻が指定の時間帯(HH:mm)内にあるかを判定する
     */
    public static boolean isWithinTimeRange(final String startStamp, final String endStamp) {

        boolean isExcluded = false;
        if (!TextUtils.isEmpty(startStamp) && !TextUtils.isEmpty(endStamp)) {
            // Null or empty bounds, or both bounds set to "00:00", mean no window, and the method
            // returns false.
            if (!"00:00".equals(startStamp) ||
                    !"00:00".equals(endStamp)) {
                try {
                    Calendar current = Calendar.getInstance();
                    String[] startAry = startStamp.split(":");
                    Calendar start = Calendar.getInstance();
                    start.setTimeInMillis(current.getTimeInMillis());
                    start.set(Calendar.HOUR_OF_DAY, Integer.valueOf(startAry[0]));
                    start.set(Calendar.MINUTE, Integer.valueOf(startAry[1]));
                    start.set(Calendar.SECOND, 0);


                    String[] endAry = endStamp.split(":");
                    Calendar end = Calendar.getInstance();
                    end.setTimeInMillis(current.getTimeInMillis());
                    end.set(Calendar.HOUR_OF_DAY, Integer.valueOf(endAry[0]));
                    // One minute is added to the end bound so that the end minute counts as
                    // inside: "17:30" becomes 17:31:00. Calendar rolls minute 60 over, so "23:59"
                    // becomes 00:00 of the next day.
                    end.set(Calendar.MINUTE, Integer.valueOf(endAry[1])+1);
                    end.set(Calendar.SECOND, 0);

                    // When start is later than end, the window crosses midnight. For 22:00 to
                    // 06:00, end is 06:01 today, and now is inside if it is no later than end or
                    // no earlier than start. So 23:15 gives true and 12:00 gives false.
                    if (start.after(end)) {
                        if (!current.after(end) || !current.before(start)) {
                            isExcluded = true;
                        }
                    } else {
                        // In a same-day window the comparisons are strict: now must be after start
                        // and before end.
                        if (current.after(start) && current.before(end)) {
                            isExcluded = true;
                        }
                    }
                    // A bound with a non-numeric part throws NumberFormatException, which is
                    // caught, so the method falls through and returns false.
                    return isExcluded;
                } catch (NumberFormatException e) {}
            }
        }
        return isExcluded;
    }

}
