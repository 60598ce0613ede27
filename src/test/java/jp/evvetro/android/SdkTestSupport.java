package jp.evvetro.android;

import android.content.Context;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import jp.evvetro.android.obfuscated.device.DeviceIdentity;
import localserver.LocalServer;

/**
 * Each test gets a fresh Application, but the SDK's singletons outlive it in the same JVM: reset
 * them so that every test starts from its own files and prefs (a map is cleared, anything else set
 * to null).
 */
public final class SdkTestSupport {

    /** Class and static field of each singleton that holds a Context or what was read through one. */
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
            {"jp.evvetro.android.obfuscated.remote.ApiRequestBase", "httpClient"},
            {"jp.evvetro.android.obfuscated.alarm.AlarmScheduler", "instance"},
            {"jp.evvetro.android.obfuscated.ble.ModernBleScanner", "instance"},
            {"jp.evvetro.android.obfuscated.throttle.RequestThrottle", "sLastRequestMap"},
            {"jp.evvetro.android.obfuscated.log.EventTracker", "lastSightings"},
            {"jp.evvetro.android.tasks.IBeaconScanTasks", "cache"},
    };

    private SdkTestSupport() {
    }

    public static void reset() throws Exception {
        for (String[] singleton : SINGLETONS) {
            Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            if (field.get(null) instanceof Map) {
                ((Map<?, ?>) field.get(null)).clear();
            } else {
                field.set(null, null);
            }
        }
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
}
