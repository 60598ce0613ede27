/*
 * Robolectric tests for the logger, covering several paths: the opt-in and setting screens and
 * their effect on the stored opt-in flag, the start flag and the pending alarm; the alarm-driven
 * logging round and the rows it writes; error-log rows; the device UUID kept in memory, in
 * CommonData and in a file on external storage; cooperation locations, where a GPS location waits
 * for satellite status; the per-type row cap; the last location per provider; and the device and
 * network checks. Stored rows are read back through rows(), which parses each queued row as a
 * query string and keeps one cp_type. setUp clears the static UUID cache by reflection, so each
 * test's new application reads its UUID afresh.
 */
package jp.evvetro.android.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.util.Pair;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ToggleButton;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.evvetro.android.SdkTestSupport;
import jp.evvetro.android.logger.activity.PPLoggerOptinActivity;
import jp.evvetro.android.logger.activity.PPLoggerSettingActivity;
import jp.evvetro.android.logger.config.PPLoggerDeviceConfig;
import jp.evvetro.android.logger.config.PPLoggerPPUUID;
import jp.evvetro.android.logger.db.PPLoggerCfgUtil;
import jp.evvetro.android.logger.db.PPLoggerLocationDBUtil;
import jp.evvetro.android.logger.db.PPLoggerLoggingDBUtil;
import jp.evvetro.android.logger.error.exception.PPLoggerExceptionFactory;
import jp.evvetro.android.logger.task.PPLoggerErrorLogTask;
import jp.evvetro.android.logger.util.PPLoggerNetworkUtil;
import jp.evvetro.android.logger.util.PPLoggerThreadUtil;
import jp.evvetro.android.obfuscated.device.DeviceIdentity;
import jp.evvetro.android.obfuscated.settings.CommonData;

@RunWith(RobolectricTestRunner.class)
public class PPLoggerTest {

    /**
     * Robolectric's application for the current test; every logger, config and DB call below uses
     * it as the context.
     */
    private Application app;
    /**
     * Shadow of the alarm manager. peekNextScheduledAlarm gives non-null while a started logger
     * has a round pending, and null once it is stopped or was never started.
     */
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        alarms = Shadows.shadowOf(app.getSystemService(AlarmManager.class));
        // The cache is a static field, so without this a UUID made by an earlier test would carry
        // into this one.
        forgetCachedUuid();
    }

    @Test
    public void optinOkWithBoxTickedRecordsOptinAndStartsLogging() {
        // The opt-in flag is stored as the text "true", so it is compared as a string. A scheduled
        // alarm is how a started logger shows up.
        okOnOptinScreen(true);
        assertEquals("true", PPLoggerCfgUtil.getCfgValueHash(app, "optin").get("optin_flag"));
        assertTrue(PPLogger.getLogger(app).getStartFlag());
        assertNotNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void optinOkUntickedRecordsOptinOnly() {
        // An unticked OK still records consent, but logging stays off, so no alarm is pending.
        okOnOptinScreen(false);
        assertEquals("true", PPLoggerCfgUtil.getCfgValueHash(app, "optin").get("optin_flag"));
        assertFalse(PPLogger.getLogger(app).getStartFlag());
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void optinOkButtonShowsItsWholeLabel() {
        // OK is the second child of the layout root's third child. Its measured height less its
        // vertical padding must hold at least one text line, or the label would be cut.
        Button ok = (Button) ((ViewGroup) content(Robolectric.setupActivity(PPLoggerOptinActivity.class)).getChildAt(2)).getChildAt(1);
        assertTrue(ok.getMeasuredHeight() - ok.getPaddingTop() - ok.getPaddingBottom() >= ok.getLineHeight());
    }

    @Test
    public void settingToggleShowsStateAndSwitchesLogging() {
        // Logging is started first, so the setting screen opens with the toggle on. Each click
        // then flips both the start flag and the pending alarm.
        PPLogger.getLogger(app).start();
        // The toggle is the second child of the layout root's first child.
        ToggleButton toggle = (ToggleButton) ((ViewGroup) content(Robolectric.setupActivity(PPLoggerSettingActivity.class)).getChildAt(0)).getChildAt(1);
        assertTrue(toggle.isChecked());

        toggle.performClick();
        assertFalse(PPLogger.getLogger(app).getStartFlag());
        assertNull(alarms.peekNextScheduledAlarm());

        toggle.performClick();
        assertTrue(PPLogger.getLogger(app).getStartFlag());
        assertNotNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void alarmRoundLogsEnabledSourceAndSetsNextAlarm() throws Exception {
        PPLogger logger = PPLogger.getLogger(app);
        // Location logging is already on in the stored data-source config before the test sets it
        // explicitly.
        assertTrue(PPLogger.getDataSourceCfg(app, "location"));
        logger.setDataSource("location", true);
        logger.setUserData("exid", "user-1");
        giveLastKnownLocation();
        logger.start();

        ShadowAlarmManager.ScheduledAlarm first = alarms.peekNextScheduledAlarm();
        // The first alarm from start is due at or before now, so firing it at once runs a round as
        // it would run on time.
        assertTrue(first.getTriggerAtMs() <= System.currentTimeMillis());
        alarms.fireAlarm(first);
        // Runs what the fired alarm queued on the main looper, so the round has written its row
        // before it is read.
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        List<Uri> rows = rows("location");
        assertEquals(1, rows.size());
        assertEquals("user-1", rows.get(0).getQueryParameter("exid"));
        // lat comes from the last known network location given above, 35.5. It is held as a string
        // inside the JSON text of the location parameter.
        assertEquals("35.5", new JSONObject(rows.get(0).getQueryParameter("location")).getString("lat"));
        // After a round, the next alarm lies in the future, so rounds repeat rather than fire
        // again at once.
        assertTrue(alarms.peekNextScheduledAlarm().getTriggerAtMs() > System.currentTimeMillis());

        logger.stop();
        // stop removes the pending alarm, so no further round runs.
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void roundLogsNothingWhileLoggingOffOrSourceOff() {
        giveLastKnownLocation();
        PPLogger logger = PPLogger.getLogger(app);
        logger.setDataSource("location", true);
        // A round sent straight to the receiver while logging is not started writes nothing and
        // sets no alarm, even with the source on.
        new PPLoggerReceiver().onReceive(app, null);
        assertNull(alarms.peekNextScheduledAlarm());

        logger.start();
        // A source name outside the known ones is not kept: getDataSource reads it back false
        // despite the true set here.
        logger.setDataSource("Location!", true);
        logger.setDataSource("location", false);
        // With logging started but location off, the round still writes no location row.
        new PPLoggerReceiver().onReceive(app, null);
        assertFalse(logger.getDataSource("Location!"));
        assertEquals(0, rows("location").size());
    }

    @Test
    public void errorLogStoredUnlessStopped() throws Exception {
        // The error row carries the exception's message as error_message, its class name as
        // error_name, and the CommonData UUID as ckp.
        PPLoggerErrorLogTask.generateErrorLog(app, PPLoggerExceptionFactory.generateException(new java.io.IOException("disk full")));
        // The error log is written on its own thread, so the test waits for that thread before
        // reading rows.
        awaitErrorLogThread();
        List<Uri> rows = rows("error");
        assertEquals(1, rows.size());
        assertEquals("disk full", rows.get(0).getQueryParameter("error_message"));
        assertEquals("java.io.IOException", rows.get(0).getQueryParameter("error_name"));
        assertEquals(CommonData.getUuid(app), rows.get(0).getQueryParameter("ckp"));

        // Once the stop flag is set, a later error (here one built from null) adds no row, and the
        // count stays at 1.
        PPLogger.getLogger(app).setStopFlagOfErrorLog(true);
        PPLoggerErrorLogTask.generateErrorLog(app, PPLoggerExceptionFactory.generateException(null));
        awaitErrorLogThread();
        assertEquals(1, rows("error").size());
    }

    @Test
    public void uuidMadeOnceStoredAndReadBack() throws Exception {
        // Storage permissions and emulated external storage let the UUID file be written and read.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowEnvironment.setIsExternalStorageEmulated(true);
        SdkTestSupport.reset();
        DeviceIdentity identity = DeviceIdentity.getInstance(app);
        String uuid = PPLoggerPPUUID.getPPUUID(app);
        assertEquals(uuid, identity.getUuid());
        // The UUID is lowercase hex in hyphenated 8-4-4-4-12 groups.
        assertTrue(uuid.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
        assertEquals(uuid, CommonData.getUuid(app));
        // The UUID file is named after the package, sits in a folder on external storage, and
        // holds the UUID plus a newline.
        File file = new File(android.os.Environment.getExternalStorageDirectory(), "EvveTro/" + app.getPackageName() + "_ppsdk.txt");
        assertEquals(uuid + "\n", new String(java.nio.file.Files.readAllBytes(file.toPath())));

        forgetCachedUuid();
        // With the memory cache cleared, the same UUID comes back, so it is read from where it was
        // stored, not made anew.
        assertEquals(uuid, PPLoggerPPUUID.getPPUUID(app));

        // Another app of the maker wrote the file first: its UUID wins.
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("0f0e0d0c-0000-4000-8000-000000000001\n");
        }
        // Clearing the cache sends the next read to storage, where the file's UUID now replaces
        // the one CommonData held.
        forgetCachedUuid();
        assertEquals("0f0e0d0c-0000-4000-8000-000000000001", PPLoggerPPUUID.getPPUUID(app));
        assertEquals("0f0e0d0c-0000-4000-8000-000000000001", CommonData.getUuid(app));
    }

    @Test
    public void sendCooperationLocationLogsTheRecord() throws Exception {
        PPLogger.getLogger(app).start();
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(35.5);
        location.setLongitude(139.25);
        // The 3 passed here comes back as locationType in the stored record.
        PPLogger.getLogger(app).sendCooperationLocation(location, 3);

        List<Uri> rows = rows("location");
        assertEquals(1, rows.size());
        JSONObject record = new JSONObject(rows.get(0).getQueryParameter("location"));
        assertEquals("139.25", record.getString("lon"));
        // A network-provider location is written with prv "Network".
        assertEquals("Network", record.getString("prv"));
        assertEquals(3, record.getInt("locationType"));

        // A GPS fix waits for the satellites that the device reports after it.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        location.setProvider(LocationManager.GPS_PROVIDER);
        PPLogger.getLogger(app).sendCooperationLocation(location, 3);
        // A GPS location is not written at once, so the row count stays at 1.
        assertEquals(1, rows("location").size());
        ShadowLocationManager device = Shadows.shadowOf(app.getSystemService(LocationManager.class));
        // The device reports a location, then a status with two satellites. The held GPS location
        // is then written with gCnt 2 and gSnrs 42.0/30.0, the reverse of the order the satellites
        // were added.
        device.simulateLocation(location);
        device.simulateGnssStatus(new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 1, 30f, 10f, 10f, false, false, false, false, 0f, false, 0f)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 2, 42f, 10f, 10f, false, false, false, false, 0f, false, 0f).build());
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        rows = rows("location");
        assertEquals(2, rows.size());
        record = new JSONObject(rows.get(1).getQueryParameter("location"));
        assertEquals("GPS", record.getString("prv"));
        assertEquals("2", record.getString("gCnt"));
        assertEquals("42.0/30.0", record.getString("gSnrs"));
    }

    @Test
    public void fullTypeDropsItsOldestRowOnly() throws Exception {
        List<String> full = new ArrayList<>();
        for (int i = 0; i < 499; i++) {
            full.add("cp_type=error&n=" + i);
        }
        PPLoggerLoggingDBUtil.saveLogDataList(app, full, null);
        PPLoggerLoggingDBUtil.saveLogData(app, "cp_type=errors&n=x");
        // The "errors" row does not count as an "error" row: the type is not full yet.
        PPLogger.saveLogRow(app, "error", new Uri.Builder().appendQueryParameter("cp_type", "error").appendQueryParameter("n", "499"));
        // The 500th error row still fits, so the oldest row, n=0, is still first.
        assertEquals("0", rows("error").get(0).getQueryParameter("n"));
        // The 501st row drops only the oldest error row: n=1 becomes first, the new row is last,
        // and the single errors row is untouched.
        PPLogger.saveLogRow(app, "error", new Uri.Builder().appendQueryParameter("cp_type", "error").appendQueryParameter("n", "new"));

        List<Uri> rows = rows("error");
        assertEquals(500, rows.size());
        assertEquals("1", rows.get(0).getQueryParameter("n"));
        assertEquals("new", rows.get(499).getQueryParameter("n"));
        assertEquals(1, rows("errors").size());
    }

    @Test
    public void lastLocationPerProviderIsItsLatest() {
        // Two network rows and one GPS row. The GPS row is stored last but carries the earliest
        // created time.
        PPLoggerLocationDBUtil.setLocationValue(app, 35.0, 139.0, 20, LocationManager.NETWORK_PROVIDER, 1700000001000L);
        PPLoggerLocationDBUtil.setLocationValue(app, 35.5, 139.25, 20, LocationManager.NETWORK_PROVIDER, 1700000002000L);
        PPLoggerLocationDBUtil.setLocationValue(app, 34.0, 135.0, 5, LocationManager.GPS_PROVIDER, 1700000000000L);
        // The map holds one entry per provider. For network it keeps the row with the later
        // created time, 35.5, over the one stored first.
        HashMap<String, PPLoggerLocationDBUtil.LocationDBEntity> last = PPLoggerLocationDBUtil.getLastLocationDBEntityHash(app);
        assertEquals(2, last.size());
        assertEquals(35.5, last.get(LocationManager.NETWORK_PROVIDER).latitude, 0);
        assertEquals(1700000002000L, last.get(LocationManager.NETWORK_PROVIDER).created);
    }

    @Test
    public void deviceChecksHoldForJellyBeanOneNumberVersionsAndMobileData() throws Exception {
        // The runner's default release string is a single number with no dot, and it still counts
        // as JellyBean or higher.
        assertEquals("15", android.os.Build.VERSION.RELEASE);
        assertTrue(PPLoggerDeviceConfig.isJellyBeanOrHigher());
        // Dotted releases are compared as versions: 4.1.2 passes and 4.0.4 does not.
        ShadowBuild.setVersionRelease("4.1.2");
        assertTrue(PPLoggerDeviceConfig.isJellyBeanOrHigher());
        ShadowBuild.setVersionRelease("4.0.4");
        assertFalse(PPLoggerDeviceConfig.isJellyBeanOrHigher());

        // The platform names mobile data "MOBILE".
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        // The type name is set by reflection because ShadowNetworkInfo.newInstance takes no name
        // argument.
        ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
        Shadows.shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(mobile);
        // With that connected mobile network active, the status comes back as 1.
        assertEquals(1, PPLoggerNetworkUtil.getNetworkCommunicationStatus(app));
    }

    /**
     * Opens the opt-in screen, sets the checkbox (first child of the layout root's third child)
     * and clicks OK (its second child). These tests depend on those layout positions.
     */
    private void okOnOptinScreen(boolean ticked) {
        ViewGroup bottom = (ViewGroup) content(Robolectric.setupActivity(PPLoggerOptinActivity.class)).getChildAt(2);
        ((CheckBox) bottom.getChildAt(0)).setChecked(ticked);
        ((Button) bottom.getChildAt(1)).performClick();
    }

    /**
     * Returns the first child of the activity's content frame, which is the root of the layout the
     * activity set.
     */
    private static ViewGroup content(android.app.Activity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Grants fine location and gives the network provider a last known location at 35.5, 139.25,
     * with accuracy 20 and its time set to now.
     */
    private void giveLastKnownLocation() {
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(35.5);
        location.setLongitude(139.25);
        location.setAccuracy(20);
        location.setTime(System.currentTimeMillis());
        Shadows.shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
    }

    /**
     * Reads the rows that getLogFirstSend returns for the current time, in its order, which the
     * cap test relies on as oldest first.
     */
    private List<Uri> rows(String type) {
        List<Uri> rows = new ArrayList<>();
        for (Pair<Long, String> row : PPLoggerLoggingDBUtil.getLogFirstSend(app, new Date())) {
            // Each stored row is a query string, and the leading "?" lets Uri parse it so
            // parameters can be read by name.
            Uri uri = Uri.parse("?" + row.second);
            // Matches cp_type exactly, so asking for "error" skips an "errors" row.
            if (type.equals(uri.getQueryParameter("cp_type"))) {
                rows.add(uri);
            }
        }
        return rows;
    }

    /**
     * Posts a countdown to the error-log handler behind the error work already queued there. Its
     * arrival means that work has run, and the wait fails after 10 seconds.
     */
    private static void awaitErrorLogThread() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        PPLoggerThreadUtil.getInstance().setPPLoggerErrorLogHandlerPost(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /** The UUID is cached per process; a test's new app starts a new "process". */
    private static void forgetCachedUuid() throws Exception {
        // sPPUUID is static, so set(null, null) clears it for the whole class.
        Field cached = PPLoggerPPUUID.class.getDeclaredField("sPPUUID");
        cached.setAccessible(true);
        cached.set(null, null);
    }
}
