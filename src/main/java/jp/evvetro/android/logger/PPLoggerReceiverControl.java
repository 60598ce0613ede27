/*
 * Schedules and cancels a one-shot broadcast of ACTION_NAME through AlarmManager, limited to this
 * app's own package. sendIntent and stopAllTask build the PendingIntent from the same action,
 * package and request code, so cancel matches an alarm set earlier and a new set replaces it.
 */
package jp.evvetro.android.logger;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.Locale;

public class PPLoggerReceiverControl {
    public final static String ACTION_NAME = "jp.evvetro.android.logger.action.PP_LOGGER_ACTION";
    private final static int PENDING_INTENT_CODE = -3250;

    public static void sendIntent(Context context, long time){
        Intent intent = new Intent(ACTION_NAME);
        intent.setPackage(context.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, PENDING_INTENT_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        // RTC takes wall-clock milliseconds and does not wake a sleeping device; the broadcast
        // arrives when the device next wakes.
        alarmManager.set(AlarmManager.RTC, time, pendingIntent);
    }

    public static void startAllTask(Context context) {
        // Uses the current time, so the alarm is due at once; the locale does not change the
        // millisecond value.
        long time = Calendar.getInstance(Locale.ENGLISH).getTimeInMillis();
        sendIntent(context, time);
    }

    public static void stopAllTask(Context context) {
        Intent intent = new Intent(ACTION_NAME);
        intent.setPackage(context.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, PENDING_INTENT_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        alarmManager.cancel(pendingIntent);
    }
}
