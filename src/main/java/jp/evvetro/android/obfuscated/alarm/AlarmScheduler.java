/*
 * Schedules and cancels exact wake-up alarms that send a broadcast to PPScheduleReceiver under one
 * of two actions, a detect alarm and an interval alarm. A lazily created singleton caches the
 * AlarmManager. Each PendingIntent is rebuilt from its action string whenever it is needed. Every
 * scheduling call cancels both actions before it sets its own, so one call replaces whichever of
 * the two alarms was pending.
 */
package jp.evvetro.android.obfuscated.alarm;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import jp.evvetro.android.tasks.PPScheduleReceiver;

@TargetApi(Build.VERSION_CODES.KITKAT)
public final class AlarmScheduler {

    private static AlarmScheduler instance;
    /**
     * Cached on first use by getAlarmManager; later calls reuse it whichever context they pass.
     */
    private AlarmManager alarmManager;

    private AlarmScheduler(){

    }

    /**
     * The request code is always 0 and the receiver class is fixed, so the action string alone
     * tells the two alarms apart when they are cancelled or set.
     */
    private static PendingIntent createPendingIntent(Context context, String action) {
        Intent intent = new Intent(context, PPScheduleReceiver.class);
        intent.setAction(action);
        return PendingIntent.getBroadcast(
                context,
                0,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * シングルトンインスタンスの取得
     *
     * @return AlarmScheduler
     */
    public static synchronized AlarmScheduler getInstance() {
        if (instance == null) {
            instance = new AlarmScheduler();
        }
        return instance;
    }

    /**
     * alarmManager の取得
     *
     * @param context コンテキスト
     * @return AlarmManager
     */
    private synchronized AlarmManager getAlarmManager(Context context) {
        // Fetched from the first context that reaches here; synchronized so concurrent first
        // callers end up sharing one instance.
        if (alarmManager == null) {
            this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        }
        return alarmManager;
    }

    /**
     * アラームをキャンセル
     *
     * @param context コンテキスト
     */
    public final void cancelAlarms(Context context) {
        // A null context makes the call do nothing.
        if (context != null) {
            AlarmManager manager = getAlarmManager(context);
            // Both actions are cancelled; cancelling an alarm that is not set has no effect.
            manager.cancel(createPendingIntent(context, "beacon_detect_alarm"));
            manager.cancel(createPendingIntent(context, "beacon_interval_alarm"));
        }
    }

    /**
     * アラームのスケジュール
     *
     * @param context        コンテキスト
     * @param triggerAtMills アラーム発火時刻
     */
    public final void scheduleDetectAlarm(Context context, long triggerAtMills) {
        if (context != null) {
            AlarmManager manager = getAlarmManager(context);
            // The interval alarm is cancelled as well before the detect alarm is set, so switching
            // to detect mode cannot leave an interval alarm behind from this class.
            manager.cancel(createPendingIntent(context, "beacon_detect_alarm"));
            manager.cancel(createPendingIntent(context, "beacon_interval_alarm"));
            // With RTC_WAKEUP, triggerAtMills is wall-clock milliseconds, and setExact wakes the
            // device at that moment.
            manager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMills, createPendingIntent(context, "beacon_detect_alarm"));
        }
    }

    /**
     * インターバルアラームのスケジュール
     *
     * @param context        コンテキスト
     * @param triggerAtMills アラーム発火時刻
     */
    public final void scheduleIntervalAlarm(Context context, long triggerAtMills) {
        if (context != null) {
            AlarmManager manager = getAlarmManager(context);
            // Same cancel-then-set order as scheduleDetectAlarm, but the new alarm carries the
            // interval action.
            manager.cancel(createPendingIntent(context, "beacon_detect_alarm"));
            manager.cancel(createPendingIntent(context, "beacon_interval_alarm"));
            manager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMills, createPendingIntent(context, "beacon_interval_alarm"));
        }
    }
}
