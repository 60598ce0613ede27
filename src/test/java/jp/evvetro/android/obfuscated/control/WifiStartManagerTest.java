/*
 * Tests WifiStartManager directly, with a listener for WIFI and WIFI_TAG broadcasts that records
 * each callback as text. start() calls start, checks the flag, takes the recorded
 * PPWifiScanService start and creates that service once. scan runs the service's first start
 * command. nextScan fires the next scheduled alarm, lets the receiver record new starts, and runs
 * each of them on the same service. settle alternates between idling the main looper and a barrier
 * on the Wi-Fi thread, so callbacks are recorded before each assertion.
 */
package jp.evvetro.android.obfuscated.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.evvetro.android.PPWifiListener;
import jp.evvetro.android.PPWifiTagVisit;
import jp.evvetro.android.PPWifiVisit;
import jp.evvetro.android.SdkTestSupport;
import jp.evvetro.android.obfuscated.settings.PermissionFlags;
import jp.evvetro.android.obfuscated.wifiscan.ScanManager;
import jp.evvetro.android.tasks.ThreadDispatcher;
import jp.evvetro.android.wifi.service.PPWifiScanService;
import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowScanResult;

/**
 * Wi-Fi detection as WifiStartManager runs it, on the local server's Wi-Fi list (w-001 is
 * 02:1a:2b:3c:4d:01, tagged wt-cafe), with scans from the host's WifiManager.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiStartManagerTest {

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Entries look like "arrive w-001 -45" or "tag arrive wt-cafe w-001"; the -45 is the level
     * that scanFinds gives every access point.
     */
    private final List<String> events = new ArrayList<>();
    private LocalServer server;
    /**
     * Created once in start() and reused by scan and nextScan, so a single service instance
     * handles every start command in a test.
     */
    private ServiceController<PPWifiScanService> service;

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.startServer(context);
        IntentFilter filter = new IntentFilter("jp.evvetro.android.WIFI");
        filter.addAction("jp.evvetro.android.WIFI_TAG");
        // One receiver on the application handles both actions for the whole test.
        context.registerReceiver(new Listener(), filter);
    }

    @After
    public void tearDown() {
        // stop runs even when the test has already stopped, and before the server is stopped.
        WifiStartManager.getInstance().stop(context);
        SdkTestSupport.stopServer(server);
    }

    /**
     * A listed access point arrives, is seen again, and departs three depart timeouts (here 1 s)
     * after it was last seen, for itself and its tag; the unlisted one beside it never arrives.
     */
    @Test
    public void listedAccessPointArrivesIsSeenAndDeparts() throws Exception {
        // The timeout is set to 1 s before start, so that the depart can come after a wait of
        // about 3 s.
        ScanManager.getInstance().setDepartTimeout(context, 1);
        start();

        // The listed BSSID is given in upper case here and still arrives as w-001, so the match
        // ignores case. The second BSSID is not listed and produces no events.
        scan("02:1A:2B:3C:4D:01", "0a:00:00:00:00:09");
        assertEquals(Arrays.asList("arrive w-001 -45", "tag arrive wt-cafe w-001"), events);
        // With the session open, the next scan comes after the depart timeout.
        assertTrue(shadowOf(alarms()).peekNextScheduledAlarm().getTriggerAtMs() <= SystemClock.elapsedRealtime() + 1000);

        events.clear();
        nextScan("02:1a:2b:3c:4d:01", "0a:00:00:00:00:09");
        assertEquals(Arrays.asList("sighting w-001 -45", "tag sighting wt-cafe w-001"), events);

        events.clear();
        // Only the unlisted access point is found. Far less than three timeouts have passed, so
        // w-001 does not depart yet.
        nextScan("0a:00:00:00:00:09");
        assertTrue(events.isEmpty());
        // Three depart timeouts of wall-clock time, which the host does not fake.
        Thread.sleep(3100);
        nextScan("0a:00:00:00:00:09");
        assertEquals(Arrays.asList("depart w-001 -45", "tag depart wt-cafe w-001"), events);
    }

    /** Start syncs the list and scans, setting the flag; stop ends scans and clears it. */
    @Test
    public void startThenStop() throws Exception {
        start();
        // A scan with no access points at all still schedules the next alarm.
        scan();
        assertNotNull(shadowOf(alarms()).peekNextScheduledAlarm());
        SdkTestSupport.drainLogThread();
        // Start sends exactly one wifi_proximity log.
        assertEquals(1, logs("wifi_proximity"));

        WifiStartManager.getInstance().stop(context);
        assertFalse(PermissionFlags.isWifiStarted(context));
        assertFalse(ScanManager.getInstance().getSettings(context).scanEnabled);
        // The host only records the stop request. The alarm is checked after destroy, because the
        // service's own teardown runs only at that point.
        assertEquals(PPWifiScanService.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertNull(shadowOf(alarms()).peekNextScheduledAlarm());
    }

    /** Without a Wi-Fi state permission, start reports it and neither scans nor sets the flag. */
    @Test
    public void startWithoutWifiPermissionStartsNothing() throws Exception {
        // Removing CHANGE_WIFI_STATE from the manifest's requested permissions makes start behave
        // as if the app never declared it.
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        info.requestedPermissions = Arrays.stream(info.requestedPermissions)
                .filter(p -> !Manifest.permission.CHANGE_WIFI_STATE.equals(p)).toArray(String[]::new);
        WifiStartManager.getInstance().start(context);
        assertFalse(PermissionFlags.isWifiStarted(context));
        // No scan service start may have been recorded at all.
        assertNull(shadowOf(context).getNextStartedService());
        SdkTestSupport.drainLogThread();
        assertEquals(1, logs("error"));
    }

    private void start() throws Exception {
        WifiStartManager.getInstance().start(context);
        assertTrue(PermissionFlags.isWifiStarted(context));
        // Taking the start off the queue keeps nextScan's loop from running it a second time.
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(PPWifiScanService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(PPWifiScanService.class, started).create();
    }

    /** The first scan: the service's start scans, and finds these access points. */
    private void scan(String... bssids) throws Exception {
        scanFinds(bssids);
        // Start id 1 is used for the first command; later commands use 2.
        service.startCommand(0, 1);
        settle();
    }

    /** A later scan: the alarm that the service set fires, and the receiver has it scan again. */
    private void nextScan(String... bssids) throws Exception {
        scanFinds(bssids);
        // Taking the alarm removes it from the shadow's schedule. Sending its PendingIntent and
        // idling the main looper delivers it to the receiver, which records new service starts.
        shadowOf(alarms()).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        while ((started = shadowOf(context).getNextStartedService()) != null) {
            service.withIntent(started).startCommand(0, 2);
        }
        settle();
    }

    private void scanFinds(String... bssids) {
        List<ScanResult> results = new ArrayList<>();
        for (String bssid : bssids) {
            // Every access point gets the SSID "net", no capabilities, a level of -45 and a
            // frequency of 2412.
            results.add(ShadowScanResult.newInstance("net", bssid, "", -45, 2412));
        }
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setScanResults(results);
    }

    private void settle() throws Exception {
        // Two rounds, each idling the main looper and then waiting up to 20 s for a task posted to
        // the Wi-Fi thread. The final idle delivers broadcasts posted during the last round.
        for (int round = 0; round < 2; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            CountDownLatch done = new CountDownLatch(1);
            ThreadDispatcher.getInstance().postWifi(done::countDown);
            assertTrue(done.await(20, TimeUnit.SECONDS));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlarmManager alarms() {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private int logs(String type) {
        int count = 0;
        for (LocalServer.Request request : server.requests()) {
            // Counts requests whose cp_type query value equals the given type, across the whole
            // test.
            if (type.equals(request.query.get("cp_type"))) {
                count++;
            }
        }
        return count;
    }

    /**
     * Writes into the outer test's events list. Each callback is reduced to a verb plus ids, and
     * the plain Wi-Fi entries also carry the RSSI.
     */
    private final class Listener extends PPWifiListener {
        @Override
        public void onWifiArrive(Context context, PPWifiVisit visit) {
            wifi("arrive", visit);
        }

        @Override
        public void onWifiSighting(Context context, PPWifiVisit visit) {
            wifi("sighting", visit);
        }

        @Override
        public void onWifiDepart(Context context, PPWifiVisit visit) {
            wifi("depart", visit);
        }

        @Override
        public void onWifiTagArrive(Context context, PPWifiTagVisit visit) {
            tag("arrive", visit);
        }

        @Override
        public void onWifiTagSighting(Context context, PPWifiTagVisit visit) {
            tag("sighting", visit);
        }

        @Override
        public void onWifiTagDepart(Context context, PPWifiTagVisit visit) {
            tag("depart", visit);
        }

        private void wifi(String event, PPWifiVisit visit) {
            events.add(event + " " + visit.getPPWifi().getWifiId() + " " + visit.getRSSI());
        }

        private void tag(String event, PPWifiTagVisit visit) {
            // Tag entries name the tag and then the Wi-Fi id of the visit behind it.
            events.add("tag " + event + " " + visit.getPPWifiTag().getTagId() + " " + visit.getPpWifiVisit().getPPWifi().getWifiId());
        }
    }
}
