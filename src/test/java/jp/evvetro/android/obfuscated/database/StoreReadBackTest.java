/*
 * Checks that what each job's downloader or writer stores is what the job's reader returns,
 * against the local server that SdkTestSupport starts before each test and stops after it. The
 * three list tests first run the job's sync call and assert it succeeded. They then read rows back
 * through separate lookup classes and compare them field by field. The other tests write sessions,
 * notice records or send-log pages themselves and read them back. beaconTags and tags turn a tag
 * list into one bracketed string, so a whole list, in order, is checked by one assertion.
 */
package jp.evvetro.android.obfuscated.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jp.evvetro.android.PPiBeacon;
import jp.evvetro.android.PPiBeaconTag;
import jp.evvetro.android.SdkTestSupport;
import jp.evvetro.android.obfuscated.dao.NotificationDataStore;
import jp.evvetro.android.obfuscated.database2.NotificationDatabase;
import jp.evvetro.android.obfuscated.factory.GeoAreaFactory;
import jp.evvetro.android.obfuscated.factory.NotificationFactory;
import jp.evvetro.android.obfuscated.model.AppleBeaconData;
import jp.evvetro.android.obfuscated.model.BeaconTag;
import jp.evvetro.android.obfuscated.model.GeoArea;
import jp.evvetro.android.obfuscated.model.GeoAreaLocation;
import jp.evvetro.android.obfuscated.model.GeoAreaTag;
import jp.evvetro.android.obfuscated.model.Notification2;
import jp.evvetro.android.obfuscated.model.SendLog;
import jp.evvetro.android.obfuscated.model.WifiData;
import jp.evvetro.android.obfuscated.remote.BeaconListTask;
import jp.evvetro.android.obfuscated.remote.BeaconListUpdater;
import jp.evvetro.android.obfuscated.remote.GeoareaFetcher;
import jp.evvetro.android.obfuscated.repository.LabelStore;
import jp.evvetro.android.obfuscated.session.BeaconType;
import jp.evvetro.android.obfuscated.session.DbSessionStorage;
import jp.evvetro.android.obfuscated.session.SessionManager;
import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each store that a job uses: what it saves (the lists as the jobs download them from the local
 * server) is read back by the reader that the jobs use, every column under the same name.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreReadBackTest {

    /**
     * The UUID of the served iBeacon list. Lookups pass it with major and minor, and beacon keys
     * are built from it as UUID_major_minor.
     */
    private static final String UUID = "6A1F3C2E-8D4B-4E7A-9C15-3B2D7E9F0A41";

    /**
     * Robolectric's application context; every store, reader and job here is given it.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private LocalServer server;

    @Before
    public void startServer() throws Exception {
        // The downloaders in these tests request their lists from this server, so it has to be
        // running before any sync call.
        server = SdkTestSupport.startServer(context);
    }

    @After
    public void stopServer() {
        // JUnit runs @After even when the test failed, so the server started in startServer is
        // always stopped.
        SdkTestSupport.stopServer(server);
    }

    /** The iBeacon list as the scan and visit jobs look it up: by UUID/major/minor and by tag id. */
    @Test
    public void beaconListIsReadBackByTheBeaconLookups() {
        // Asserting the download first separates a failed download from a failed read-back below.
        assertTrue(new BeaconListUpdater(context).updateBeaconList());

        // Major and minor are passed as strings. For beacon 100/3 the name and both tags are
        // checked, and the tags as one string, so their order counts.
        PPiBeacon beacon = BeaconRepository.getBeacon(context, UUID, "100", "3");
        assertEquals("Shelf B", beacon.getName());
        assertEquals("[bt-shelf i, bt-entrance i]", beaconTags(beacon.getTags()));

        // The fifth argument is the beacon key for 100/1, built as UUID_100_1. Coordinates are
        // compared to within 1e-9.
        AppleBeaconData data = BeaconRepository.getBeaconData(context, UUID, "100", "1", UUID + "_100_1");
        assertEquals(UUID, data.beaconUuid);
        assertEquals("Front door", data.beaconName);
        assertEquals("entrance", data.beaconProperty);
        assertEquals(35.6581, data.latitude, 1e-9);
        assertEquals(139.7017, data.longitude, 1e-9);

        // The tag lookup gives one BeaconTag per beacon that carries the tag: bt-entrance is on
        // 100/1 and 100/3, so two keys are expected, in that order.
        List<String> keys = new ArrayList<>();
        for (BeaconTag tag : BeaconRepository.getBeaconTags(context, "bt-entrance")) {
            keys.add(tag.key + " " + tag.tagName + " " + tag.beaconKind);
        }
        assertEquals(Arrays.asList(UUID + "_100_1 Entrance i", UUID + "_100_3 Entrance i"), keys);
    }

    /**
     * The PP beacon list, by product number (visits) and by beacon key (scan); the beacon
     * authentication's update of the two dates is read back the same way.
     */
    @Test
    public void ppBeaconListIsReadBackAndAuthUpdatesItsDates() {
        assertTrue(new BeaconListTask(context).syncBeaconList());
        // After a successful sync the store reports that it holds data.
        assertTrue(BeaconDataStore.hasStoredData(context));

        // Looked up by beacon key. The assertions fix which served value lands in each WifiData
        // field, e.g. the product number in wifiId and the name string in wifiUuid.
        WifiData beacon = BeaconDataStore.findBeaconDataByKey(context, "3f9a1c7e52b84d06");
        assertEquals("PPB0000001A", beacon.wifiId);
        assertEquals("Counter beacon", beacon.wifiUuid);
        assertEquals("counter", beacon.bssid);
        assertEquals("a71e0c94d2b35f68", beacon.visibility);
        assertEquals("2024-01-15 10:00:00", beacon.tagId);
        assertEquals("2024-01-15 10:00:05", beacon.tagName);
        assertEquals(35.6584, beacon.latitude, 1e-9);
        assertEquals("[pbt-counter Counter p]", tags(beacon.tags));

        // Only wifiId and the two date fields are set. The id is given in lower case, yet the row
        // found below by the upper-case id shows the new dates, so the save matched it.
        WifiData answer = new WifiData();
        answer.wifiId = "ppb0000002b";
        answer.tagId = "2024-02-01 09:00:00";
        answer.tagName = "2024-02-01 09:00:01";
        assertTrue(BeaconDataStore.saveBeacon(context, answer));
        WifiData updated = BeaconDataStore.findBeaconData(context, "PPB0000002B");
        // wifiName and the tags, not set in the answer, keep their stored values, so saveBeacon
        // changes only the two dates and does not replace the row.
        assertEquals("c42d8e1f07a6b935", updated.wifiName);
        assertEquals("2024-02-01 09:00:00", updated.tagId);
        assertEquals("2024-02-01 09:00:01", updated.tagName);
        assertEquals("[pbt-counter Counter p]", tags(updated.tags));
    }

    /** The geo-area list as the geofence jobs read it: by area id, and the areas near a point. */
    @Test
    public void geoAreaListIsReadBackByAreaId() {
        assertTrue(new GeoareaFetcher(context).fetchGeoareas());

        // Area 1002 is read by id: its name, shape type 2 and two of its bounds.
        GeoArea park = GeoAreaFactory.openGeoAreaReader(context).findPlace(context, 1002);
        assertEquals("Riverside park", park.name);
        assertEquals(2, park.shapeType);
        assertEquals(35.6990, park.northEastLat, 1e-9);
        assertEquals(139.7420, park.southWestLon, 1e-9);
        // Tags and corner points are read by separate readers, each keyed by the same area id.
        List<GeoAreaTag> parkTags = GeoAreaFactory.openGeoAreaTagReader(context).getTags(context, 1002);
        assertEquals("gt-park Park", parkTags.get(0).tagId + " " + parkTags.get(0).tagName);
        // Area 1002 has five stored points; the third is checked for its latitude.
        List<GeoAreaLocation> corners = GeoAreaFactory.openGeoAreaLocationReader(context).getEntriesByType(context, 1002);
        assertEquals(5, corners.size());
        assertEquals(35.6960, corners.get(2).latitude, 1e-9);

        Location station = new Location("test");
        station.setLatitude(35.6812);
        station.setLongitude(139.7671);
        // findNearbySpots returns areas around the point with locations and tags already filled
        // in. The first is expected to be area 1001, with radius 200 and tag gt-station.
        List<GeoArea> near = NearbySpotFinder.findNearbySpots(context, station);
        GeoArea square = near.get(0);
        assertEquals(1001, square.areaId);
        assertEquals(200, square.locations.get(0).radius);
        assertEquals("gt-station", square.tags.get(0).tagId);
    }

    /** Visit sessions as SessionManager keeps them: replaced by key, deleted by a false flag. */
    @Test
    public void sessionsAreReadBackAndDeleted() {
        // The three-argument form carries the linked tag keys, and the dates are set so their
        // round trip can be checked.
        SessionManager.Session wifi = new SessionManager.Session(BeaconType.WIFI, "w-001", Arrays.asList("wt-cafe", "wt-office"));
        wifi.id = "s-1";
        wifi.arrivedAt = new Date(1700000000000L);
        wifi.lastSightAt = new Date(1700000300000L);
        // The two-argument form is used for the tag session, marked by tagged = true.
        SessionManager.Session tag = new SessionManager.Session(BeaconType.WIFI, "wt-cafe");
        tag.id = "s-2";
        tag.tagged = true;
        DbSessionStorage storage = new DbSessionStorage();
        // Each pair's Boolean chooses the change: true saves the session, false deletes it. Both
        // saves go in one call.
        ArrayList<Pair<Boolean, SessionManager.Session>> changes = new ArrayList<>();
        changes.add(new Pair<>(true, wifi));
        changes.add(new Pair<>(true, tag));
        storage.saveSessions(context, changes);

        List<SessionManager.Session> loaded = storage.loadSessions(context);
        assertEquals(2, loaded.size());
        // The load order is not relied on: the Wi-Fi session is picked as the one that is not
        // tagged.
        SessionManager.Session read = loaded.get(0).tagged ? loaded.get(1) : loaded.get(0);
        assertEquals("s-1 w-001 WIFI [wt-cafe, wt-office]",
                read.id + " " + read.key + " " + read.beaconType + " " + read.linkedKeys);
        assertEquals(wifi.arrivedAt, read.arrivedAt);
        assertEquals(wifi.lastSightAt, read.lastSightAt);

        // The same list is reused with one false pair, so only the tag session is deleted and one
        // session is left.
        changes.clear();
        changes.add(new Pair<>(false, tag));
        storage.saveSessions(context, changes);
        assertEquals(1, storage.loadSessions(context).size());
    }

    /** A tag session two Wi-Fi sessions share departs with the last of them, across a restart. */
    @Test
    public void sharedTagSessionDepartsAfterRestart() {
        SessionManager running = new SessionManager();
        // Both Wi-Fi sessions link wt-cafe. Departing w-001 yields one transition, since w-002
        // still holds the tag.
        running.updateSessions(context, Arrays.asList(
                new SessionManager.Session(BeaconType.WIFI, "w-001", Arrays.asList("wt-cafe")),
                new SessionManager.Session(BeaconType.WIFI, "w-002", Arrays.asList("wt-cafe"))));
        assertEquals(1, running.departSessions(context, Arrays.asList(new SessionManager.Session(BeaconType.WIFI, "w-001"))).size());

        // A fresh SessionManager models the restart. Departing w-002, the last holder of wt-cafe,
        // yields two transitions, the second being the tagged wt-cafe session.
        List<SessionManager.SessionTransition> departed = new SessionManager().departSessions(context,
                Arrays.asList(new SessionManager.Session(BeaconType.WIFI, "w-002")));
        assertEquals(2, departed.size());
        assertEquals("wt-cafe", departed.get(1).session.key);
        assertTrue(departed.get(1).session.tagged);
    }

    /** A notice's display record as the notification job writes it: inserted once, then updated. */
    @Test
    public void noticeRecordIsReadBackAndUpdated() {
        SendLog record = new SendLog();
        record.log = "n-1";
        record.faultCount = 1;
        record.logType = "wt-cafe";
        record.timestamp = "2024-03-01";
        LabelStore writer = NotificationFactory.openNotificationWriter(context);
        // The record is inserted through the writer, then read back by its log id, n-1.
        assertTrue(writer.saveLabels(context, Arrays.asList(record)));

        SendLog read = NotificationFactory.openNotificationReader(context).getLabel(context, "n-1");
        assertEquals("n-1 1 wt-cafe 2024-03-01", read.log + " " + read.faultCount + " " + read.logType + " " + read.timestamp);
        // faultCount goes from 1 to 2 and detail is set, then the record is passed to
        // deleteLabels. The next read shows both changes, so this call updated the stored record.
        read.faultCount++;
        read.detail = "2024/03/01 10:00:00.000";
        assertTrue(NotificationFactory.openNotificationWriter(context).deleteLabels(context, Arrays.asList(read)));

        SendLog again = NotificationFactory.openNotificationReader(context).getLabel(context, "n-1");
        assertEquals(2, again.faultCount);
        assertEquals("2024/03/01 10:00:00.000", again.detail);
        // An id that was never saved gives null, not an empty record.
        assertNull(NotificationFactory.openNotificationReader(context).getLabel(context, "n-2"));

        // An update that fails (here on a read-only handle) is reported, not taken as saved.
        SQLiteDatabase readOnly = SQLiteDatabase.openDatabase(
                NotificationDatabase.getInstance(context).getDatabaseName(), null, SQLiteDatabase.OPEN_READONLY);
        // The handle is opened on the same file as the factory's database, found by its name.
        assertFalse(new NotificationDataStore(readOnly).deleteLabels(context, Arrays.asList(again)));
        // This handle was opened here, outside the factory, so the test closes it.
        readOnly.close();
    }

    /** The daily purge of the send log removes only the pages at the fault-count limit it is given. */
    @Test
    public void sendLogPurgeKeepsPagesBelowTheLimit() {
        // Two pages share tagId visit, so getPagesByKey finds both. They differ in notificationId
        // (n=2, n=3) and in notifiedCount (2, 3).
        for (int faults = 2; faults <= 3; faults++) {
            Notification2 page = new Notification2();
            page.notificationId = "?cp_type=visit&n=" + faults;
            page.tagId = "visit";
            page.notifiedCount = faults;
            RecordStore.saveNotification(context, page);
        }
        // The cutoff is far in the future, so the limit alone decides: the page with count 3 is at
        // limit 3 and goes, and the page with count 2 stays.
        assertTrue(RecordStore.deleteStalePages(context, "9999/12/31 23:59:59.999", 3));

        List<Notification2> left = RecordStore.getPagesByKey(context, "visit");
        assertEquals(1, left.size());
        assertEquals("?cp_type=visit&n=2", left.get(0).notificationId);
    }

    /**
     * Prints each tag as "id kind" and joins them with List.toString, e.g. "[bt-shelf i,
     * bt-entrance i]"; an empty list gives "[]".
     */
    private static String beaconTags(List<PPiBeaconTag> tags) {
        List<String> text = new ArrayList<>();
        for (PPiBeaconTag tag : tags) {
            text.add(tag.getTagId() + " " + tag.getTagKind());
        }
        return text.toString();
    }

    /**
     * Same as beaconTags but for BeaconTag, adding the tag name between id and kind.
     */
    private static String tags(List<BeaconTag> tags) {
        List<String> text = new ArrayList<>();
        for (BeaconTag tag : tags) {
            text.add(tag.tagId + " " + tag.tagName + " " + tag.beaconKind);
        }
        return text.toString();
    }
}
