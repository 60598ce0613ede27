/*
 * Checks the batch schedule that starting the SDK sets up: its alarm and the jobs TaskScheduler
 * holds. It also checks that running the batches a day later uploads the stored click page and
 * repeats the token and Wi-Fi list requests. Waiting is left to SdkTestSupport.settle and await,
 * and count tallies recorded requests by path.
 */
package jp.evvetro.android.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import jp.evvetro.android.PPSDKClickUserAppNotificationListener;
import jp.evvetro.android.PPSDKManager;
import jp.evvetro.android.PPSettingsManager;
import jp.evvetro.android.SdkTestSupport;
import jp.evvetro.android.obfuscated.database.RecordStore;
import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The batch schedule, made at start and run by its alarm through PPScheduleReceiver. */
@RunWith(RobolectricTestRunner.class)
public class BatchScheduleTest {

    /**
     * The action of the schedule alarm, by which SdkTestSupport.alarm finds it.
     */
    private static final String SCHEDULE_ALARM = "jp.pp.android.schedulemanager.update.time";

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * The click calls need a listener; this one ignores the error code.
     */
    private final PPSDKClickUserAppNotificationListener clickListener = errorCode -> { };
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.startServer(context);
    }

    @After
    public void tearDown() {
        SdkTestSupport.stopServer(server);
    }

    @Test
    public void batchesAreScheduledOnce() throws Exception {
        SdkTestSupport.startSdk(context);
        long firstRun = SdkTestSupport.alarm(context, SCHEDULE_ALARM).triggerAtTime;
        // The pause gives a second schedule a chance to get a later trigger time, so an equal time
        // shows the first alarm was kept.
        Thread.sleep(20);
        SdkTestSupport.startSdk(context);

        assertEquals(firstRun, SdkTestSupport.alarm(context, SCHEDULE_ALARM).triggerAtTime);
        TaskScheduler scheduler = TaskScheduler.getInstance(context);
        assertTrue(scheduler.hasJob(new DateBatchTask().getName()));
        assertTrue(scheduler.hasJob(new ThreeHourBatchTask().getName()));
        assertTrue(scheduler.hasJob(new PrepareFeedbackTask().getName()));
    }

    @Test
    public void dueBatchesRefreshTokenSyncListsAndUploadLogs() throws Exception {
        SdkTestSupport.startSdk(context);
        PPSDKManager.startWifiDetection(context);
        // Of the two clicks, one page is still stored before the batch runs. The final count of 2
        // CLICK_APP requests shows each click reached the server once.
        PPSettingsManager.setSendLogClick(context, 3600);
        PPSDKManager.didClickUserAppNotification(context, "11", clickListener);
        SdkTestSupport.settle();
        PPSDKManager.didClickUserAppNotification(context, "12", clickListener);
        SdkTestSupport.settle();
        assertEquals(1, RecordStore.getAllPages(context).size());
        // Counts are taken before the batch, so await can tell new requests from those made at
        // start.
        long tokens = count("/api/gettoken/");
        long wifiLists = count("/app-demo/wifi/wifi_list.json.gz");

        SdkTestSupport.runBatchesADayLater(context);

        // Waits until all three hold: the page was uploaded and removed, and new token and list
        // requests were made.
        SdkTestSupport.await(() -> RecordStore.getAllPages(context).isEmpty()
                && count("/api/gettoken/") > tokens && count("/app-demo/wifi/wifi_list.json.gz") > wifiLists);
        assertEquals(2, server.requests().stream().filter(r -> "CLICK_APP".equals(r.query.get("cp_act"))).count());
    }

    private long count(String path) {
        return server.requests().stream().filter(r -> r.path.equals(path)).count();
    }
}
