package jp.evvetro.android;

import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import jp.evvetro.android.obfuscated.settings.PrefsHelper;
import jp.evvetro.android.tasks.PPScheduleReceiver;
import jp.evvetro.android.tasks.ThreadDispatcher;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Shared by the SDK tests: each test gets a fresh Application, but the SDK's static singletons
 * survive between tests in one JVM, holding the previous Application, its files and its state.
 */
public final class SdkTestSupport {
    /**
     * Class name and a static field that holds per-Application state; a third entry "new" makes
     * the field a fresh instance (for singletons that are never made lazily), else it is nulled.
     */
    private static final String[][] STATICS = {
        {"jp.evvetro.android.obfuscated.device.DeviceIdentity", "instance"},
        {"jp.evvetro.android.obfuscated.log.RequestDispatcher", "instance"},
        {"jp.evvetro.android.tasks.TaskScheduler", "scheduler"},
        {"jp.evvetro.android.tasks.BatchScheduler", "instance"},
        {"jp.evvetro.android.tasks.AlarmScheduler", "instance"},
        {"jp.evvetro.android.obfuscated.gcm.GcmRegistration", "gcmClient"},
        {"jp.evvetro.android.obfuscated.control.TagManager", "dispatcher"},
        {"jp.evvetro.android.obfuscated.event.NotificationDispatcher", "listener"},
        {"jp.evvetro.android.obfuscated.event.ServiceStartDispatcher", "listener"},
        {"jp.evvetro.android.obfuscated.control.SdkStarter", "listener"},
        {"jp.evvetro.android.obfuscated.database2.NotificationDatabase", "bInstance"},
        {"jp.evvetro.android.obfuscated.database2.SendLogDatabase", "bInstance"},
        {"jp.evvetro.android.obfuscated.database2.PpBeaconDatabase", "bInstance"},
        {"jp.evvetro.android.obfuscated.database2.GeoAreaDatabase", "bInstance"},
        {"jp.evvetro.android.obfuscated.database2.BeaconDatabase", "bInstance"},
        {"jp.evvetro.android.obfuscated.database2.SessionDatabase", "bInstance"},
        {"jp.evvetro.android.obfuscated.database2.WifiDatabase", "bInstance"},
        {"jp.evvetro.android.obfuscated.session.SessionManager", "instance", "new"},
        {"jp.evvetro.android.obfuscated.wifiscan.ScanManager", "instance", "new"},
        {"jp.evvetro.android.wifi.service.PPWifiScanService", "processor"},
    };

    private SdkTestSupport() {
    }

    /** Call in @Before: drops the singletons, so that they are made again for this test. */
    public static void reset() throws Exception {
        for (String[] entry : STATICS) {
            Field field = Class.forName(entry[0]).getDeclaredField(entry[1]);
            field.setAccessible(true);
            Object value = null;
            if (entry.length > 2) {
                Constructor<?> constructor = field.getType().getDeclaredConstructor();
                constructor.setAccessible(true);
                value = constructor.newInstance();
            }
            field.set(null, value);
        }
    }

    /**
     * Lets the SDK's queued work finish: waits, a few rounds, until each SDK thread has run what
     * was queued on it, and runs what was posted to the main thread.
     */
    public static void settle() throws InterruptedException {
        ThreadDispatcher dispatcher = ThreadDispatcher.getInstance();
        for (int round = 0; round < 4; round++) {
            CountDownLatch done = new CountDownLatch(6);
            dispatcher.postMain(done::countDown);
            dispatcher.postNotification(done::countDown);
            dispatcher.postLog(done::countDown);
            dispatcher.postWifi(done::countDown);
            dispatcher.postGeoArea(done::countDown);
            dispatcher.postBeacon(done::countDown);
            assertTrue("SDK threads still busy", done.await(30, TimeUnit.SECONDS));
            idleMainLooper();
        }
    }

    /**
     * Robolectric gives an ordered broadcast its pending result when it is sent, not when it is
     * delivered: two sent back to back from an SDK thread to one receiver (push unregister, then
     * register) share the second, and the second delivery, which has run by then, finds it
     * finished. That failure is the harness's, so the looper is idled on past it.
     */
    private static void idleMainLooper() {
        while (true) {
            try {
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                return;
            } catch (IllegalStateException e) {
                if (!"Broadcast already finished".equals(e.getMessage())) {
                    throw e;
                }
            }
        }
    }

    /** Settles until the condition holds (work on other threads, such as the batch runner's). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
            settle();
        }
    }

    /** The pending alarm whose broadcast has this action, or null. */
    public static ShadowAlarmManager.ScheduledAlarm alarm(Context context, String action) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : Shadows.shadowOf(alarmManager).getScheduledAlarms()) {
            if (action.equals(Shadows.shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /** Fires the pending alarm with this action, as its time had come, and settles. */
    public static void fireAlarm(Context context, String action) throws InterruptedException {
        ShadowAlarmManager.ScheduledAlarm alarm = alarm(context, action);
        assertTrue("no alarm " + action, alarm != null);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Shadows.shadowOf(alarmManager).fireAlarm(alarm);
        settle();
    }

    /**
     * Runs the three batches as the clock had moved a day ahead: their last runs are put a day
     * back, the clock change is broadcast (which queues the overdue batches) and the batch alarm
     * fires.
     */
    public static void runBatchesADayLater(Context context) throws InterruptedException {
        for (String key : new String[] {"batch.date", "batch.three.hour", "batch.feedback"}) {
            PrefsHelper.putLong(context, "pp_batch_data", key, System.currentTimeMillis() - 25 * 3600 * 1000L);
        }
        context.sendBroadcast(new Intent(context, PPScheduleReceiver.class).setAction(Intent.ACTION_TIME_CHANGED));
        settle();
        fireAlarm(context, "jp.pp.android.schedulemanager.update.time");
    }
}
