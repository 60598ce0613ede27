/*
 * Drives PPSDKManager's start, stop and remote-stop paths against a LocalServer that serves a
 * per-test copy of stubs/data, so a test can rewrite apps.json without touching the shared stubs.
 * Each test calls the SDK and then SdkTestSupport.settle or await, so the SDK threads and the main
 * looper finish their queued work before the assertions read the recorded callbacks, the SDK's
 * started flags or the server's request log. setUp resets the SDK's static state before starting
 * the server. The server address reaches the SDK through the pp.server.url system property, which
 * tearDown clears.
 */
package jp.evvetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

/** Service start and stop through PPSDKManager, against the local server. */
@RunWith(RobolectricTestRunner.class)
public class ServiceStartTest {

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Callbacks in arrival order, as "success" or "failure <code>", so a test compares the whole
     * sequence and catches any extra or missing callback.
     */
    private final List<String> results = new ArrayList<>();
    private final PPSDKManagerListener listener = new PPSDKManagerListener() {
        @Override
        public void onSuccessServiceStart() {
            results.add("success");
        }

        @Override
        public void onFailureServiceStart(int errorCode) {
            results.add("failure " + errorCode);
        }
    };
    /**
     * JUnit deletes this folder after each test, so an apps.json rewritten by one test never
     * reaches another.
     */
    @Rule
    public final TemporaryFolder data = new TemporaryFolder();
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        // Resets before the server starts, so no singleton still holds the previous test's
        // Application or HTTP client.
        SdkTestSupport.reset();
        // The path is relative, so it resolves against the working directory; if stubs/data is
        // absent, listFiles returns null and the loop throws NullPointerException.
        for (File file : new File("stubs/data").listFiles()) {
            Files.copy(file.toPath(), new File(data.getRoot(), file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        server = LocalServer.start(0, data.getRoot());
        // Set before any start call, because the SDK sends its requests to this address.
        System.setProperty("pp.server.url", server.baseUrl());
    }

    @After
    public void tearDown() {
        // Cleared before the stop, so a later test never sees this test's address.
        System.clearProperty("pp.server.url");
        server.stop();
    }

    @Test
    public void startGetsTokenThenStopClearsStartedState() throws Exception {
        PPSDKManager.serviceStartWithAppId(context, "app-demo", listener);
        // settle returns only once the SDK threads and the main looper are idle, so by now the
        // listener has been called.
        SdkTestSupport.settle();

        assertEquals(List.of("success"), results);
        assertTrue(PPSDKManager.isServiceStarted(context));
        assertTrue(server.requests().stream().anyMatch(r -> r.path.equals("/api/gettoken/") && r.body.contains("app-demo")));

        PPSDKManager.serviceStop(context);
        SdkTestSupport.settle();
        assertFalse(PPSDKManager.isServiceStarted(context));
    }

    @Test
    public void badAppIdAndUnreachableServerFail() throws Exception {
        // The empty id fails with 1001 on its own. The server is stopped only after that settles,
        // so that the second start fails only because the server is unreachable, which gives 1003.
        PPSDKManager.serviceStartWithAppId(context, "", listener);
        SdkTestSupport.settle();
        server.stop();
        PPSDKManager.serviceStartWithAppId(context, "app-demo", listener);
        SdkTestSupport.settle();

        assertEquals(List.of("failure 1001", "failure 1003"), results);
        assertFalse(PPSDKManager.isServiceStarted(context));
    }

    @Test
    public void startWhileRemotelyStoppedFailsUntilTheStopIsLifted() throws Exception {
        // The stub data marks app-stopped as remotely stopped, so this first start reports 1008.
        PPSDKManager.serviceStartWithAppId(context, "app-stopped", listener);
        SdkTestSupport.settle();
        assertEquals(List.of("failure 1008"), results);
        assertFalse(PPSDKManager.isServiceStarted(context));

        // Overwrites the copied apps.json to give app-stopped remote_stop 0; the next start runs
        // against that answer.
        Files.writeString(new File(data.getRoot(), "apps.json").toPath(), "{\"app-stopped\": {\"remote_stop\": 0}}");
        PPSDKManager.serviceStartWithAppId(context, "app-stopped", listener);
        SdkTestSupport.settle();
        // The lift restarts the SDK with no listener, which may take the success callback.
        assertTrue(results.equals(List.of("failure 1008")) || results.equals(List.of("failure 1008", "success")));
        // The SDK must be started in either of the callback orders accepted above.
        assertTrue(PPSDKManager.isServiceStarted(context));
    }

    @Test
    public void activityStartAsksForMissingPermissionFirst() throws Exception {
        // setup() drives the activity through create, start and resume, so the SDK gets a live
        // Activity that can request permissions.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PPSDKManager.serviceStartWithAppId(activity, "app-demo", listener);
        SdkTestSupport.settle();

        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(activity).getLastRequestedPermission();
        assertEquals(PPSDKManager.PERMISSION_STORAGE_REQUEST_CODE, request.requestCode);
        assertTrue(List.of(request.requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        // While write-storage is ungranted, the start only asks for the permission under the SDK's
        // request code and calls neither listener method.
        assertTrue(results.isEmpty());

        Shadows.shadowOf(context).grantPermissions(request.requestedPermissions);
        // Once the permission is granted, the same call goes on to the token request and reports
        // success.
        PPSDKManager.serviceStartWithAppId(activity, "app-demo", listener);
        SdkTestSupport.settle();
        assertEquals(List.of("success"), results);
    }

    @Test
    public void remoteStopInTokenAnswerStopsNamedFeatures() throws Exception {
        // The server now stops the SDK (1) and Wi-Fi (8) for this app; the next token says so.
        startWifiThenStopRemotely(9);

        // This uses await rather than settle, because the batches apply the stop and may finish on
        // a thread that settle does not watch.
        SdkTestSupport.await(() -> !PPSDKManager.isServiceStarted(context));
        assertFalse(PPSDKManager.isWifiStarted(context));
        List<Integer> clickFailures = new ArrayList<>();
        // A click after the remote stop is refused through the failure callback with 1007.
        PPSDKManager.didClickUserAppNotification(context, "11", clickFailures::add);
        SdkTestSupport.settle();
        assertEquals(List.of(1007), clickFailures);
    }

    @Test
    public void remoteWifiStopStopsWifiAlone() throws Exception {
        startWifiThenStopRemotely(8);

        SdkTestSupport.await(() -> !PPSDKManager.isWifiStarted(context));
        assertTrue(PPSDKManager.isServiceStarted(context));
    }

    /**
     * Starts the SDK and Wi-Fi detection and confirms Wi-Fi is on. It then writes remoteStop into
     * apps.json and runs the batches as if a day had passed, so the SDK makes its next token
     * request against the new value.
     */
    private void startWifiThenStopRemotely(int remoteStop) throws Exception {
        PPSDKManager.serviceStartWithAppId(context, "app-demo", listener);
        SdkTestSupport.settle();
        PPSDKManager.startWifiDetection(context);
        SdkTestSupport.settle();
        assertTrue(PPSDKManager.isWifiStarted(context));

        Files.writeString(new File(data.getRoot(), "apps.json").toPath(),
                "{\"app-demo\": {\"remote_stop\": " + remoteStop + "}}");
        SdkTestSupport.runBatchesADayLater(context);
    }
}
