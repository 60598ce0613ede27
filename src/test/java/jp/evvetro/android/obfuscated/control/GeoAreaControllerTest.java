/*
 * Tests GeoAreaController directly, without going through PPSDKManager. setUp starts the local
 * server, sets the geoarea start flag, grants fine location and enables the network provider, and
 * start() calls startGeoArea and then settles. Each fix call moves fixSeconds 301 s past the last
 * location, simulates a network location on the shadow LocationManager and settles, which runs
 * main-looper work, the geo area thread and any recorded PPGeoAreaService starts. Results are read
 * back from recorded GEOAREA broadcasts, sessions from GeoSessionStore, and logs from the server's
 * requests grouped by cp_type.
 */
package jp.evvetro.android.obfuscated.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.evvetro.android.PPGeoAreaCircle;
import jp.evvetro.android.PPGeoAreaPolygon;
import jp.evvetro.android.PPGeoAreaResult;
import jp.evvetro.android.SdkTestSupport;
import jp.evvetro.android.geoarea.service.PPGeoAreaService;
import jp.evvetro.android.obfuscated.geo.GeoLocationUtils;
import jp.evvetro.android.obfuscated.geo.GeoSessionStore;
import jp.evvetro.android.obfuscated.settings.GeofenceIdStore;
import jp.evvetro.android.obfuscated.settings.PermissionFlags;
import jp.evvetro.android.tasks.ThreadDispatcher;
import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Geofence monitoring as GeoAreaController runs it, on the local server's areas (1001: a 200 m
 * circle, 1002: a polygon), with fixes from the host's LocationManager.
 */
@RunWith(RobolectricTestRunner.class)
public class GeoAreaControllerTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private LocalServer server;
    /**
     * The shadow is kept once here so that tests can set the last known location, read update
     * listeners and simulate locations.
     */
    private ShadowLocationManager locations;
    /**
     * Simulated time in seconds. It starts at 1000, so the first fix call delivers a location at
     * 1301 s, and circleAreasFollowTheDevice uses the bare 1000 as the time of its last known
     * location.
     */
    private long fixSeconds = 1000;

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.startServer(context);
        // The flag stays set in every test, so in startNeedsFineLocation the denied permission is
        // the one thing that differs.
        PermissionFlags.setStartPermissionsGeoareaFlag(context, true);
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locations = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    @After
    public void tearDown() {
        // Monitoring is stopped before the server goes away, even in startThenStop, which has
        // already stopped it once.
        GeoAreaController.stopGeoArea(context);
        SdkTestSupport.stopServer(server);
    }

    /** A fix inside the circle sends AT, a later one outside sends LEFT; session and logs follow. */
    @Test
    public void circleAreaIsEnteredThenLeft() throws Exception {
        start();

        fix(35.6812, 139.7672);
        // onlyResult fails unless exactly one AT broadcast has been recorded since the test began.
        PPGeoAreaResult at = onlyResult("ppsdk_action_geo_area_at");
        assertTrue(at.getPpGeoArea() instanceof PPGeoAreaCircle);
        assertEquals("1001", at.getPpGeoArea().getGeoAreaID());
        assertEquals("gt-station", at.getPpGeoArea().getTags().get(0).getGeoAreaTagID());
        assertNotNull(GeoSessionStore.loadGeoSession(context, "1001"));
        // The result crosses a parcel whole, and its tags know their area.
        PPGeoAreaResult copy = parcelled(at);
        assertEquals("1001", copy.getPpGeoArea().getGeoAreaID());
        assertEquals("Station", copy.getPpGeoArea().getTags().get(0).getGeoAreaTagName());
        assertEquals("1001", copy.getPpGeoArea().getTags().get(0).getElement().getId());

        // This location is about 2.09 km north of the last one, outside the 200 m circle.
        fix(35.7000, 139.7671);
        PPGeoAreaResult left = onlyResult("ppsdk_action_geo_area_left");
        assertEquals("1001", left.getPpGeoArea().getGeoAreaID());
        // LEFT carries the same session id that AT opened, and the stored session is then removed.
        assertEquals(at.getGeoAreaSessionID(), left.getGeoAreaSessionID());
        assertNull(GeoSessionStore.loadGeoSession(context, "1001"));

        // Logs are read only after the log thread has been drained.
        SdkTestSupport.drainLogThread();
        // Each entry is the action, area id and tag id of one geoarea log, in request order.
        assertEquals(List.of("at 1001 gt-station", "left 1001 gt-station"), areaLogs());
    }

    /** The polygon is entered and left by the point-in-polygon test on the ring's events. */
    @Test
    public void polygonAreaIsEnteredThenLeft() throws Exception {
        start();

        // This point lies about 2.3 km from the circle's centre. Because onlyResult counts AT for
        // every area, getting area 1002 here also shows that the circle sent no AT.
        fix(35.6945, 139.7475);
        PPGeoAreaResult at = onlyResult("ppsdk_action_geo_area_at");
        assertTrue(at.getPpGeoArea() instanceof PPGeoAreaPolygon);
        assertEquals("1002", at.getPpGeoArea().getGeoAreaID());
        assertNotNull(GeoSessionStore.loadPolygonSession(context, "1002"));

        // Inside the polygon's box but outside its ring.
        fix(35.6985, 139.7425);
        PPGeoAreaResult left = onlyResult("ppsdk_action_geo_area_left");
        assertEquals("1002", left.getPpGeoArea().getGeoAreaID());
        assertEquals(at.getGeoAreaSessionID(), left.getGeoAreaSessionID());
        assertNull(GeoSessionStore.loadPolygonSession(context, "1002"));
    }

    /** The polygon ring's points lie on their bearings: 90 degrees is east, 270 west. */
    @Test
    public void ringPointsLieOnTheirBearings() {
        Location centre = new Location("test");
        centre.setLatitude(35.6812);
        centre.setLongitude(139.7672);
        // Only the direction of the longitude shift is checked: bearing 90 must increase it and
        // bearing 270 must decrease it.
        assertTrue(GeoLocationUtils.offsetLocation(centre, 90, 0.1, "e").getLongitude() > 139.7672);
        assertTrue(GeoLocationUtils.offsetLocation(centre, 270, 0.1, "w").getLongitude() < 139.7672);
    }

    /**
     * Started with the last fix far away, the device travels into the circle: the polygon ring's
     * event there brings in the areas around it, and the circle sends AT.
     */
    @Test
    public void circleAreasFollowTheDevice() throws Exception {
        Location far = new Location(LocationManager.NETWORK_PROVIDER);
        far.setLatitude(34.6937);
        far.setLongitude(135.5023);
        far.setTime(fixSeconds * 1000L);
        // The last known location is given the current fixSeconds, so the first fix call, 301 s
        // later, comes after it.
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, far);
        start();
        // With the device far away at start, no geofence ids are registered.
        assertTrue(GeofenceIdStore.getGeofenceIds(context).isEmpty());

        fix(35.6812, 139.7672);
        assertEquals(List.of("1001"), GeofenceIdStore.getGeofenceIds(context));
        assertEquals("1001", onlyResult("ppsdk_action_geo_area_at").getPpGeoArea().getGeoAreaID());
        SdkTestSupport.drainLogThread();
        assertEquals(List.of("at 1001 gt-station"), areaLogs());
    }

    /** Start registers the areas and follows fixes; stop clears the flag, fences and updates. */
    @Test
    public void startThenStop() throws Exception {
        start();
        assertEquals(List.of("1001"), GeofenceIdStore.getGeofenceIds(context));
        assertFalse(locations.getLocationUpdateListeners().isEmpty());
        SdkTestSupport.drainLogThread();
        // Start sends exactly one geo_proximity log.
        assertEquals(1, logs("geo_proximity").size());

        GeoAreaController.stopGeoArea(context);
        settle();
        assertFalse(PermissionFlags.isGeoareaStarted(context));
        assertTrue(GeofenceIdStore.getGeofenceIds(context).isEmpty());
        assertTrue(locations.getLocationUpdateListeners().isEmpty());

        // A location inside the circle after stop must produce no AT, because nothing is listening
        // any more.
        fix(35.6812, 139.7672);
        assertTrue(results("ppsdk_action_geo_area_at").isEmpty());
    }

    /** Without fine location nothing starts. */
    @Test
    public void startNeedsFineLocation() throws Exception {
        shadowOf(context).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // startGeoArea is called directly, because start() would assert that the flag is set.
        GeoAreaController.getInstance().startGeoArea(context);
        settle();
        assertFalse(PermissionFlags.isGeoareaStarted(context));
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    private void start() throws Exception {
        GeoAreaController.getInstance().startGeoArea(context);
        settle();
        assertTrue(PermissionFlags.isGeoareaStarted(context));
    }

    /** Delivers a network fix, 301 s after the last (the location request's interval is 300 s). */
    private void fix(double latitude, double longitude) throws Exception {
        fixSeconds += 301;
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(20f);
        location.setTime(fixSeconds * 1000L);
        location.setElapsedRealtimeNanos(TimeUnit.SECONDS.toNanos(fixSeconds));
        locations.simulateLocation(location);
        settle();
    }

    /**
     * Runs what the fix or call set going: main looper work, the geo area thread, and the
     * geofence service starts that the host only records.
     */
    private void settle() throws Exception {
        // Four rounds let work and service starts set going in one round be run in the next. After
        // each service run, the geo thread is drained again so that the work it posted finishes
        // before the next start.
        for (int round = 0; round < 4; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            drainGeoThread();
            Intent started;
            while ((started = shadowOf(context).getNextStartedService()) != null) {
                if (PPGeoAreaService.class.getName().equals(started.getComponent().getClassName())) {
                    Robolectric.buildService(PPGeoAreaService.class, started).create().startCommand(0, 1);
                    drainGeoThread();
                }
            }
        }
    }

    /**
     * Posts a countdown to the geo area thread and waits up to 20 s for it to run, failing the
     * test on a timeout. It serves as a barrier for work already queued there.
     */
    private static void drainGeoThread() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        ThreadDispatcher.getInstance().postGeoArea(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    private List<PPGeoAreaResult> results(String extra) {
        List<PPGeoAreaResult> results = new ArrayList<>();
        for (Intent intent : shadowOf(context).getBroadcastIntents()) {
            // Every matching broadcast since the test began is included, so results accumulate
            // across locations.
            if ("jp.evvetro.android.GEOAREA".equals(intent.getAction()) && intent.hasExtra(extra)) {
                results.add((PPGeoAreaResult) intent.getParcelableExtra(extra));
            }
        }
        return results;
    }

    private PPGeoAreaResult onlyResult(String extra) {
        List<PPGeoAreaResult> results = results(extra);
        assertEquals(1, results.size());
        return results.get(0);
    }

    private static PPGeoAreaResult parcelled(PPGeoAreaResult result) {
        Parcel parcel = Parcel.obtain();
        result.writeToParcel(parcel, 0);
        // The parcel is rewound after writing; without this, createFromParcel would start reading
        // at the end of the data.
        parcel.setDataPosition(0);
        return PPGeoAreaResult.CREATOR.createFromParcel(parcel);
    }

    private List<LocalServer.Request> logs(String type) {
        List<LocalServer.Request> logs = new ArrayList<>();
        for (LocalServer.Request request : server.requests()) {
            // Logs are matched by the cp_type query value, in the order the server received them.
            if (type.equals(request.query.get("cp_type"))) {
                logs.add(request);
            }
        }
        return logs;
    }

    private List<String> areaLogs() {
        List<String> lines = new ArrayList<>();
        for (LocalServer.Request request : logs("geoarea")) {
            lines.add(request.query.get("cp_act") + " " + request.query.get("cp_geo_id") + " " + request.query.get("cp_geotag_id"));
        }
        return lines;
    }
}
