/*
 * Sends a one-time registration record for this install and reports whether a parseable JSON
 * object came back. sendAsnsInput sets the inherited url and has buildAsnsBody append one JSON
 * string to the inherited requestBodies. It then adds a form Content-Type pair to headers and
 * posts through httpClient. The body carries app, device, time-zone, push-token, member and
 * segment values, and the content of the reply is not used. Failures while building or sending are
 * reported through EventTracker rather than thrown.
 */
package jp.evvetro.android.obfuscated.remote;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import java.util.HashMap;
import java.util.Map;

import jp.evvetro.android.obfuscated.device.DeviceIdentity;
import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.log.EventTracker;
import jp.evvetro.android.obfuscated.json.JsonMapper;
import jp.evvetro.android.obfuscated.settings.PassportSettings;
import jp.evvetro.android.obfuscated.settings.CommonData;
import jp.evvetro.android.obfuscated.settings.UserSegments;
import jp.evvetro.android.obfuscated.util.DeviceInfo;
import jp.evvetro.android.obfuscated.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ASNS初回情報送信処理クラスです
 */
public final class AsnsInputTask extends ApiRequestBase {

    /**
     * コンストラクタ
     * @param context Context
     */
    public AsnsInputTask(Context context) {
        super(context);
    }

    /**
     * ASNS初回データ送信処理
     * @return boolean <br>
     *      true :成功<br>
     *      false:失敗<br>
     */
    public boolean sendAsnsInput()  {

        // ASNS用のパラメータセット
        if (appKey != null) {
            // url is set only when appKey is non-null; otherwise it is left as it was.
            url = new StringBuffer()
                    .append("https://push.vendor.example/asns/user/input")
                    .toString();
        }

        // リクエストボディ作成
        buildAsnsBody();
        // Content-Typeをheaderに追加
        headers.add(new Pair<>("Content-Type", "application/x-www-form-urlencoded"));

        // Stays false unless a non-empty reply parses as a JSON object, so an empty reply, an
        // exception from the request or non-JSON text all give false.
        boolean retBool = false;

        try {

            // ASNS
            String response = httpClient.request(null, requestBodies, url);


            if (!TextUtils.isEmpty(response)) {
                // レスポンスが空でない場合
                // レスポンス形式をJSONObjectに設定
                JSONObject httpRes = new JSONObject(response);

                // レスポンスを解析（結果は使用しない）
                JsonMapper.toMap(httpRes);

                // Success means only that the reply was valid JSON; no status field is read here,
                // unlike the other tasks.
                retBool = true;
            }
        } catch (JSONException e) {
            // JSONデータ解析で例外発生
            EventTracker.reportError(appContext, ExceptionConverter.toException(e));
        } catch (Exception e) {
            // その他トラッキング対象の想定外
            EventTracker.reportError(appContext, ExceptionConverter.toException(e));
        }
        return retBool;
    }

    /**
     * HttpPost用のJsonStringを作成
     */
    private void buildAsnsBody() {
        try {
            JSONObject requestJson = new JSONObject();

            // リクエストボディ作成
            requestJson.put("os", "android");
            requestJson.put("app_id", DeviceInfo.getAppPackageName(appContext));
            requestJson.put("uuid", DeviceIdentity.getInstance(appContext).getUuid());
            requestJson.put("time_zone", DeviceInfo.getTimeZoneOffsetHours());
            requestJson.put("sdk_ver", String.valueOf(DeviceIdentity.getBuildNumber()));
            requestJson.put("pp_ver", "2");

            // An empty or null registration id is sent as JSON null rather than an empty string,
            // so the device_token key is present either way.
            if (TextUtils.isEmpty(CommonData.getGcmRegistrationId(appContext))) {
                requestJson.put("device_token", JSONObject.NULL);
            } else {
                requestJson.put("device_token", CommonData.getGcmRegistrationId(appContext));
            }
            requestJson.put("member_id", PassportSettings.getAppValue(appContext));
            HashMap<String, String> userSegments = UserSegments.getUserSegments(appContext);
            // When no segment map is stored, the body still carries the Preset key, with a JSON
            // null value.
            if (userSegments != null) {
                JSONObject segObject = new JSONObject();
                JSONArray segValues;
                // Each segment value is wrapped in a one-element array, for example a map
                // {"area":"north"} is sent as {"area":["north"]}.
                for (Map.Entry<String, String> entry : userSegments.entrySet()) {
                    segValues = new JSONArray();

                    segValues.put(entry.getValue());

                    segObject.put(entry.getKey(), segValues);
                }

                requestJson.put("Preset", segObject);
            } else {
                requestJson.put("Preset", JSONObject.NULL);
            }

            // Compact serialisation; the whole object becomes one entry in requestBodies. An
            // exception above skips this line, so no body is added and the error is only reported.
            String body = requestJson.toString();
            requestBodies.add(body);

        } catch (JSONException e) {
            e.getMessage();
            e.fillInStackTrace();
            Logger.error();
            EventTracker.reportError(appContext, ExceptionConverter.toException(e));
        } catch (Exception e) {
            EventTracker.reportError(appContext, ExceptionConverter.toException(e));
        }
    }
}
