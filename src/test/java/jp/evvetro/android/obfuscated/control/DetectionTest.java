/*
 * Runs each kind of detection end to end through the public PPSDKManager calls on a Robolectric
 * host. setUp starts the local server, grants location and Bluetooth permissions and then starts
 * the SDK, so each test begins with a running SDK. Each test first fakes what the device sees: a
 * BLE scan result, an enabled location provider or a Wi-Fi scan list. It then starts detection,
 * moves time on by firing alarms by name or by delivering locations, stops, and checks the
 * recorded events and any alarms left. The host only records service starts, so runScanService and
 * settleGeo build and run those services by hand.
 */
package jp.evvetro.android.obfuscated.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.evvetro.android.PPGeoAreaResult;
import jp.evvetro.android.PPSDKManager;
import jp.evvetro.android.PPWifiListener;
import jp.evvetro.android.PPWifiTagVisit;
import jp.evvetro.android.PPWifiVisit;
import jp.evvetro.android.SdkTestSupport;
import jp.evvetro.android.geoarea.service.PPGeoAreaService;
import jp.evvetro.android.wifi.service.PPWifiScanService;
import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;

/**
 * Beacon, geofence and Wi-Fi detection started, queried and stopped through PPSDKManager,
 * with their alarms handled by PPScheduleReceiver; the host's Bluetooth, location and Wi-Fi
 * shadows give what the device would see.
 */
@RunWith(RobolectricTestRunner.class)
public class DetectionTest {

    /**
     * The shadows below change this same application object, so the permissions, features and
     * system services set on it are the ones the SDK calls see.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Listener callbacks are recorded here as "kind id" strings. Assertions compare the whole
     * list, so the order and any repeated entries matter. JUnit makes a new instance for each
     * test, so the list starts empty in every test.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Started in setUp and stopped in tearDown for every test; count reads the requests it has
     * recorded.
     */
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        // Steps run in this order: server, then permissions, then SDK, so the SDK starts with
        // location and Bluetooth already granted.
        server = SdkTestSupport.startServer(context);
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        SdkTestSupport.startSdk(context);
    }

    @After
    public void tearDown() {
        SdkTestSupport.stopServer(server);
    }

    @Test
    public void beaconDetection() throws Exception {
        // The LE feature flag and an enabled adapter are set before detection starts, so the start
        // call already sees BLE as available.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // parseFromBytes is hidden from the public SDK, so it is reached by reflection; null is
        // the receiver of the static call. The 100 and 1 passed to iBeacon reappear in the
        // expected id below, joined to the UUID by underscores.
        ScanRecord record = (ScanRecord) ScanRecord.class.getMethod("parseFromBytes", byte[].class)
                .invoke(null, BeaconControllerTest.iBeacon("6A1F3C2E-8D4B-4E7A-9C15-3B2D7E9F0A41", 100, 1));
        // One scan result from a single device address, with an RSSI of -60 and a timestamp of 0.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(adapter.getRemoteDevice("00:11:22:33:00:01"), record, -60, 0L));
        IntentFilter filter = new IntentFilter("jp.evvetro.android.BEACON");
        // Inside this subclass, the unqualified events refers to the list inherited from
        // BeaconControllerTest.Listener, which super.onReceive fills. Copying it into the test's
        // list and then clearing it makes each broadcast add only its own new entries, in order.
        context.registerReceiver(new BeaconControllerTest.Listener() {
            @Override
            public void onReceive(Context context, Intent intent) {
                super.onReceive(context, intent);
                DetectionTest.this.events.addAll(events);
                events.clear();
            }
        }, filter);

        PPSDKManager.startBeaconDetection(context);
        SdkTestSupport.settle();
        assertTrue(PPSDKManager.isBeaconStarted(context));
        // The interval alarm fires before the detect alarm. Together with the stop below, these
        // steps must produce exactly arrive, sighting and depart, in that order.
        SdkTestSupport.fireAlarm(context, "beacon_interval_alarm");
        SdkTestSupport.fireAlarm(context, "beacon_detect_alarm");
        PPSDKManager.stopBeaconDetection(context);
        SdkTestSupport.settle();

        assertFalse(PPSDKManager.isBeaconStarted(context));
        String beacon = "6A1F3C2E-8D4B-4E7A-9C15-3B2D7E9F0A41_100_1";
        assertEquals(List.of("arrive " + beacon, "sighting " + beacon, "depart " + beacon), events);
        // Stopping must leave neither beacon alarm scheduled.
        assertTrue(SdkTestSupport.alarm(context, "beacon_detect_alarm") == null
                && SdkTestSupport.alarm(context, "beacon_interval_alarm") == null);
    }

    @Test
    public void geofenceMonitoring() throws Exception {
        // Only the network provider is turned on; fine location was already granted in setUp.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Fetches are counted before start, so the check below measures only the fetches made from
        // start through stop, not any made while the SDK started in setUp.
        long configFetches = count("/app-demo/app_config.json.gz");

        PPSDKManager.startGeofenceMonitoring(context);
        settleGeo();
        assertTrue(PPSDKManager.isGeoAreaStarted(context));
        // The two locations are 301 s apart, past the 300 s interval. The second is 0.0188 degrees
        // of latitude north of the first, about 2.09 km away, which is well outside the 200 m
        // circle around area 1001.
        fix(1000, 35.6812, 139.7672);
        fix(1301, 35.7000, 139.7671);
        SdkTestSupport.fireAlarm(context, "app_config_request_alarm");
        PPSDKManager.stopGeofenceMonitoring(context);
        settleGeo();

        assertFalse(PPSDKManager.isGeoAreaStarted(context));
        // areaResults returns entries in broadcast order, so AT must be broadcast before LEFT.
        assertEquals(List.of("ppsdk_action_geo_area_at 1001", "ppsdk_action_geo_area_left 1001"), areaResults());
        // Exactly one fetch of the config must happen across start, both locations, the config
        // alarm and stop.
        assertEquals(configFetches + 1, count("/app-demo/app_config.json.gz"));
    }

    @Test
    public void wifiDetection() throws Exception {
        // Only the WIFI action is registered, and the tag callbacks are left empty, so only the
        // listed access point's own events are recorded.
        context.registerReceiver(new PPWifiListener() {
            @Override
            public void onWifiArrive(Context context, PPWifiVisit visit) {
                events.add("arrive " + visit.getPPWifi().getWifiId());
            }

            @Override
            public void onWifiSighting(Context context, PPWifiVisit visit) {
                events.add("sighting " + visit.getPPWifi().getWifiId());
            }

            @Override
            public void onWifiDepart(Context context, PPWifiVisit visit) {
                events.add("depart " + visit.getPPWifi().getWifiId());
            }

            @Override
            public void onWifiTagArrive(Context context, PPWifiTagVisit visit) {
            }

            @Override
            public void onWifiTagSighting(Context context, PPWifiTagVisit visit) {
            }

            @Override
            public void onWifiTagDepart(Context context, PPWifiTagVisit visit) {
            }
        }, new IntentFilter("jp.evvetro.android.WIFI"));
        // One access point with SSID CafeGuest, no capabilities, a level of -45 and a frequency of
        // 2412. The local server lists this BSSID as w-001.
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setScanResults(
                List.of(ShadowScanResult.newInstance("CafeGuest", "02:1a:2b:3c:4d:01", "", -45, 2412)));

        PPSDKManager.startWifiDetection(context);
        SdkTestSupport.settle();
        assertTrue(PPSDKManager.isWifiStarted(context));
        // The first run scans. The alarm then records a new start of the scan service, and the
        // second run performs the next scan.
        runScanService();
        SdkTestSupport.fireAlarm(context, "jp.evvetro.android.wifi.receiver.ALARM_ACTION");
        runScanService();
        PPSDKManager.stopWifiDetection(context);
        SdkTestSupport.settle();

        assertFalse(PPSDKManager.isWifiStarted(context));
        // Only the first two events are checked, so anything recorded later, including during the
        // stop, does not affect the test.
        assertEquals("arrive w-001", events.get(0));
        assertEquals("sighting w-001", events.get(1));
    }

    /** A service stop ends every detection that runs. */
    @Test
    public void serviceStopStopsEveryDetection() throws Exception {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(context.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // All three detections start before a single settleGeo. That call consumes every recorded
        // service start but runs only the geofence service, so the Wi-Fi scan service is never run
        // here.
        PPSDKManager.startBeaconDetection(context);
        PPSDKManager.startGeofenceMonitoring(context);
        PPSDKManager.startWifiDetection(context);
        settleGeo();
        assertTrue(PPSDKManager.isBeaconStarted(context) && PPSDKManager.isGeoAreaStarted(context)
                && PPSDKManager.isWifiStarted(context));

        PPSDKManager.serviceStop(context);
        settleGeo();
        // Comparing the four flags as one list makes a failure show which of them was still true.
        assertEquals(List.of(false, false, false, false), List.of(PPSDKManager.isServiceStarted(context),
                PPSDKManager.isBeaconStarted(context), PPSDKManager.isGeoAreaStarted(context), PPSDKManager.isWifiStarted(context)));
        // Of the alarms, only the beacon interval alarm is checked after the service stop.
        assertTrue(SdkTestSupport.alarm(context, "beacon_interval_alarm") == null);
    }

    /** Runs the scan service for each start that the host recorded. */
    private void runScanService() throws Exception {
        Intent started;
        // Each recorded start is taken off the host's queue even when it belongs to another
        // service, so starts of other services are dropped. Each matching start runs on a fresh
        // service instance built with that intent.
        while ((started = shadowOf(context).getNextStartedService()) != null) {
            if (PPWifiScanService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildService(PPWifiScanService.class, started).create().startCommand(0, 1);
            }
        }
        SdkTestSupport.settle();
    }

    /** Settles, running the geofence service for each start that the host recorded. */
    private void settleGeo() throws Exception {
        // Three rounds let starts recorded during one round's work be run in the next round.
        // Anything still recorded after the third round is left unrun.
        for (int round = 0; round < 3; round++) {
            SdkTestSupport.settle();
            Intent started;
            while ((started = shadowOf(context).getNextStartedService()) != null) {
                if (PPGeoAreaService.class.getName().equals(started.getComponent().getClassName())) {
                    Robolectric.buildService(PPGeoAreaService.class, started).create().startCommand(0, 1);
                }
            }
        }
    }

    /** A network fix at this time (the location request's interval is 300 s). */
    private void fix(long seconds, double latitude, double longitude) throws Exception {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(20f);
        // Wall time and elapsed time come from the same seconds value, so they agree. For example,
        // 1301 gives 1,301,000 ms and 1,301,000,000,000 ns.
        location.setTime(seconds * 1000L);
        location.setElapsedRealtimeNanos(TimeUnit.SECONDS.toNanos(seconds));
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        settleGeo();
    }

    private List<String> areaResults() {
        List<String> results = new ArrayList<>();
        for (Intent intent : shadowOf(context).getBroadcastIntents()) {
            // Both extras are checked on every intent, so an intent that carries both would add
            // two entries, AT first.
            for (String extra : new String[] {"ppsdk_action_geo_area_at", "ppsdk_action_geo_area_left"}) {
                if ("jp.evvetro.android.GEOAREA".equals(intent.getAction()) && intent.hasExtra(extra)) {
                    results.add(extra + " " + ((PPGeoAreaResult) intent.getParcelableExtra(extra)).getPpGeoArea().getGeoAreaID());
                }
            }
        }
        return results;
    }

    private long count(String path) {
        // Counts every recorded request whose path equals the given one exactly, across the whole
        // test.
        return server.requests().stream().filter(r -> r.path.equals(path)).count();
    }
}
