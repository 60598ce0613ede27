package jp.evvetro.android.tasks;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import jp.evvetro.android.obfuscated.remote.AppConfigFetcher;
import jp.evvetro.android.obfuscated.settings.AppConfig;
import jp.evvetro.android.obfuscated.settings.PrefsHelper;

/**
 * Keeps the app config fresh: fetches it, starts a new geo-area detection count, and arms the
 * "app_config_request_alarm" to PPScheduleReceiver for the next refresh, a day later.
 */
public final class AlarmScheduler {
    private static final String PREF_NAME = "pp_app_config";
    /**
     * One day: 24 × 60 × 60 × 1000 = 86400000 ms.
     */
    private static final long REFRESH_INTERVAL_MILLIS = 86400000L;
    private static AlarmScheduler instance;
    private final Context context;

    private AlarmScheduler(Context context) {
        // Holds only the application context, since the singleton outlives any caller.
        this.context = context.getApplicationContext();
    }

    public static synchronized AlarmScheduler getInstance(Context context) {
        if (instance == null) {
            instance = new AlarmScheduler(context);
        }
        return instance;
    }

    /**
     * True when the detection limit is on and the detections counted since the last refresh have
     * reached it.
     */
    public boolean isGeoAreaDetectLimitReached() {
        // With the stored limit at its default of 0, an enabled limit counts as reached at once,
        // since any count is at least 0.
        return AppConfig.isGeoAreaDetectLimitEnabled(context)
                && AppConfig.getGeoAreaDetectCount(context) >= PrefsHelper.getInt(context, PREF_NAME, "pp_geoarea_detect_limit", 0);
    }

    public void incrementGeoAreaCount() {
        PrefsHelper.putInt(context, PREF_NAME, "pp_geoarea_detect_count", AppConfig.getGeoAreaDetectCount(context) + 1);
    }

    public void refreshAlarm() {
        new AppConfigFetcher(context).fetchAppConfig();
        // The count restarts at each refresh, so the limit applies per refresh period, not per
        // calendar day.
        PrefsHelper.putInt(context, PREF_NAME, "pp_geoarea_detect_count", 0);
        long next = System.currentTimeMillis() + REFRESH_INTERVAL_MILLIS;
        // Stored before arming so that trySchedule can re-arm it, since alarms do not survive a
        // reboot.
        PrefsHelper.putLong(context, PREF_NAME, "pp_config_alarm_date_time", next);
        setAlarm(next);
    }

    /** After boot or an update: re-arms the stored refresh time, or refreshes now if it passed. */
    public void trySchedule() {
        long next = AppConfig.getAlarmDateTime(context);
        // Any stored time not in the future, including one never set, refreshes at once.
        if (next > System.currentTimeMillis()) {
            setAlarm(next);
        } else {
            refreshAlarm();
        }
    }

    private void setAlarm(long triggerAtMillis) {
        Intent intent = new Intent(context, PPScheduleReceiver.class);
        intent.setAction("app_config_request_alarm");
        // Request code 0 with FLAG_UPDATE_CURRENT always yields the same PendingIntent, so a new
        // alarm replaces the pending one.
        PendingIntent operation = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // set may be delivered late on newer platform versions, so the refresh time is
        // approximate.
        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, operation);
    }
}
