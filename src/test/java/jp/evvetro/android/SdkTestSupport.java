package jp.evvetro.android;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Each test gets a fresh Application, but the SDK's static state lives on in the JVM: reset()
 * empties it (a map is cleared, anything else set to null) so that each test starts as a fresh
 * process would.
 */
public final class SdkTestSupport {

    /** Class name (under jp.evvetro.android.) and static field. */
    private static final String[][] STATICS = {
            {"obfuscated.device.DeviceIdentity", "instance"},
            {"obfuscated.network.RequestManager", "instance"},
            {"obfuscated.remote.ApiRequestBase", "httpClient"},
            {"obfuscated.database2.BeaconDatabase", "bInstance"},
            {"obfuscated.database2.PpBeaconDatabase", "bInstance"},
            {"obfuscated.database2.SendLogDatabase", "bInstance"},
            {"obfuscated.alarm.AlarmScheduler", "instance"},
            {"obfuscated.ble.ModernBleScanner", "instance"},
            {"obfuscated.throttle.RequestThrottle", "sLastRequestMap"},
            {"obfuscated.log.EventTracker", "lastSightings"},
            {"tasks.IBeaconScanTasks", "cache"},
    };

    public static void reset() throws ReflectiveOperationException {
        for (String[] entry : STATICS) {
            Field field = Class.forName("jp.evvetro.android." + entry[0]).getDeclaredField(entry[1]);
            field.setAccessible(true);
            Object value = field.get(null);
            if (value instanceof Map) {
                ((Map<?, ?>) value).clear();
            } else {
                field.set(null, null);
            }
        }
    }
}
