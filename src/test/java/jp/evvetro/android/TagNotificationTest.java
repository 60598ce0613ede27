/*
 * Checks tag notifications end to end. The SDK fetches a tag's notice list from the local server,
 * posts bar notifications, passes app-data notices to the listener and broadcasts
 * PP_NOTIFICATION_ACTION intents, while segment and frequency rules decide what is shown. setUp
 * starts the server and the SDK and then clears events, so each test sees only its own callbacks.
 * Both listeners append to that one list in call order. Assertions run after settle and read the
 * Robolectric shadows of NotificationManager and the Application (posted notifications,
 * broadcasts, started activities) as well as the server's request log.
 */
package jp.evvetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import jp.evvetro.android.notification.PPNotificationService;
import jp.evvetro.android.obfuscated.database2.NotificationDatabase;
import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Tag notifications from the server's notice lists, and clicks on them. */
@RunWith(RobolectricTestRunner.class)
public class TagNotificationTest {

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Shared by both listeners, so a single list records notice failures, data notices and start
     * results in the order they arrive.
     */
    private final List<String> events = new ArrayList<>();
    private final PPNotificationListener noticeListener = new PPNotificationListener() {
        @Override
        public void onFailureNotice(int errorCode) {
            events.add("failure " + errorCode);
        }

        @Override
        public void didReceiveExtraDataNotifications(List<PPNotification> notifications) {
            for (PPNotification notification : notifications) {
                events.add("data " + notification.getNotificationId() + " " + notification.getTitle());
            }
        }
    };
    private final PPSDKManagerListener startListener = new PPSDKManagerListener() {
        @Override
        public void onSuccessServiceStart() {
            events.add("success");
        }

        @Override
        public void onFailureServiceStart(int errorCode) {
            events.add("failure " + errorCode);
        }
    };
    /**
     * The tests below expect this tag's notice list to hold notices 101, 102, 103 and 104.
     */
    private final PPWifiTag cafe = new PPWifiTag("wt-cafe", "Cafe");
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.startServer(context);
        PPSDKManager.serviceStartWithAppId(context, "app-demo", startListener);
        SdkTestSupport.settle();
        // Drops the start's own success entry.
        events.clear();
    }

    @After
    public void tearDown() {
        SdkTestSupport.stopServer(server);
    }

    @Test
    public void tagNotificationShowsNoticesAndHandsAppDataToListener() throws Exception {
        PPSDKManager.sendTagNotification(context, cafe, noticeListener);
        SdkTestSupport.settle();

        // The notice list is fetched from a path built from the app id and the tag id.
        assertTrue(server.requests().stream().anyMatch(r -> r.path.equals("/app-demo/notice/wifi_tag_id/wt-cafe/notice_list.json.gz")));
        assertEquals("Coffee of the day", title(shown(101)));
        assertNotNull(shown(103));
        // Of this tag's notices, only 102 reaches the listener as data, and it carries its title.
        assertEquals(List.of("data 102 Menu update"), events);
        Intent broadcast = lastBroadcast();
        assertEquals("PUSH_NOTIFICATION", broadcast.getStringExtra("notification_action_type"));
    }

    @Test
    public void segmentAndFrequencyRulesDecideWhatIsShown() throws Exception {
        PPSDKManager.sendTagNotification(context, cafe, noticeListener);
        SdkTestSupport.settle();
        // Notice 104 needs gender f user data. cancelAll empties the bar, so the next round's
        // checks see only what that round posts.
        assertNull("no gender=f user data yet", shown(104));
        notificationManager().cancelAll();

        PPSettingsManager.setUserDataWithKey(context, "gender", "f");
        PPSDKManager.sendTagNotification(context, cafe, noticeListener);
        SdkTestSupport.settle();

        assertNotNull(shown(104));
        assertNotNull(shown(101));
        // Notice 103 was shown once in the first round, so this round holds it back.
        assertNull("103 is limited to one showing", shown(103));

        // Deletes every row of notification_data before the third round.
        NotificationDatabase.getInstance(context).getWritableDatabase().delete("notification_data", null, null);
        PPSDKManager.sendTagNotification(context, cafe, noticeListener);
        SdkTestSupport.settle();
        assertNull("its last date still counts one showing without its row", shown(103));
    }

    @Test
    public void aNoticeWithABadIdFailsTheTagNotification() throws Exception {
        // wt-broken's list holds a notice with a bad id, so the whole tag call fails with 1003 and
        // no notification is posted.
        PPSDKManager.sendTagNotification(context, new PPWifiTag("wt-broken", "Broken"), noticeListener);
        SdkTestSupport.settle();

        assertEquals(List.of("failure 1003"), events);
        assertTrue(Shadows.shadowOf(notificationManager()).getAllNotifications().isEmpty());
    }

    @Test
    public void wifiNotificationRunsTheTagsOfAListedBssid() throws Exception {
        PPSDKManager.startWifiDetection(context);
        SdkTestSupport.settle();
        // Both calls are queued before a single settle. The listed BSSID runs its tags, reports
        // success and posts 101, while the unlisted one fails with 1001, and events keeps that
        // order.
        PPSDKManager.callNotificationForWifi(context, "02:1a:2b:3c:4d:01", startListener);
        PPSDKManager.callNotificationForWifi(context, "02:00:00:00:00:99", startListener);
        SdkTestSupport.settle();

        assertEquals(List.of("success", "failure 1001"), events);
        assertNotNull(shown(101));
    }

    @Test
    public void tappingANoticeOpensItsUrlAndLogsTheClick() throws Exception {
        PPSDKManager.sendTagNotification(context, cafe, noticeListener);
        SdkTestSupport.settle();

        // Runs the intent saved in notice 101's PendingIntent straight through
        // PPNotificationService, the way a tap would deliver it.
        Intent tap = Shadows.shadowOf(shown(101).contentIntent).getSavedIntent();
        Robolectric.buildService(PPNotificationService.class, tap).create().startCommand(0, 1);
        SdkTestSupport.settle();

        Intent opened = Shadows.shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://shop.example/coffee", opened.getDataString());
        assertEquals("OPEN_NOTIFICATION", lastBroadcast().getStringExtra("notification_action_type"));
        // The click is logged with cp_act CLICK and the notice's id in cp_nid.
        assertTrue(server.requests().stream().anyMatch(r -> "CLICK".equals(r.query.get("cp_act")) && "101".equals(r.query.get("cp_nid"))));
    }

    @Test
    public void appNotificationClickIsLoggedOrRefused() throws Exception {
        List<Integer> failures = new ArrayList<>();
        // A numeric id is logged as CLICK_APP, while not-an-id is refused with 1001; the failure
        // list holds only that code.
        PPSDKManager.didClickUserAppNotification(context, "555", failures::add);
        PPSDKManager.didClickUserAppNotification(context, "not-an-id", failures::add);
        SdkTestSupport.settle();

        assertEquals(List.of(1001), failures);
        assertTrue(server.requests().stream().anyMatch(r -> "CLICK_APP".equals(r.query.get("cp_act")) && "555".equals(r.query.get("cp_nid"))));
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The bar notification of a notice id, or null. */
    private Notification shown(int noticeId) {
        // Uses the same offset as SettingsTest: notice id plus 777777.
        return Shadows.shadowOf(notificationManager()).getNotification(noticeId + 777777);
    }

    private static String title(Notification notification) {
        // Reads the title the notification keeps in its extras.
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }

    private Intent lastBroadcast() {
        // Keeps the last broadcast with the SDK's notification action, or null if there was none.
        Intent last = null;
        for (Intent intent : Shadows.shadowOf(context).getBroadcastIntents()) {
            if ("jp.evvetro.android.notification.PP_NOTIFICATION_ACTION".equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }
}
