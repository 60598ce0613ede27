package jp.evvetro.android;

import com.google.android.gms.location.LocationServices;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.evvetro.android.tasks.ThreadDispatcher;

/**
 * Each test gets a fresh Application (files, prefs), but the SDK's static singletons survive
 * between tests in one JVM: reset() sets them back before a test.
 */
public final class SdkTestSupport {

    /** Static fields set back to null (or false), so they are made again on first use. */
    private static final String[][] CLEARED = {
            {"jp.evvetro.android.obfuscated.device.DeviceIdentity", "instance"},
            {"jp.evvetro.android.obfuscated.network.RequestManager", "instance"},
            {"jp.evvetro.android.obfuscated.log.RequestDispatcher", "instance"},
            {"jp.evvetro.android.obfuscated.remote.ApiRequestBase", "appContext"},
            {"jp.evvetro.android.obfuscated.remote.ApiRequestBase", "httpClient"},
            {"jp.evvetro.android.obfuscated.database2.GeoAreaDatabase", "bInstance"},
            {"jp.evvetro.android.obfuscated.database2.WifiDatabase", "bInstance"},
            {"jp.evvetro.android.obfuscated.database2.SessionDatabase", "bInstance"},
            {"jp.evvetro.android.obfuscated.database2.SendLogDatabase", "bInstance"},
            {"jp.evvetro.android.obfuscated.database2.NotificationDatabase", "bInstance"},
            {"jp.evvetro.android.tasks.AlarmScheduler", "instance"},
            {"jp.evvetro.android.obfuscated.geo.GeofenceManager", "instance"},
            {"jp.evvetro.android.obfuscated.geo.GeofenceManager", "stopPending"},
            {"jp.evvetro.android.tasks.GeoAreaMonitor", "lastLocation"},
            {"jp.evvetro.android.wifi.service.PPWifiScanService", "processor"},
    };

    /** Singletons that their class makes when loaded: made anew. */
    private static final String[][] RENEWED = {
            {"jp.evvetro.android.obfuscated.session.SessionManager", "instance"},
            {"jp.evvetro.android.obfuscated.wifiscan.ScanManager", "instance"},
    };

    public static void reset() throws Exception {
        for (String[] name : CLEARED) {
            Field field = field(name);
            field.set(null, field.getType() == boolean.class ? (Object) false : null);
        }
        for (String[] name : RENEWED) {
            Field field = field(name);
            Constructor<?> constructor = field.getType().getDeclaredConstructor();
            constructor.setAccessible(true);
            field.set(null, constructor.newInstance());
        }
        // The Play services stand-in keeps geofences and location requests for the process.
        clearMap(LocationServices.GeofencingApi, "registrations");
        clearMap(LocationServices.FusedLocationApi, "requests");
    }

    /** Waits for the log thread's queue, twice: storing a log queues its upload behind it. */
    public static void drainLogThread() throws InterruptedException {
        for (int i = 0; i < 2; i++) {
            CountDownLatch done = new CountDownLatch(1);
            ThreadDispatcher.getInstance().postLog(done::countDown);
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
}
