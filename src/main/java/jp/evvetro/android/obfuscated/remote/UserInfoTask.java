/*
 * Returns the user's place tags and member groups as a map of string arrays keyed home, work,
 * other and member_group_id, or null when nothing could be obtained. fetchUserInfo first prepares
 * the url, body and header. It then serves the answer from the pref_user_info_data preferences if
 * the last fetch was less than five minutes ago. Otherwise it posts the request and, on status
 * 2000, builds the same map from the reply. It then stores the raw poi_geoareatag_id and
 * member_group_id strings together with the current time, and that time drives the next cache
 * check.
 */
package jp.evvetro.android.obfuscated.remote;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import java.util.HashMap;

import jp.evvetro.android.obfuscated.device.DeviceIdentity;
import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.log.EventTracker;
import jp.evvetro.android.obfuscated.json.JsonMapper;
import jp.evvetro.android.obfuscated.settings.PrefsHelper;
import jp.evvetro.android.obfuscated.util.DeviceInfo;
import jp.evvetro.android.obfuscated.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ユーザセグメント取得処理クラスです。
 */
public final class UserInfoTask extends ApiRequestBase {

    /**
     * コンストラクタ
     *
     * @param context Context
     */
    public UserInfoTask(Context context) {
        super(context);
    }

    /**
     * ユーザセグメントを取得する
     *
     * @return ユーザセグメント情報
     */
    public HashMap<String, String[]> fetchUserInfo() {

        // url is set only when appKey is non-null; otherwise it is left as it was.
        if (appKey != null) {
            url = new StringBuffer()
                    .append("https://api.vendor.example/api/getuserinfo")
                    .toString();
        }
        // app_key, uuid, os, app_packageをJsonStringに格納
        buildUserInfoBody();

        // Content-Typeをheaderに追加
        headers.add(new Pair<>("Content-Type", "application/x-www-form-urlencoded"));

        // Starts empty so that a missing reply leaves status_code absent and statusCode at 0.
        HashMap<String, String> mapData = new HashMap<>();
        int statusCode = 0;
        // Stays null after a failed request or a status other than 2000, so callers get null, not
        // an empty map. If an exception is thrown after a map is created, the partly filled map is
        // returned instead.
        HashMap<String, String[]> retData = null;

        try {
            // 5 * 1000 * 60 = 300000 ms, a five-minute window. For example, a stored time 120000
            // ms before now gives an elapsed time of 120000, inside the window, so the stored
            // values are returned without a request.
            int cacheWindowMillis = 5 * 1000 * 60;
            long lastGetMillis = 0;
            // The success path below stores this value as a decimal string of epoch millis.
            String lastGetTime = PrefsHelper.getString(appContext, "pref_user_info_data", "last_user_info_get_time");
            // 前回取得から一定時間内であれば保存済みの情報を返す
            if (!TextUtils.isEmpty(lastGetTime)) {
                try {
                    // An unparsable stored time leaves lastGetMillis at 0, so elapsedMillis is the
                    // whole epoch time, far beyond the window, and a fresh request is made.
                    lastGetMillis = Long.parseLong(lastGetTime);
                } catch (NumberFormatException e) {
                    EventTracker.reportError(appContext, ExceptionConverter.toException(e));
                }

                long now = System.currentTimeMillis();
                long elapsedMillis = now - lastGetMillis;

                // elapsedMillis > 0 rejects a stored time equal to or later than now, for example
                // after the clock moves back, and forces a refresh.
                if (elapsedMillis < cacheWindowMillis && elapsedMillis > 0) {
                    // Only keys that are present and non-null in the stored object are added; for
                    // example, a stored {"home":["1"],"work":null} yields a map holding only home.
                    retData = new HashMap<>();
                    // Poi情報を保持するオブジェクト
                    if (PrefsHelper.getString(appContext, "pref_user_info_data", "poi_geoareatag_id") != null) {
                        // A stored string that is not a JSON object throws here; the catch below
                        // then returns the partly built map, and no request is made.
                        JSONObject poiJson = new JSONObject(PrefsHelper.getString(appContext, "pref_user_info_data", "poi_geoareatag_id"));

                        if (!poiJson.isNull("home")) {
                            String[] value = JsonMapper.toStringArray(poiJson.getJSONArray("home"));
                            retData.put("home", value);
                        }
                        if (!poiJson.isNull("work")) {
                            String[] value = JsonMapper.toStringArray(poiJson.getJSONArray("work"));
                            retData.put("work", value);
                        }
                        if (!poiJson.isNull("other")) {
                            String[] value = JsonMapper.toStringArray(poiJson.getJSONArray("other"));
                            retData.put("other", value);
                        }
                    }
                    if (PrefsHelper.getString(appContext, "pref_user_info_data", "member_group_id") != null) {
                        // The stored member_group_id must be JSON array text.
                        String[] id = JsonMapper.toStringArray(new JSONArray(PrefsHelper.getString(appContext, "pref_user_info_data", "member_group_id")));
                        retData.put("member_group_id", id);
                    }
                    return retData;
                }
            }

            // task実行
            String response = httpClient.request(null, requestBodies, url);

            // Any exception from the request goes to the general handler, and the method then
            // returns null.
            if (!TextUtils.isEmpty(response)) {
                JSONObject httpRes = new JSONObject(response);
                mapData = JsonMapper.toMap(httpRes);
            }

            // リクエストが成功したか設定
            if (!TextUtils.isEmpty(mapData.get("status_code"))) {
                try {
                    statusCode = Integer.parseInt(mapData.get("status_code"));
                } catch (NumberFormatException e) {
                    EventTracker.reportError(appContext, ExceptionConverter.toException(e));
                }
            }

            // Only 2000 is success; any other value or a missing status returns null and leaves
            // the stored cache and time unchanged.
            if (2000 == statusCode) {
                // 成功したら、受け取ったデータの保存
                retData = new HashMap<>();
                // Poi情報を保持するオブジェクト
                if (mapData.get("poi_geoareatag_id") != null) {
                    // poi_geoareatag_id arrives as a string in the flattened map and is parsed
                    // again as an object; missing home, work or other keys are simply left out.
                    JSONObject poiJson = new JSONObject(mapData.get("poi_geoareatag_id"));

                    if (!poiJson.isNull("home")) {
                        String[] value = JsonMapper.toStringArray(poiJson.getJSONArray("home"));
                        retData.put("home", value);
                    }
                    if (!poiJson.isNull("work")) {
                        String[] value = JsonMapper.toStringArray(poiJson.getJSONArray("work"));
                        retData.put("work", value);
                    }
                    if (!poiJson.isNull("other")) {
                        String[] value = JsonMapper.toStringArray(poiJson.getJSONArray("other"));
                        retData.put("other", value);
                    }
                }
                if (mapData.get("member_group_id") != null) {
                    String[] id = JsonMapper.toStringArray(new JSONArray(mapData.get("member_group_id")));
                    retData.put("member_group_id", id);
                }

                // レスポンスより取得した情報を保存
                PrefsHelper.putString(appContext, "pref_user_info_data", "poi_geoareatag_id", mapData.get("poi_geoareatag_id"));
                // Storing runs only after both values have decoded, so a malformed reply leaves
                // the old cache in place. The raw strings are stored rather than the decoded
                // arrays, which is why the cache branch parses them again. Writing the time starts
                // a new five-minute window.
                PrefsHelper.putString(appContext, "pref_user_info_data", "member_group_id", mapData.get("member_group_id"));
                PrefsHelper.putString(appContext, "pref_user_info_data", "last_user_info_get_time", Long.toString(System.currentTimeMillis()));
            }
        } catch (JSONException e) {
            EventTracker.reportError(appContext, ExceptionConverter.toException(e));
        } catch (Exception e) {
            EventTracker.reportError(appContext, ExceptionConverter.toException(e));
        }
        return retData;
    }

    /**
     * HttpPost用のJsonStringを作成する
     */
    private void buildUserInfoBody() {
        try {
            JSONObject rootJson = new JSONObject();

            rootJson.put("os", "android");
            rootJson.put("app", DeviceInfo.getAppPackageName(appContext));
            rootJson.put("app_key", appKey);
            rootJson.put("uuid", DeviceIdentity.getInstance(appContext).getUuid());

            // Pretty-printed with a four-space indent; the string is the single entry added to
            // requestBodies.
            String body = rootJson.toString(4);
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
