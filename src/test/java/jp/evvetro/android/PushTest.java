/*
 * Checks the SDK's push handling against the local server: registration of the built-in sender and
 * of an app sender, the device token that reaches the server, and how received messages are split
 * between a shown notification and forwarding to the app's receiver. Before each test, setUp
 * reroutes the SDK's receiver, starts the server and the SDK, and registers the app's receiver.
 */
package jp.evvetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.evvetro.android.notification.time.PPTimeNotificationReceiver;
import jp.evvetro.android.notification.time.PPTimeNotificationService;
import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

/** Push registration for the built-in and the app's senders, and received messages. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /** The app's own receiver for its sender's messages. */
    public static class AppReceiver extends BroadcastReceiver {
        /**
         * Shared by all tests and cleared in setUp, so it holds only the current test's intents.
         */
        static final List<Intent> received = new ArrayList<>();

        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    }

    /**
     * The SDK's receiver as the platform routes to it: Robolectric also hands an explicit
     * broadcast for another class to every receiver whose filter matches, so the copies that the
     * SDK forwards to the app's receiver would come back to it, again and again.
     */
    public static class RoutedReceiver extends PPTimeNotificationReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents with a component set are explicit copies addressed elsewhere and are
            // dropped; only broadcasts without one reach the SDK's code.
            if (intent.getComponent() == null) {
                super.onReceive(context, intent);
            }
        }
    }

    private final Application context = RuntimeEnvironment.getApplication();
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        AppReceiver.received.clear();
        // Each registered SDK receiver is swapped for a RoutedReceiver with the same filter,
        // before the SDK is started.
        for (ShadowApplication.Wrapper wrapper : Shadows.shadowOf(context).getRegisteredReceivers()) {
            if (wrapper.broadcastReceiver instanceof PPTimeNotificationReceiver) {
                context.unregisterReceiver(wrapper.broadcastReceiver);
                context.registerReceiver(new RoutedReceiver(), wrapper.intentFilter);
            }
        }
        server = SdkTestSupport.startServer(context);
        SdkTestSupport.startSdk(context);
        // No test sends this action, so the receiver gets only broadcasts that name its class.
        context.registerReceiver(new AppReceiver(), new IntentFilter("only.explicit.intents"));
    }

    @After
    public void tearDown() {
        SdkTestSupport.stopServer(server);
    }

    @Test
    public void registrationIdsAreStoredAndSent() throws Exception {
        // The built-in sender's registration must already have reached the server.
        String builtIn = lastDeviceToken();
        assertNotNull(builtIn);

        HashMap<String, Class<? extends BroadcastReceiver>> senders = new HashMap<>();
        senders.put("app-sender", AppReceiver.class);
        PPSDKManager.registerSenderIdOfGCM(context, senders);
        SdkTestSupport.settle();

        String both = lastDeviceToken();
        // Adding the app sender sends a new token, and the app's receiver must have got that same
        // token as registration_id.
        assertNotEquals(builtIn, both);
        assertTrue(AppReceiver.received.stream().anyMatch(i -> both.equals(i.getStringExtra("registration_id"))));
    }

    @Test
    public void messagesOfTheBuiltInSenderAreShownOthersForwarded() throws Exception {
        HashMap<String, Class<? extends BroadcastReceiver>> senders = new HashMap<>();
        senders.put("app-sender", AppReceiver.class);
        PPSDKManager.registerSenderIdOfGCM(context, senders);
        SdkTestSupport.settle();
        AppReceiver.received.clear();

        // The first message should be shown as a notification, the second forwarded to
        // AppReceiver.
        context.sendBroadcast(message("YOUR_GCM_SENDER_ID"));
        context.sendBroadcast(message("app-sender"));
        SdkTestSupport.settle();
        // Robolectric only records the SDK's service start, so the test builds the service from
        // that intent and runs its start command.
        Intent serviceStart = Shadows.shadowOf(context).getNextStartedService();
        Robolectric.buildService(PPTimeNotificationService.class, serviceStart).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for the notification under the id the test expects, the message's notice id 301
        // plus 777777.
        SdkTestSupport.await(() -> Shadows.shadowOf(manager).getNotification(301 + 777777) != null);
        // Only the app sender's message was forwarded.
        assertEquals(1, AppReceiver.received.size());
        assertEquals("app-sender", AppReceiver.received.get(0).getStringExtra("from"));
    }

    private Intent message(String from) {
        // A push message for this package, with the given sender, a notice id, a title, a text and
        // a link.
        return new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setPackage(context.getPackageName())
                .putExtra("from", from)
                .putExtra("pp2_asns_notice_id", "301")
                .putExtra("title", "Sale")
                .putExtra("message", "Everything half price today.")
                .putExtra("url", "https://shop.example/sale");
    }

    /** The device token of the last push registration the server received. */
    private String lastDeviceToken() {
        String token = null;
        // Later requests replace earlier ones, so the last registration wins; the result is null
        // when none was made.
        for (LocalServer.Request request : server.requests()) {
            if (request.path.equals("/asns/user/input")) {
                // Takes the device_token value out of the JSON body; a body without that field is
                // returned whole.
                token = request.body.replaceAll(".*\"device_token\":\"([^\"]*)\".*", "$1");
            }
        }
        return token;
    }
}
