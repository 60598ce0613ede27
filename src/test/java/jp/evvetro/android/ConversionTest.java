/*
 * Checks the SDK's conversion links against the local server: a URL is built or opened with a
 * callback, the test follows it as the browser would to get back the callback with its token, and
 * the SDK validates that return. The server is started fresh for each test and stopped after it.
 */
package jp.evvetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import jp.evvetro.android.obfuscated.support.HashUtils;
import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Conversion URLs, opened by the browser, measured by the server and validated on return. */
@RunWith(RobolectricTestRunner.class)
public class ConversionTest {

    /**
     * The callback already has a query, so the returned token follows it as &t=.
     */
    private static final String CALLBACK = "crystal://converted?from=ad";

    private final Application context = RuntimeEnvironment.getApplication();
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
    public void returnFromTheBuiltUrlValidatesAndAnotherDoesNot() throws Exception {
        String url = PPSDKManager.getConversionUrlWithCallbackUrl(context, CALLBACK);
        assertTrue(url, url.startsWith(server.baseUrl() + "/conversion?"));
        // A callback that is not a URL gives no conversion URL.
        assertNull(PPSDKManager.getConversionUrlWithCallbackUrl(context, "not a url"));

        // A return whose token the server did not issue is rejected.
        Intent forged = new Intent(Intent.ACTION_VIEW, Uri.parse(CALLBACK + "&t=" + HashUtils.md5("guess")));
        assertFalse(PPSDKManager.validateConversionWithApplicationOpenUrl(context, forged));
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse(measure(url)));
        assertTrue(PPSDKManager.validateConversionWithApplicationOpenUrl(context, back));
        // After a validated return the one-time open refuses.
        assertFalse("converted already", PPSDKManager.openConversionUrlOnceWithCallbackUrl(context, CALLBACK));
    }

    @Test
    public void openStartsTheBrowserAndOpenOnceStopsAtItsTries() throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put("campaign", "spring");
        assertTrue(PPSDKManager.openConversionUrlWithCallbackUrl(context, CALLBACK, params));
        Intent opened = Shadows.shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // Extra parameters travel as JSON in the params query parameter.
        assertEquals("{\"campaign\":\"spring\"}", opened.getData().getQueryParameter("params"));
        assertTrue(measure(opened.getDataString()).startsWith(CALLBACK + "&t="));

        // The one-time open succeeds three times and refuses the fourth.
        for (int i = 0; i < 3; i++) {
            assertTrue(PPSDKManager.openConversionUrlOnceWithCallbackUrl(context, CALLBACK));
        }
        assertFalse(PPSDKManager.openConversionUrlOnceWithCallbackUrl(context, CALLBACK));
    }

    /** Opens the measurement URL as the browser does, and gives where the server sends it back. */
    private static String measure(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so that the 302's Location header, the callback with its
        // token, can be read.
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }
}
