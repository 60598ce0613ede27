/*
 * Robolectric tests that drive beacon detection through BeaconController. Scan results are queued
 * on the shadow BLE scanner, each scan alarm is fired by hand after checking its action, and a
 * local server answers the list, beaconauth and log requests. A registered Listener turns each
 * beacon and tag broadcast into a text event, and the tests check those events, the session files
 * that hold open beacon and tag visits, and the requests the server received. settle() has to
 * follow every start, stop or fired alarm, because broadcasts and beacon-thread work run only when
 * the test waits for them.
 */
package jp.evvetro.android.obfuscated.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.evvetro.android.PPAppleiBeacon;
import jp.evvetro.android.PPBeaconListener;
import jp.evvetro.android.PPPPBeacon;
import jp.evvetro.android.PPiBeaconTagVisit;
import jp.evvetro.android.PPiBeaconVisit;
import jp.evvetro.android.SdkTestSupport;
import jp.evvetro.android.obfuscated.ble.AdvertisementParser;
import jp.evvetro.android.obfuscated.settings.PassportSettings;
import jp.evvetro.android.obfuscated.settings.PermissionFlags;
import jp.evvetro.android.tasks.ThreadDispatcher;
import localserver.LocalServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * Beacon detection run from BeaconController, with scan results from the host's Bluetooth shadow,
 * the scan alarms fired as AlarmScheduler sets them, and the lists and beaconauth from the local
 * server.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconControllerTest {

    /**
     * The proximity uuid of the beacons expected to arrive. FRONT_DOOR and SHELF_B are beacon IDs
     * in the uuid_major_minor form that getBeaconID builds.
     */
    private static final String UUID = "6A1F3C2E-8D4B-4E7A-9C15-3B2D7E9F0A41";
    private static final String FRONT_DOOR = UUID + "_100_1";
    private static final String SHELF_B = UUID + "_100_3";

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Registered as a receiver in setUp, so beacon callbacks reach it as broadcasts and are
     * recorded in events.
     */
    private final Listener listener = new Listener();
    /**
     * Started fresh in setUp and stopped in tearDown. Its requests() list is what logs() and
     * requests() search.
     */
    private LocalServer server;
    private ShadowBluetoothLeScanner scanner;
    private ShadowAlarmManager alarms;

    /** The app's listener: it notes each callback as "kind id". */
    public static class Listener extends PPBeaconListener {
        /**
         * Events in the order received. Tests compare slices of it or clear it between phases.
         */
        final List<String> events = new ArrayList<>();
        /**
         * The tag visit from the latest tag callback, kept so a test can inspect its beacon visit
         * list.
         */
        PPiBeaconTagVisit lastTagVisit;

        private void note(String kind, PPiBeaconVisit visit) {
            // A PP beacon's entry ends with its battery text, so a test can see whether its packet
            // was decoded. Other beacons give only kind and ID.
            events.add(kind + " " + visit.getPPiBeacon().getBeaconID() + (visit.getPPiBeacon() instanceof PPPPBeacon
                    ? " battery " + ((PPPPBeacon) visit.getPPiBeacon()).getBatteryStr() : ""));
        }

        private void note(String kind, PPiBeaconTagVisit visit) {
            // Tag entries start with "tag", which sets them apart from beacon entries in the same
            // list.
            events.add("tag " + kind + " " + visit.getPPiBeaconTag().getTagId());
            lastTagVisit = visit;
        }

        @Override
        public void onBeaconArrive(Context context, PPiBeaconVisit visit) {
            note("arrive", visit);
        }

        @Override
        public void onBeaconSighting(Context context, PPiBeaconVisit visit) {
            note("sighting", visit);
        }

        @Override
        public void onBeaconDepart(Context context, PPiBeaconVisit visit) {
            note("depart", visit);
        }

        @Override
        public void onBeaconTagArrive(Context context, PPiBeaconTagVisit visit) {
            note("arrive", visit);
        }

        @Override
        public void onBeaconTagSighting(Context context, PPiBeaconTagVisit visit) {
            note("sighting", visit);
        }

        @Override
        public void onBeaconTagDepart(Context context, PPiBeaconTagVisit visit) {
            note("depart", visit);
        }
    }

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.startServer(context);
        // The service start flag is set and the arrive, visit and depart send settings are put to
        // 0 before any detection starts.
        PermissionFlags.setServiceStartFlag(context, true);
        PassportSettings.setSendArrive(context, 0);
        PassportSettings.setSendVisit(context, 0);
        PassportSettings.setSendDepart(context, 0);

        // LE support, location and Bluetooth permissions, and an enabled adapter are set up for
        // startBeacon. The Bluetooth-off test shows that disabling the adapter alone keeps
        // detection stopped.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        scanner = shadowOf(adapter.getBluetoothLeScanner());
        alarms = shadowOf(context.getSystemService(AlarmManager.class));

        // The filter takes both the beacon and the beacon-tag actions; with only the first, tag
        // events would never reach the listener.
        IntentFilter filter = new IntentFilter("jp.evvetro.android.BEACON");
        filter.addAction("jp.evvetro.android.BEACON_TAG");
        context.registerReceiver(listener, filter);
    }

    @After
    public void tearDown() {
        SdkTestSupport.stopServer(server);
    }

    /** A listed iBeacon arrives, is seen on the next scan and departs once gone. */
    @Test
    public void listedIBeaconArrivesIsSightedAndDeparts() throws Exception {
        // Major 100 and minor 1 under UUID make FRONT_DOOR, seen at RSSI -60.
        scanner.addScanResult(scanResult(iBeacon(UUID, 100, 1), -60));

        BeaconController.getInstance().startBeacon(context);
        settle();
        // One start and settle give the beacon's arrive and then its tag bt-entrance's arrive, in
        // that order.
        assertEquals(Arrays.asList("arrive " + FRONT_DOOR, "tag arrive bt-entrance"), listener.events);
        assertEquals("Entrance", listener.lastTagVisit.getPPiBeaconTag().getTagName());
        assertEquals(FRONT_DOOR, listener.lastTagVisit.getPpiBeaconVisit().getPPiBeacon().getBeaconID());
        assertEquals(1, listener.lastTagVisit.getPpiBeaconVisitList().size());
        assertEquals(FRONT_DOOR, listener.lastTagVisit.getPpiBeaconVisitList().get(0).getPPiBeacon().getBeaconID());
        // Open visits are lines in two session files, one for beacons and one for tags.
        assertTrue(sessionLine("pp_session.txt", FRONT_DOOR));
        assertTrue(sessionLine("pp_t_session.txt", "bt-entrance"));

        // The interval alarm leads to the detect alarm. Firing both runs the next scan, which
        // reports a sighting because the result is still queued.
        fire("beacon_interval_alarm");
        fire("beacon_detect_alarm");
        assertEquals(Arrays.asList("sighting " + FRONT_DOOR, "tag sighting bt-entrance"), listener.events.subList(2, 4));

        // With its session times an hour old, the next interval alarm departs the beacon and its
        // tag and removes both session lines.
        unseenForAnHour(FRONT_DOOR);
        fire("beacon_interval_alarm");
        assertEquals(Arrays.asList("depart " + FRONT_DOOR, "tag depart bt-entrance"), listener.events.subList(4, 6));
        assertFalse(sessionLine("pp_session.txt", FRONT_DOOR));
        assertFalse(sessionLine("pp_t_session.txt", "bt-entrance"));

        // After the log thread drains, the server holds arrive, visit and depart logs for both the
        // beacon and the tag, so a sighting is logged as visit.
        SdkTestSupport.drainLogThread();
        assertEquals(Arrays.asList("arrive", "visit", "depart"), logs("ibeacon_act", "cp_beacon_id", FRONT_DOOR));
        assertEquals(Arrays.asList("arrive", "visit", "depart"), logs("beacon_tag", "cp_tag_id", "bt-entrance"));
    }

    /**
     * A beacon that departs by its weak signal ends the tag that it alone was in and leaves the
     * tag that it shares, which departs with its last beacon.
     */
    @Test
    public void tagDepartsWithTheLastOfItsBeacons() throws Exception {
        // Departure RSSI is -80: SHELF_B at -90 is weaker than that, while FRONT_DOOR at -70 is
        // not.
        PassportSettings.setDepartRssi(context, -80);
        scanner.addScanResult(scanResult(iBeacon(UUID, 100, 1), -70));
        scanner.addScanResult(scanResult(iBeacon(UUID, 100, 3), -90));
        BeaconController.getInstance().startBeacon(context);
        settle();
        // One interval round runs before events are cleared, so only what follows is checked.
        fire("beacon_interval_alarm");
        listener.events.clear();

        unseenForAnHour(SHELF_B);
        fire("beacon_detect_alarm");
        assertTrue(listener.events.contains("depart " + SHELF_B));
        assertTrue(listener.events.contains("tag depart bt-shelf"));
        assertFalse(listener.events.contains("tag depart bt-entrance"));
        // bt-entrance stays open with FRONT_DOOR alone in its session_beacon_ids.
        assertEquals(FRONT_DOOR, tagSession("bt-entrance").getString("session_beacon_ids"));

        listener.events.clear();
        // Stopping departs the beacon still open and then its tag.
        BeaconController.getInstance().stopBeacon(context);
        settle();
        assertEquals(Arrays.asList("depart " + FRONT_DOOR, "tag depart bt-entrance"), listener.events);
    }

    /**
     * A PP beacon whose packet fits its stored keys is decoded (battery read); one without
     * stored dates goes through beaconauth, is recognised, and its packets decode from then on.
     */
    @Test
    public void ppBeaconsDecodeOrGoThroughBeaconAuth() throws Exception {
        // Both frames share one layout. The first decodes at once with battery 80; the second
        // reports battery 0 until beaconauth has run.
        scanner.addScanResult(scanResult(ppBeacon("3f9a1c7e52b84d06", "a76b1a4314a7440c", "20240115100000", 80), -60));
        scanner.addScanResult(scanResult(ppBeacon("c42d8e1f07a6b935", "5bb5c8d7d3ad8265", "20240301093000", 55), -65));

        BeaconController.getInstance().startBeacon(context);
        settle();
        assertTrue(listener.events.contains("arrive PPB0000001A battery 80"));
        assertTrue(listener.events.contains("arrive PPB0000002B battery 0"));
        assertTrue(listener.events.contains("tag arrive pbt-counter"));
        // Exactly one beaconauth request is made. Its Base64 packet begins with the second frame's
        // 8-byte key, which are the frame's bytes from offset 11.
        List<LocalServer.Request> auths = requests("/api/beaconauth");
        assertEquals(1, auths.size());
        byte[] packet = Base64.getDecoder().decode(new JSONObject(auths.get(0).body).getString("encrypted_packet"));
        assertEquals("c42d8e1f07a6b935", AdvertisementParser.bytesToString(Arrays.copyOf(packet, 8)));

        // On the next scan both frames decode, the second now with battery 55, and no further
        // beaconauth request is sent.
        fire("beacon_interval_alarm");
        fire("beacon_detect_alarm");
        assertTrue(listener.events.contains("sighting PPB0000001A battery 80"));
        assertTrue(listener.events.contains("sighting PPB0000002B battery 55"));
        assertEquals(1, requests("/api/beaconauth").size());
    }

    /**
     * Start sets the flag, the interval alarm and the scanner; stop clears them and ends the
     * open visits. An iBeacon not on the list never arrives.
     */
    @Test
    public void startAndStopDriveFlagAlarmsAndScanner() throws Exception {
        // An iBeacon under another uuid is also queued; only FRONT_DOOR's events appear, so that
        // one never arrives.
        scanner.addScanResult(scanResult(iBeacon("0B1D7E40-2C33-4F6A-8E51-9A0C4D2B7F18", 7, 9), -50));
        scanner.addScanResult(scanResult(iBeacon(UUID, 100, 1), -60));

        BeaconController.getInstance().startBeacon(context);
        settle();
        assertTrue(PermissionFlags.isBeaconStarted(context));
        // After start, the pending alarm is the interval alarm and one scan is active.
        assertEquals("beacon_interval_alarm", nextAlarmAction());
        assertEquals(1, scanner.getActiveScans().size());
        assertEquals(Arrays.asList("arrive " + FRONT_DOOR, "tag arrive bt-entrance"), listener.events);

        BeaconController.getInstance().stopBeacon(context);
        settle();
        assertFalse(PermissionFlags.isBeaconStarted(context));
        // stop leaves no alarm and no active scan, and it deletes both session files.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(scanner.getActiveScans().isEmpty());
        assertEquals(Arrays.asList("depart " + FRONT_DOOR, "tag depart bt-entrance"), listener.events.subList(2, 4));
        assertFalse(new File(sessionDir(), "pp_session.txt").exists());
        assertFalse(new File(sessionDir(), "pp_t_session.txt").exists());
    }

    /** An iBeacon's ID joins uuid, major and minor; without a uuid it is empty. */
    @Test
    public void appleBeaconIdJoinsUuidMajorAndMinor() {
        // 12345 with major 7 and minor 9 joins to 12345_7_9. A null uuid gives the empty string,
        // not "null_7_9".
        assertEquals("12345_7_9", new PPAppleiBeacon("12345", 7, 9, null, null).getBeaconID());
        assertEquals("", new PPAppleiBeacon(null, 7, 9, null, null).getBeaconID());
    }

    /** With Bluetooth off nothing scans, so the start flag stays unset and no alarm is left. */
    @Test
    public void startWithBluetoothOffLeavesDetectionStopped() throws Exception {
        shadowOf(context.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(false);

        BeaconController.getInstance().startBeacon(context);
        settle();
        assertFalse(PermissionFlags.isBeaconStarted(context));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    private String nextAlarmAction() {
        // The action of the intent saved in the next alarm's PendingIntent names the scan step it
        // will run.
        return shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getAction();
    }

    /** Fires the pending scan alarm, which must be the one named, and lets its work run. */
    private void fire(String action) throws InterruptedException {
        // The check makes a test fail here if the alarm order differs, rather than silently firing
        // the wrong step.
        assertEquals(action, nextAlarmAction());
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        settle();
    }

    /** Delivers broadcasts and waits for the beacon thread, twice: a scan queues its results. */
    private void settle() throws InterruptedException {
        // Two rounds are needed: the first lets a scan run and queue its results on the beacon
        // thread, and the second lets that queued work finish. The final idle then delivers the
        // broadcasts it sent.
        for (int i = 0; i < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            final CountDownLatch done = new CountDownLatch(1);
            // The latch runs on the beacon thread after the work queued before it. The test waits
            // up to 20 seconds for it.
            ThreadDispatcher.getInstance().postBeacon(done::countDown);
            assertTrue(done.await(20, TimeUnit.SECONDS));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The cp_act of each log of this type whose parameter has this value, in order. */
    private List<String> logs(String type, String parameter, String value) {
        List<String> actions = new ArrayList<>();
        for (LocalServer.Request request : server.requests()) {
            // Keeps a request only if both its cp_type and the given parameter match.
            if (type.equals(request.query.get("cp_type")) && value.equals(request.query.get(parameter))) {
                actions.add(request.query.get("cp_act"));
            }
        }
        return actions;
    }

    private List<LocalServer.Request> requests(String path) {
        // Collects every request the server received for exactly this path, in the server's order.
        List<LocalServer.Request> found = new ArrayList<>();
        for (LocalServer.Request request : server.requests()) {
            if (path.equals(request.path)) {
                found.add(request);
            }
        }
        return found;
    }

    private File sessionDir() {
        // The session directory is files/ppsdk2/session under the parent of getFilesDir, which is
        // the app's data directory.
        return new File(context.getFilesDir().getParent(), "files/ppsdk2/session");
    }

    private boolean sessionLine(String file, String id) throws Exception {
        File path = new File(sessionDir(), file);
        // The quotes keep an ID from matching inside a longer one: a bare ending of _100_1 would
        // also be found inside _100_10.
        return path.exists() && new String(Files.readAllBytes(path.toPath()), "UTF-8").contains("\"" + id + "\"");
    }

    private JSONObject tagSession(String tagId) throws Exception {
        // Returns the first line holding the quoted tag ID, parsed as JSON, or null if no line has
        // it. A missing file throws.
        for (String line : Files.readAllLines(new File(sessionDir(), "pp_t_session.txt").toPath())) {
            if (line.contains("\"" + tagId + "\"")) {
                return new JSONObject(line);
            }
        }
        return null;
    }

    /** Moves the times of the beacon's session line an hour back, as if it had not been seen since. */
    private void unseenForAnHour(String beaconId) throws Exception {
        File path = new File(sessionDir(), "pp_session.txt");
        // This must be the pattern the session times are written in, or parse fails.
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US);
        StringBuilder lines = new StringBuilder();
        for (String line : Files.readAllLines(path.toPath())) {
            JSONObject session = new JSONObject(line);
            if (beaconId.equals(session.getString("beacon_id"))) {
                for (String key : new String[] {"beacon_start_time", "beacon_last_update_time"}) {
                    // Only the matching beacon's start and last-update times move back 3600000 ms.
                    // Other lines are rewritten as parsed.
                    session.put(key, format.format(format.parse(session.getString(key)).getTime() - 3600000L));
                }
            }
            lines.append(session).append('\n');
        }
        Files.write(path.toPath(), lines.toString().getBytes("UTF-8"));
    }

    private ScanResult scanResult(byte[] record, int rssi) throws Exception {
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        // parseFromBytes is invoked by reflection. The device address ends in record bytes 27 and
        // 28, so an iBeacon with minor 1 gets 00:11:22:33:00:01 and one with minor 3 a different
        // device.
        ScanRecord scanRecord = (ScanRecord) ScanRecord.class.getMethod("parseFromBytes", byte[].class).invoke(null, record);
        return new ScanResult(adapter.getRemoteDevice(String.format("00:11:22:33:%02X:%02X", record[27], record[28])),
                scanRecord, rssi, 0L);
    }

    /** Flags, then Apple's iBeacon manufacturer data. */
    static byte[] iBeacon(String uuid, int major, int minor) {
        // The record is 30 bytes: a 9-byte header, the uuid at 9 to 24, then major at 25 to 26 and
        // minor at 27 to 28, both big-endian, then one last byte. Major 100 gives bytes 0 and 100.
        byte[] record = new byte[30];
        System.arraycopy(new byte[] {2, 1, 6, 0x1A, (byte) 0xFF, 0x4C, 0, 2, 0x15}, 0, record, 0, 9);
        // Removing the hyphens leaves 32 hex digits, which make the 16 bytes.
        byte[] uuidBytes = hex(uuid.replace("-", ""));
        System.arraycopy(uuidBytes, 0, record, 9, 16);
        record[25] = (byte) (major >> 8);
        record[26] = (byte) major;
        record[27] = (byte) (minor >> 8);
        record[28] = (byte) minor;
        record[29] = (byte) 0xC5;
        return record;
    }

    /** A PP frame by the payload rule of AdvertisementParser. */
    private static byte[] ppBeacon(String key, String hashkey, String dateDigits, int battery) {
        // The record is 31 bytes: an 11-byte header, the 8-byte key at 11 to 18, then 12 body
        // bytes at 19 to 30.
        byte[] record = new byte[31];
        System.arraycopy(new byte[] {2, 1, 6, 3, 3, 0x0F, 0x18, 0x17, 0x16, 0x0F, 0x18}, 0, record, 0, 11);
        System.arraycopy(hex(key), 0, record, 11, 8);
        byte[] body = new byte[12];
        // The body holds 7 bytes from the 14 digits read as hex pairs, then the battery at 7, then
        // four zero bytes.
        System.arraycopy(hex(dateDigits), 0, body, 0, 7);
        body[7] = (byte) battery;
        byte[] hash = hex(hashkey);
        // Each body byte is XORed with the hashkey byte at i mod 8. Body bytes 8 to 11 are zero,
        // so they come out as hashkey bytes 0 to 3.
        for (int i = 0; i < body.length; i++) {
            record[19 + i] = (byte) (body[i] ^ hash[i % 8]);
        }
        return record;
    }

    private static byte[] hex(String text) {
        // Two hex digits make each byte, in order, so "0F" gives 15. An odd last digit is dropped,
        // and text that is not hex throws NumberFormatException.
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
