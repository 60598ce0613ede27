/*
 * Sends part of a beacon advertisement packet to a beacon-auth API and turns a successful answer
 * into the locally stored beacon record. The 20-byte slice is Base64-encoded and posted as JSON
 * along with the app package, app key and device uuid. An auth token is ensured first unless a
 * manifest flag turns that step off. On a status_code of 2000, the answer's fields are written
 * through BeaconDataStore and the stored record for product_no is returned. Every other outcome
 * returns null, unless an error is thrown after the result object is created.
 */
package jp.evvetro.android.obfuscated.remote;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.util.HashMap;

import jp.evvetro.android.obfuscated.ble.AdvertisementParser;
import jp.evvetro.android.obfuscated.database.BeaconDataStore;
import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.log.EventTracker;
import jp.evvetro.android.obfuscated.model.WifiData;
import jp.evvetro.android.obfuscated.util.DeviceInfo;
import jp.evvetro.android.obfuscated.util.Logger;
import jp.evvetro.android.obfuscated.util.ManifestFlags;
import jp.evvetro.android.obfuscated.json.JsonMapper;
import jp.evvetro.android.obfuscated.device.DeviceIdentity;

import org.json.JSONException;
import org.json.JSONObject;

public final class BeaconAuthRequest extends ApiRequestBase {

    /**
     * Holds the Base64 text of the most recent slice and is overwritten on every call.
     */
    private String encryptedPacket = null;

    public BeaconAuthRequest(Context context) {
        super(context);
    }

    /**
     * The packet must hold at least 31 bytes; for example, a 30-byte packet returns null before
     * any logging or network work.
     */
    public final WifiData requestBeaconAuth(byte[] data) {
        // Copy the 20 bytes starting at offset 11 of the packet
        if (data == null || data.length < 11 + 20) {
            return null;
        }
        byte[] encryptData = new byte[20];
        for (int i = 0; i < 20; i++) {
            encryptData[i] = data[i + 11];
        }
        String encrypted_message = "PPPPBeaconAuthRequest#startApiRequest before base64Encrypt length:"
                + String.valueOf(encryptData.length) + " data:" + AdvertisementParser.bytesToString(encryptData);
        Logger.logDebug();
        // NO_WRAP keeps line breaks out of the JSON value; 20 bytes encode to 28 characters, the
        // last of which is one padding '='.
        encryptedPacket = Base64.encodeToString(encryptData, Base64.NO_WRAP);
        // When the token step runs, a missing token triggers a synchronous fetch, and a failed
        // fetch returns null before any request is sent.
        if( !ManifestFlags.isS3AuthDisuse(appContext) ){
            if (!hasValidToken() && !new TokenFetcher(appContext).fetchToken()) {
                return null;
            }
        }
        url = new StringBuffer().append("https://api.beacon-sdk.example/api/beaconauth").toString();
        try {
            JSONObject jsonobject = new JSONObject();
            jsonobject.put("os", "android");
            jsonobject.put("app", DeviceInfo.getAppPackageName(appContext));
            jsonobject.put("app_key", appKey);
            jsonobject.put("uuid", DeviceIdentity.getInstance(appContext).getUuid());
            jsonobject.put("encrypted_packet", encryptedPacket);
            // The body is pretty-printed with four-space indents and queued in requestBodies,
            // which httpClient.request sends.
            String body = jsonobject.toString(4);
            requestBodies.add(body);
        } catch (JSONException jsonexception) {
            jsonexception.getMessage();
            jsonexception.fillInStackTrace();
            Logger.logError();
            EventTracker.reportError(appContext, ExceptionConverter.toException(jsonexception));
        } catch(Exception ex) {
            EventTracker.reportError(appContext, ExceptionConverter.toException(ex));
        }
        WifiData wifidata = null;
        try {
            JSONObject jsonObject = null;
            String response = httpClient.request(null, requestBodies, url);
            HashMap<String, String> hashmap = new HashMap<>();
            if (!TextUtils.isEmpty(response)) {
                jsonObject = new JSONObject(response);
                hashmap = JsonMapper.toMap(jsonObject);
            }
            // status_code stays 0 when the response is empty, lacks the key or is not an integer,
            // so each of these ends in a null return.
            int status_code = 0;
            if (!TextUtils.isEmpty(hashmap.get("status_code"))) {
                try {
                    status_code = Integer.parseInt(hashmap.get("status_code"));
                } catch (NumberFormatException nfex) {
                    EventTracker.reportError(appContext, ExceptionConverter.toException(nfex));
                }
            }
            if (2000 == status_code && jsonObject != null) {
                wifidata = new WifiData();
                // getString throws JSONException on a missing key; that is caught below, and the
                // partly filled wifidata is returned.
                wifidata.wifiId = jsonObject.getString("product_no");
                wifidata.wifiName = jsonObject.getString("beaconkey");
                wifidata.visibility = jsonObject.getString("hashkey");
                wifidata.tagId = jsonObject.getString("beacon_date");
                wifidata.tagName = jsonObject.getString("server_date");

                // wifiId holds product_no and is the key used to look up the stored beacon.
                WifiData storedData = BeaconDataStore.findBeaconData(appContext, wifidata.wifiId);
                if (storedData != null) {
                    // The stored row takes the answer's beacon_date and server_date, and the stored
                    // record is returned with them in tagId and tagName.
                    BeaconDataStore.saveBeacon(appContext, wifidata);
                    storedData.tagId = wifidata.tagId;
                    storedData.tagName = wifidata.tagName;
                    return storedData;
                } else {
                    // A success answer for a product_no with no stored beacon returns null and is
                    // not saved.
                    return null;
                }
            } else {
                return null;
            }
        } catch (JSONException jsonexception) {
            Logger.logError();
            EventTracker.reportError(appContext, ExceptionConverter.toException(jsonexception));
        } catch (NullPointerException nullpointerexception) {
            Logger.logError();
            EventTracker.reportError(appContext, ExceptionConverter.toException(nullpointerexception));
        } catch (IOException ioexception) {
            EventTracker.reportError(appContext, ExceptionConverter.toException(ioexception));
        } catch (Exception ex) {
            EventTracker.reportError(appContext, ExceptionConverter.toException(ex));
        }
        // Reached only through one of the catches above; the value is null unless the exception
        // came after wifidata was created.
        return wifidata;
    }
}
