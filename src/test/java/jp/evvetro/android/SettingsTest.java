/*
 * Exercises PPSettingsManager against the local server: user data and the app value, the
 * notification switch and small icon, and the interval for sending geo-start logs. For each test,
 * setUp starts the server (which also resets the SDK) and then the SDK itself. tearDown drains the
 * log thread before stopping the server, so one test's uploads never reach the next test's server.
 */
package jp.evvetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.util.List;

import jp.co.calnonex.crystalwallpaperfree.R;
import jp.evvetro.android.obfuscated.log.EventTracker;
import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Settings and user data through PPSettingsManager. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final PPNotificationListener noticeListener = new PPNotificationListener() {
        @Override
        public void onFailureNotice(int errorCode) {
        }

        @Override
        public void didReceiveExtraDataNotifications(List<PPNotification> notifications) {
        }
    };
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.startServer(context);
        SdkTestSupport.startSdk(context);
    }

    @After
    public void tearDown() {
        SdkTestSupport.stopServer(server);
    }

    @Test
    public void userDataAndUserIdAreStoredAndSent() throws Exception {
        PPSettingsManager.setUserDataWithKey(context, "gender", "f");
        PPSettingsManager.setAppValue(context, "user42");

        assertEquals("f", PPSettingsManager.getUserDataWithKey(context, "gender"));
        assertEquals("user42", PPSettingsManager.getAppValue(context));
        // No settle comes before these checks, so the setters have already sent their upload to
        // /asns/user/input when they return.
        assertTrue(lastUserInput().contains("\"member_id\":\"user42\""));
        assertTrue(lastUserInput().contains("\"Preset\":{\"gender\":[\"f\"]}"));
        // The setter refuses the value f-1 by throwing IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> PPSettingsManager.setUserDataWithKey(context, "gender", "f-1"));

        PPSettingsManager.clearUserData(context);
        assertTrue(PPSettingsManager.getUserDataHash(context).isEmpty());
        // After the clear, the upload carries an empty Preset map.
        assertTrue(lastUserInput().contains("\"Preset\":{}"));
    }

    @Test
    public void notificationSettingsChangeWhatIsShown() throws Exception {
        // With notifications switched off, the tag call still runs, but notice 101 is never put in
        // the bar.
        PPSettingsManager.setIsActiveNotification(context, false);
        PPSDKManager.sendTagNotification(context, new PPWifiTag("wt-cafe", "Cafe"), noticeListener);
        SdkTestSupport.settle();
        assertNull(shown(101));

        PPSettingsManager.setIsActiveNotification(context, true);
        // The icon set here must be the posted notification's small icon once notifications are
        // back on.
        PPSettingsManager.setNotificationSmallIcon(context, R.drawable.crystal01);
        PPSDKManager.sendTagNotification(context, new PPWifiTag("wt-cafe", "Cafe"), noticeListener);
        SdkTestSupport.settle();
        assertEquals(R.drawable.crystal01, shown(101).getSmallIcon().getResId());
    }

    @Test
    public void geoStartLogsWaitForTheirSendInterval() throws Exception {
        // With the interval at 3600, the second of two back-to-back geo starts falls inside it, so
        // only one servicestart_geo request reaches the server.
        PPSettingsManager.setSendLogGeoAreaStart(context, 3600);
        for (int i = 0; i < 2; i++) {
            EventTracker.sendGeoStart(context);
            // Drains after each start, so that each log is both stored and uploaded before the
            // next one is made.
            SdkTestSupport.drainLogThread();
        }
        assertEquals(1, server.requests().stream().filter(r -> "servicestart_geo".equals(r.query.get("cp_proximity"))).count());
    }

    private Notification shown(int noticeId) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Bar notifications are posted under the notice id plus 777777; for example, notice 101 is
        // looked up as 777878.
        return Shadows.shadowOf(manager).getNotification(noticeId + 777777);
    }

    private String lastUserInput() {
        // Keeps the body of the last /asns/user/input request seen, or null if there was none.
        String body = null;
        for (LocalServer.Request request : server.requests()) {
            if (request.path.equals("/asns/user/input")) {
                body = request.body;
            }
        }
        return body;
    }
}
