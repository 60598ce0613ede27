/*
 * Drives EventTracker.reportError and checks two things: the error requests that reach the local
 * server, and the pages left in RecordStore. After each report the test calls drainLogThread
 * before asserting anything. logs picks out the server's recorded requests whose cp_type matches,
 * keeping their query maps in arrival order.
 */
package jp.evvetro.android.obfuscated.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.evvetro.android.PPSettingsManager;
import jp.evvetro.android.SdkTestSupport;
import jp.evvetro.android.obfuscated.database.RecordStore;
import jp.evvetro.android.obfuscated.settings.LogData;
import jp.evvetro.android.obfuscated.settings.PrefsHelper;
import jp.evvetro.android.tasks.ThreadDispatcher;
import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventTrackerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private LocalServer server;

    @Before
    public void startServer() throws Exception {
        server = SdkTestSupport.startServer(context);
    }

    @After
    public void stopServer() {
        SdkTestSupport.stopServer(server);
    }

    /** An error report is stored as a send-log page, which LogSender uploads and then deletes. */
    @Test
    public void reportedErrorIsStoredThenUploaded() throws Exception {
        // Once drained, the page has been stored and uploaded. The server saw one error request
        // with the exception's class name and message, and the page table is empty again.
        EventTracker.reportError(context, new IOException("disk full"));
        drainLogThread();

        List<Map<String, String>> logs = logs("error");
        assertEquals(1, logs.size());
        assertEquals("ppm2_error", logs.get(0).get("cp_act"));
        assertEquals("java.io.IOException", logs.get(0).get("error_name"));
        assertEquals("disk full", logs.get(0).get("error_message"));
        assertTrue(RecordStore.getAllPages(context).isEmpty());
    }

    /** While the server has stopped error logs, nothing is stored or sent. */
    @Test
    public void stoppedErrorLogsAreDropped() throws Exception {
        // With pp_error_log set in pp_permission_data, the report leaves neither a request nor a
        // stored page.
        PrefsHelper.putBoolean(context, "pp_permission_data", "pp_error_log", true);
        EventTracker.reportError(context, new IOException("disk full"));
        drainLogThread();

        assertTrue(logs("error").isEmpty());
        assertTrue(RecordStore.getAllPages(context).isEmpty());
    }

    /** Past the day's limit count, an error log is stored once the interval has passed since the last. */
    @Test
    public void errorLogsPastTheDayLimitWaitForTheInterval() throws Exception {
        // With a daily limit of 2, the third of the three reports below is not stored, so only 2
        // error requests arrive.
        PPSettingsManager.setNoticeErrorLimitCountPerDay(context, 2);
        PPSettingsManager.setNoticeErrorIntervalTime(context, 3600);
        PPSettingsManager.setSendLogError(context, 0);
        for (int i = 0; i < 3; i++) {
            EventTracker.reportError(context, new IOException("disk full"));
            drainLogThread();
        }
        assertEquals(2, logs("error").size());

        // Backdates ppm2_error_stored by 3601 seconds, one past the 3600-second interval, so the
        // next report is stored. The one after it falls inside the interval again, giving 3
        // requests in all rather than 4.
        LogData.putLong(context, "ppm2_error_stored", System.currentTimeMillis() - 3601 * 1000L);
        for (int i = 0; i < 2; i++) {
            EventTracker.reportError(context, new IOException("disk full"));
            drainLogThread();
        }
        assertEquals(3, logs("error").size());
    }

    /**
     * Reads the whole request history each time, so counts cover everything since the server
     * started.
     */
    private List<Map<String, String>> logs(String type) {
        List<Map<String, String>> logs = new ArrayList<>();
        for (LocalServer.Request request : server.requests()) {
            if (type.equals(request.query.get("cp_type"))) {
                logs.add(request.query);
            }
        }
        return logs;
    }

    /** Waits for the log thread's queue, twice: storing a page queues its upload behind it. */
    private static void drainLogThread() throws InterruptedException {
        // Posting a latch countdown onto the log queue and waiting for it returns once the queue
        // reaches it. The 20-second limit fails the test instead of hanging it.
        for (int i = 0; i < 2; i++) {
            final CountDownLatch done = new CountDownLatch(1);
            ThreadDispatcher.getInstance().postLog(done::countDown);
            assertTrue(done.await(20, TimeUnit.SECONDS));
        }
    }
}
