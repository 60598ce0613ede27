/*
 * Runs TokenFetcher and WifiListTask against the local server and checks where their results land.
 * Credentials go to pp_common_data preferences and DeviceIdentity; the Wi-Fi list goes to the
 * tables TileQueries reads. The token test follows the needed order, fetching credentials before
 * the signed list request, and uses SdkTestSupport.reset to stand for a new process. common reads
 * one pp_common_data value, and tags prints BeaconTag2 lists for one-line comparison.
 */
package jp.evvetro.android.obfuscated.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import jp.evvetro.android.SdkTestSupport;
import jp.evvetro.android.obfuscated.database.TileQueries;
import jp.evvetro.android.obfuscated.device.DeviceIdentity;
import jp.evvetro.android.obfuscated.model.BeaconTag2;
import jp.evvetro.android.obfuscated.model.SpotRecord;
import jp.evvetro.android.obfuscated.settings.PrefsHelper;
import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SDK's own request classes against the local server (pp.server.url). */
@RunWith(RobolectricTestRunner.class)
public class LocalServerDownloadTest {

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

    /**
     * The served credentials land in pp_common_data and DeviceIdentity; a list request signs with
     * them, and a new process (a fresh DeviceIdentity) reads them back instead of asking again.
     */
    @Test
    public void tokenFetchStoresServedCredentials() throws Exception {
        // Each credential field of the instance must equal the preference of the same name, so
        // both copies were written.
        assertTrue(new TokenFetcher(context).fetchToken());
        DeviceIdentity identity = DeviceIdentity.getInstance(context);
        assertTrue(identity.accessKeyId.startsWith("LSK"));
        assertEquals(identity.accessKeyId, common("access_key_id"));
        assertEquals(identity.secretAccessKey, common("secret_access_key"));
        assertEquals(identity.sessionToken, common("session_token"));
        assertEquals(identity.expiration, common("expiration"));

        new WifiListTask(context).syncWifiList();
        // Index 1 is the list download, right after the token request. Its signature header names
        // the fetched key id, and it carries the session token header.
        LocalServer.Request list = server.requests().get(1);
        assertEquals("/app-key-1/wifi/wifi_list.json.gz", list.path);
        assertTrue(list.headers.get("Authorization").startsWith("AWS " + identity.accessKeyId + ":"));
        assertEquals(identity.sessionToken, list.headers.get("x-amz-security-token"));

        // After reset, a new DeviceIdentity still returns the token, and fetchToken succeeds
        // without asking again: the request count stays at 2, the token and list requests.
        SdkTestSupport.reset();
        assertEquals(identity.sessionToken, DeviceIdentity.getInstance(context).sessionToken);
        assertTrue(new TokenFetcher(context).fetchToken());
        assertEquals(2, server.requests().size());
    }

    /**
     * The downloaded Wi-Fi list is read back, by BSSID and by Wi-Fi id, as the Wi-Fi job reads it:
     * every column under its own field, the tags joined by Wi-Fi id with their served names.
     */
    @Test
    public void wifiListDownloadIsStoredAsServed() {
        assertTrue(new WifiListTask(context).syncWifiList());

        // The BSSID is given in upper case while the stored one is lower case. The result map is
        // keyed by Wi-Fi id, so it is read with w-002.
        HashMap<String, SpotRecord> byBssid =
                TileQueries.loadRecordsByKeys(context, Arrays.asList("02:1A:2B:3C:4D:02"));
        SpotRecord staff = byBssid.get("w-002");
        assertEquals("w-002", staff.wifiId);
        assertEquals("CafeStaff", staff.wifiUuid);
        assertEquals("02:1a:2b:3c:4d:02", staff.bssid);
        assertEquals("Cafe staff", staff.wifiName);
        // w-002 carries two tags, each joined by its Wi-Fi id and showing its served name.
        assertEquals("[w-002 wt-cafe Cafe, w-002 wt-office Office]", tags(staff.tags));

        // Two ids give two entries, each with only its own tags.
        HashMap<String, SpotRecord> byId = TileQueries.loadRecordsByIds(context, Arrays.asList("w-001", "w-003"));
        assertEquals(2, byId.size());
        assertEquals("[w-001 wt-cafe Cafe]", tags(byId.get("w-001").tags));
        assertEquals("[w-003 wt-office Office]", tags(byId.get("w-003").tags));
    }

    private String common(String key) {
        return PrefsHelper.getString(context, "pp_common_data", key);
    }

    /**
     * Adds ", " only once something follows the opening bracket, so the result is "[a, b]", or
     * "[]" for no tags.
     */
    private static String tags(List<BeaconTag2> tags) {
        StringBuilder text = new StringBuilder("[");
        for (BeaconTag2 tag : tags) {
            text.append(text.length() > 1 ? ", " : "").append(tag.wifiId + " " + tag.tagId + " " + tag.tagName);
        }
        return text.append("]").toString();
    }
}
