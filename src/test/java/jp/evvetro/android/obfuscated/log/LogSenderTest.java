/*
 * Calls LogSender.sendEntries directly against the local server. Each Notification2 page carries
 * the query string to send in notificationId. The result pair holds the page ids to treat as done
 * and a "true" or "false" string.
 */
package jp.evvetro.android.obfuscated.log;

import static org.junit.Assert.assertEquals;

import android.util.Pair;

import java.util.Arrays;
import java.util.List;

import jp.evvetro.android.SdkTestSupport;
import jp.evvetro.android.obfuscated.model.Notification2;
import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogSenderTest {

    private LocalServer server;

    @Before
    public void startServer() throws Exception {
        server = SdkTestSupport.startServer(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() {
        SdkTestSupport.stopServer(server);
    }

    /** Pages answered 2xx come back as sent; when none is, all come back "false" to be retried. */
    @Test
    public void sentPagesAreThoseAnswered2xx() {
        // Page 3, the error query, is answered 2xx and page 4 is not, so only id 3 comes back,
        // with "true". The first request shows the page went to /log with its query parsed.
        Pair<List<Long>, String> result = LogSender.sendEntries(
                Arrays.asList(page(3, "?cp_type=error&error_code=3"), page(4, "?os=android")));
        assertEquals(Arrays.asList(3L), result.first);
        assertEquals("true", result.second);
        assertEquals("/log", server.requests().get(0).path);
        assertEquals("3", server.requests().get(0).query.get("error_code"));

        // Neither page succeeds, yet both ids 4 and 5 are returned, and only "false" tells the
        // caller to keep them.
        result = LogSender.sendEntries(Arrays.asList(page(4, "?os=android"), page(5, "?os=android")));
        assertEquals(Arrays.asList(4L, 5L), result.first);
        assertEquals("false", result.second);
    }

    /**
     * Only the id and the query are set; nothing else on the page is needed for sending.
     */
    private static Notification2 page(int id, String query) {
        Notification2 page = new Notification2();
        page.id = id;
        page.notificationId = query;
        return page;
    }
}
