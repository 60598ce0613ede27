package jp.evvetro.android;

import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.location.LocationServices;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import jp.evvetro.android.obfuscated.device.DeviceIdentity;
import jp.evvetro.android.obfuscated.settings.PrefsHelper;
import jp.evvetro.android.tasks.PPScheduleReceiver;
import jp.evvetro.android.tasks.ThreadDispatcher;
import localserver.LocalServer;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Each test gets a fresh Application, but the SDK's singletons outlive it in the same JVM: reset
 * them so that every test starts from its own files and prefs.
 */
public final class SdkTestSupport {

    /**
     * Class and static field of each singleton that holds a Context or what was read through one:
     * set back to null (false), so it is made again on first use.
     */
    private static final String[][] SINGLETONS = {
            {"jp.evvetro.android.obfuscated.device.DeviceIdentity", "instance"},
            {"jp.evvetro.android.obfuscated.database2.BeaconDatabase", "bInstance"},
            {"jp.evvetro.android.obfuscated.database2.GeoAreaDatabase", "bInstance"},
            {"jp.evvetro.android.obfuscated.database2.NotificationDatabase", "bInstance"},
            {"jp.evvetro.android.obfuscated.database2.PpBeaconDatabase", "bInstance"},
            {"jp.evvetro.android.obfuscated.database2.SendLogDatabase", "bInstance"},
            {"jp.evvetro.android.obfuscated.database2.SessionDatabase", "bInstance"},
            {"jp.evvetro.android.obfuscated.database2.WifiDatabase", "bInstance"},
            {"jp.evvetro.android.obfuscated.network.RequestManager", "instance"},
            {"jp.evvetro.android.obfuscated.log.RequestDispatcher", "instance"},
            {"jp.evvetro.android.obfuscated.remote.ApiRequestBase", "appContext"},
            {"jp.evvetro.android.obfuscated.remote.ApiRequestBase", "httpClient"},
            {"jp.evvetro.android.tasks.AlarmScheduler", "instance"},
            {"jp.evvetro.android.obfuscated.geo.GeofenceManager", "instance"},
            {"jp.evvetro.android.obfuscated.geo.GeofenceManager", "stopPending"},
            {"jp.evvetro.android.tasks.GeoAreaMonitor", "lastLocation"},
            {"jp.evvetro.android.wifi.service.PPWifiScanService", "processor"},
            {"jp.evvetro.android.obfuscated.alarm.AlarmScheduler", "instance"},
            {"jp.evvetro.android.obfuscated.ble.ModernBleScanner", "instance"},
            {"jp.evvetro.android.tasks.IBeaconScanTasks", "cache"},
            {"jp.evvetro.android.tasks.TaskScheduler", "scheduler"},
            {"jp.evvetro.android.tasks.BatchScheduler", "instance"},
            {"jp.evvetro.android.obfuscated.gcm.GcmRegistration", "gcmClient"},
            {"jp.evvetro.android.obfuscated.control.TagManager", "dispatcher"},
            {"jp.evvetro.android.obfuscated.event.NotificationDispatcher", "listener"},
            {"jp.evvetro.android.obfuscated.event.ServiceStartDispatcher", "listener"},
            {"jp.evvetro.android.obfuscated.control.SdkStarter", "listener"},
    };

    /** Static maps that their class makes when loaded: emptied. */
    private static final String[][] MAPS = {
            {"jp.evvetro.android.obfuscated.throttle.RequestThrottle", "sLastRequestMap"},
            {"jp.evvetro.android.obfuscated.log.EventTracker", "lastSightings"},
    };

    /** Singletons that their class makes when loaded: made anew. */
    private static final String[][] RENEWED = {
            {"jp.evvetro.android.obfuscated.session.SessionManager", "instance"},
            {"jp.evvetro.android.obfuscated.wifiscan.ScanManager", "instance"},
    };

    /** Messages dispatched so far, by SDK thread. */
    private static final Map<Looper, AtomicInteger> DISPATCHED = new ConcurrentHashMap<>();

    private SdkTestSupport() {
    }

    /**
     * Runs before each test's server starts: any singleton left from an earlier test would still
     * hold that test's Application, files and prefs. Order matters only in that every field listed
     * must exist, or Class.forName or getDeclaredField throws and the test fails in setup.
     */
    public static void reset() throws Exception {
        for (String[] singleton : SINGLETONS) {
            Field field = field(singleton);
            // A primitive boolean field cannot take null (Field.set would throw
            // IllegalArgumentException), so such a field is set to false instead.
            field.set(null, field.getType() == boolean.class ? (Object) false : null);
        }
        for (String[] singleton : RENEWED) {
            Field field = field(singleton);
            // Each RENEWED type needs a no-argument constructor, private or not. Without one,
            // getDeclaredConstructor throws NoSuchMethodException.
            Constructor<?> constructor = field.getType().getDeclaredConstructor();
            constructor.setAccessible(true);
            field.set(null, constructor.newInstance());
        }
        for (String[] map : MAPS) {
            ((Map<?, ?>) field(map).get(null)).clear();
        }
        // The Play services stand-in keeps geofences and location requests for the process.
        clearMap(LocationServices.GeofencingApi, "registrations");
        clearMap(LocationServices.FusedLocationApi, "requests");
    }

    /**
     * After a reset, starts the local server on the data of stubs/data, points the SDK's requests
     * at it and gives the SDK the app key that startSdk would.
     */
    public static LocalServer startServer(Context context) throws Exception {
        reset();
        // The URL comes from baseUrl after the server has started, not from a port fixed here.
        LocalServer server = LocalServer.start(0, new File("stubs/data"));
        // Set before startSdk, so that the SDK's first token request already goes to this server.
        System.setProperty("pp.server.url", server.baseUrl());
        // Set after reset, which nulls DeviceIdentity's instance. Setting it before reset would
        // land on an instance that is then dropped.
        DeviceIdentity.getInstance(context).appAuthKey = "app-key-1";
        return server;
    }

    /** Starts the SDK for the local server's app "app-demo", as an app does, and settles. */
    public static void startSdk(Context context) throws InterruptedException {
        // Callbacks are ignored here. Tests that check the start's outcome call
        // serviceStartWithAppId with their own listener.
        PPSDKManager.serviceStartWithAppId(context, "app-demo", new PPSDKManagerListener() {
            @Override
            public void onSuccessServiceStart() {
            }

            @Override
            public void onFailureServiceStart(int errorCode) {
            }
        });
        settle();
    }

    /** Lets the log thread's uploads end first, so that none reaches the next test's server. */
    public static void stopServer(LocalServer server) {
        try {
            drainLogThread();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // Only after the drain: uploads still queued on the log thread need both the property and
        // the running server.
        System.clearProperty("pp.server.url");
        server.stop();
    }

    /** Waits for the log thread's queue, twice: storing a log queues its upload behind it. */
    public static void drainLogThread() throws InterruptedException {
        for (int i = 0; i < 2; i++) {
            CountDownLatch done = new CountDownLatch(1);
            ThreadDispatcher.getInstance().postLog(done::countDown);
            // Each round waits at most 20 s, so a stuck log thread fails the test instead of
            // hanging it.
            assertTrue(done.await(20, TimeUnit.SECONDS));
        }
    }

    private static Field field(String[] name) throws Exception {
        Field field = Class.forName(name[0]).getDeclaredField(name[1]);
        field.setAccessible(true);
        return field;
    }

    private static void clearMap(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        ((Map<?, ?>) field.get(owner)).clear();
    }

    /**
     * Lets the SDK's queued work finish: posts a marker to each SDK thread, round after round, until
     * two rounds in a row in which no thread ran anything but the markers and the main thread had
     * nothing to run. (One such round is not enough: a message that was running when the round
     * before was counted may have posted work behind this round's markers.)
     */
    public static void settle() throws InterruptedException {
        ThreadDispatcher dispatcher = ThreadDispatcher.getInstance();
        Map<Looper, Integer> last = null;
        int quietRounds = 0;
        // At most 100 rounds, each waiting up to 30 s for the markers.
        for (int round = 0; round < 100; round++) {
            // Six, one for each post below. A new SDK thread needs both a post here and a higher
            // count.
            CountDownLatch done = new CountDownLatch(6);
            Runnable mark = () -> {
                // The printer is installed on each looper's own thread, by the first marker that
                // runs there. That round has no earlier counts to compare with (last is null), so
                // the marker it missed does not matter.
                DISPATCHED.computeIfAbsent(Looper.myLooper(), SdkTestSupport::countDispatches);
                done.countDown();
            };
            dispatcher.postMain(mark);
            dispatcher.postNotification(mark);
            dispatcher.postLog(mark);
            dispatcher.postWifi(mark);
            dispatcher.postGeoArea(mark);
            dispatcher.postBeacon(mark);
            assertTrue("SDK threads still busy", done.await(30, TimeUnit.SECONDS));
            // Read before idling, because idling runs the main queue and would always leave it
            // idle.
            boolean mainIdle = Shadows.shadowOf(Looper.getMainLooper()).isIdle();
            idleMainLooper();
            Map<Looper, Integer> now = new HashMap<>();
            DISPATCHED.forEach((looper, count) -> now.put(looper, count.get()));
            final Map<Looper, Integer> before = last;
            // Quiet means each looper ran exactly one message since the last round: its own
            // marker. For example, {log 5, wifi 3} then {log 6, wifi 4} is quiet, but {log 7, wifi
            // 4} is not. A looper seen for the first time changes the key set, so that round is
            // not quiet either.
            boolean quiet = mainIdle && before != null && now.keySet().equals(before.keySet())
                    && now.entrySet().stream().allMatch(e -> e.getValue() == before.get(e.getKey()) + 1);
            quietRounds = quiet ? quietRounds + 1 : 0;
            if (quietRounds == 2) {
                return;
            }
            last = now;
        }
        throw new AssertionError("SDK threads never came to rest");
    }

    /** Counts the messages that a looper dispatches. */
    private static AtomicInteger countDispatches(Looper looper) {
        AtomicInteger count = new AtomicInteger();
        looper.setMessageLogging(line -> {
            // A looper prints one ">>>>> Dispatching" line before each message and another line
            // after it. Counting only the first counts each message once.
            if (line.startsWith(">>>>> Dispatching")) {
                count.incrementAndGet();
            }
        });
        return count;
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
                // Any other IllegalStateException is a real failure and is rethrown.
                if (!"Broadcast already finished".equals(e.getMessage())) {
                    throw e;
                }
            }
        }
    }

    /** Settles until the condition holds (work on other threads, such as the batch runner's). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The 30 s deadline is checked only between rounds. One settle can wait far longer, so the
        // whole call may overrun it.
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
            // The first listed alarm with the action is returned. A second pending alarm with the
            // same action is never returned here.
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
        // 25 hours, not 24, so that every batch is more than a full day overdue: 25 * 3600 * 1000
        // = 90,000,000 ms back.
        long dayBack = System.currentTimeMillis() - 25 * 3600 * 1000L;
        for (String key : new String[] {"batch.date", "batch.three.hour", "batch.feedback"}) {
            PrefsHelper.putLong(context, "pp_batch_data", key, dayBack);
        }
        context.sendBroadcast(new Intent(context, PPScheduleReceiver.class).setAction(Intent.ACTION_TIME_CHANGED));
        // Settled before the alarm fires, so that the batches the clock change queues are already
        // there when the alarm runs them.
        settle();
        fireAlarm(context, "jp.pp.android.schedulemanager.update.time");
        // Until each batch has run to its end, so that none works on into the next test.
        await(() -> sent(context, "jp.evvetro.android.DATE_BATCH_TASK_COMPLETE_ACTION")
                && sent(context, "jp.evvetro.android.THREE_HOUR_BATCH_TASK_COMPLETED_ACTION")
                && PrefsHelper.getLong(context, "pp_batch_data", "batch.feedback") > dayBack);
    }

    private static boolean sent(Context context, String action) {
        // Looks at every broadcast this Application has sent, including earlier in the same test.
        // A batch that completed before this call therefore already counts as sent.
        return Shadows.shadowOf((Application) context).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
    }
}
