package jp.evvetro.android;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.gms.location.LocationServices;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.evvetro.android.obfuscated.device.DeviceIdentity;
import jp.evvetro.android.tasks.ThreadDispatcher;
import localserver.LocalServer;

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

    private SdkTestSupport() {
    }

    public static void reset() throws Exception {
        for (String[] singleton : SINGLETONS) {
            Field field = field(singleton);
            field.set(null, field.getType() == boolean.class ? (Object) false : null);
        }
        for (String[] singleton : RENEWED) {
            Field field = field(singleton);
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
        LocalServer server = LocalServer.start(0, new File("stubs/data"));
        System.setProperty("pp.server.url", server.baseUrl());
        DeviceIdentity.getInstance(context).appAuthKey = "app-key-1";
        return server;
    }

    public static void stopServer(LocalServer server) {
        System.clearProperty("pp.server.url");
        server.stop();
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
