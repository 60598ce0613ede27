/*
 * Downloads the Wi-Fi access point master list and replaces the stored spot records when the
 * server's created time differs from the one kept locally. syncWifiList sets up optional auth
 * headers and builds the url from appKey and the inherited uuid. It then requests the file,
 * flattens the reply and checks for status 2000. saveWifiList parses every item and its tags into
 * SpotRecord objects before clearing and refilling the tables through TileQueries. The created
 * time is written to pp_logs_data only after a successful save. No server or client times are
 * saved here, and both tags and per-item wifi_tags may be absent.
 */
package jp.evvetro.android.obfuscated.remote;

import android.content.Context;
import android.net.ParseException;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import jp.evvetro.android.obfuscated.database.TileQueries;
import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.log.EventTracker;
import jp.evvetro.android.obfuscated.model.BeaconTag2;
import jp.evvetro.android.obfuscated.model.SpotRecord;
import jp.evvetro.android.obfuscated.network.S3Helper;
import jp.evvetro.android.obfuscated.json.JsonMapper;
import jp.evvetro.android.obfuscated.settings.PrefsHelper;
import jp.evvetro.android.obfuscated.util.DateHelper;
import jp.evvetro.android.obfuscated.util.Logger;
import jp.evvetro.android.obfuscated.util.ManifestFlags;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WiFi-APのマスタデータ取得用のタスクです。
 */
public final class WifiListTask extends ApiRequestBase {

    /**
     * コンストラクタ
     * @param context Context
     */
    public WifiListTask(Context context) {
        super(context);
    }

    /**
     * WiFi-APデータ取得処理
     * @return boolean <br>
     *      true :成功<br>
     *      false:失敗<br>
     */
    public boolean syncWifiList()  {

        // レスポンス整形用
        String response;

        boolean retBool = false;

        // WiFi-APデータ取得は「使用する」時以外は事前処理を飛ばす
        if (!ManifestFlags.isS3AuthDisuse(appContext)) {
            // ヘッダ認証用バリューセットがない場合は、事前処理を行う
            if (!hasValidToken()) {
                // With auth in use, a missing token is fetched first; a failed fetch returns false
                // without sending the list request.
                if (!new TokenFetcher(appContext).fetchToken()) {
                    return retBool;
                }
            }

            // The headers must name the same "wifi" folder and file as the url built below.
            addAuthHeaders("wifi", "wifi_list.json.gz");
        }

        // 本リクエスト用のパラメータセット
        if (appKey != null) {
            url = S3Helper.buildUrl(appKey, "wifi", "wifi_list.json.gz", super.uuid);
        }

        // Starts empty so that a missing or empty reply leaves statusCode at 0 and the method
        // returns false.
        HashMap< String,String > mapData = new HashMap<>();
        int statusCode = 0;

        try {
            // 本リクエストの実行
            try {
                // An IOException becomes an empty response, so statusCode stays 0 and the normal
                // false path follows.
                response = httpClient.request(headers, null, url);
            } catch (IOException e) {
                response = "";
                EventTracker.reportError(appContext, ExceptionConverter.toException(e));
            }

            if (!TextUtils.isEmpty(response)) {
                // レスポンスが空でない場合
                // レスポンス形式をJSONObjectに設定
                JSONObject httpRes = new JSONObject(response);

                // レスポンスを出力用に整形
                mapData = JsonMapper.toMap(httpRes);
            }

            // リクエストが成功したか設定
            if (!TextUtils.isEmpty(mapData.get("status_code"))) {
                try {
                    // A non-numeric status is reported and leaves statusCode at 0.
                    statusCode = Integer.parseInt(mapData.get("status_code"));
                } catch (NumberFormatException e) {
                    EventTracker.reportError(appContext, ExceptionConverter.toException(e));
                }
            }

            // Only exactly 2000 counts as success; "200" or a missing status returns false.
            if (2000 == statusCode) {

                // すでに直近のデータを持っているか確認
                long created = PrefsHelper.getLong(appContext, "pp_logs_data", "wifi_list_created_date");
                // If the reply's created, parsed as "yyyy-MM-dd HH:mm:ss" to epoch millis, equals
                // the stored value, the method returns true and writes nothing.
                if (created == DateHelper.parseMillis(mapData.get("created"), "yyyy-MM-dd HH:mm:ss")) {
                    return true;
                } else {

                    if (saveWifiList(mapData)) {
                        // Written only after a successful save, so a failed save keeps the old
                        // value and the next call tries the full replace again.
                        PrefsHelper.putLong(appContext, "pp_logs_data", "wifi_list_created_date", DateHelper.parseMillis(mapData.get("created"), "yyyy-MM-dd HH:mm:ss"));

                        retBool = true;
                    }
                }
            } else {
                retBool = false;
            }
        } catch (ParseException e) {
            // 日付フォーマット解析で例外発生
            Logger.error();
            EventTracker.reportError(appContext, ExceptionConverter.toException(e));
        } catch (JSONException e) {
            // JSONデータ解析で例外発生
            Logger.error();
            EventTracker.reportError(appContext, ExceptionConverter.toException(e));
        } catch (NullPointerException e) {
            // 空のオブジェクトにアクセスで例外発生
            Logger.error();
            EventTracker.reportError(appContext, ExceptionConverter.toException(e));
        } catch (Exception e) {
            // その他トラッキング対象の想定外
            EventTracker.reportError(appContext, ExceptionConverter.toException(e));
        }
        return retBool;
    }

    /**
     * 取得したWiFi-APデータをローカルへ保存します。
     * @param mapData 取得したWiFi-APデータ
     */
    private static boolean saveWifiList(HashMap<String, String> mapData) {
        // Returns true only when the new records are written; any parse or store failure returns
        // false.
        try {
            boolean retBool = false;
            ArrayList<SpotRecord> list = new ArrayList<SpotRecord>();

            // data is required; a missing or malformed value throws, is caught below and gives
            // false.
            JSONArray data = new JSONArray(mapData.get("data"));

            // tags is optional here. Without it the map stays empty and every tagName is null.
            JSONArray tagValues = new JSONArray();
            if (mapData.get("tags") != null) {
                tagValues = new JSONArray(mapData.get("tags"));
            }

            HashMap<String, String> tagMap = new HashMap<String, String>();
            for (int i = 0; i < tagValues.length(); i++) {
                JSONObject value = tagValues.getJSONObject(i);
                // If an id appears twice in tags, the last name wins.
                tagMap.put(value.getString("id"), value.getString("name"));
            }

            for (int i = 0; i < data.length(); i++) {
                JSONObject item = data.getJSONObject(i);

                ArrayList<BeaconTag2> wifiTagArray = new ArrayList<BeaconTag2>();
                // Items whose wifi_tags is null or missing get an empty tag list instead of
                // failing.
                if (!item.isNull("wifi_tags")) {
                    // wifi_tags is held as JSON array text and parsed again here.
                    JSONArray wifiTags = new JSONArray(item.getString("wifi_tags"));
                    for (int j = 0; j < wifiTags.length(); j++) {
                        BeaconTag2 beaconTag = new BeaconTag2();
                        // Each tag record holds the spot id in wifiId, the tag id in tagId and
                        // the looked-up name in tagName.
                        beaconTag.wifiId = item.getString("id");
                        // Tag ids must be JSON strings; a numeric id fails this cast, and the
                        // general handler turns that into false.
                        beaconTag.tagId = (String) wifiTags.get(j);
                        beaconTag.tagName = tagMap.get(wifiTags.get(j));
                        wifiTagArray.add(beaconTag);
                    }
                }

                SpotRecord spotRecord = new SpotRecord();
                // getString requires each of these keys, so one missing key rejects the whole
                // list. Latitude and longitude are kept as strings here, while the beacon task
                // parses them to doubles.
                spotRecord.wifiId = item.getString("id");
                spotRecord.wifiUuid = item.getString("wifi_uuid");
                spotRecord.bssid = item.getString("bssid");
                spotRecord.wifiName = item.getString("name");
                spotRecord.latitude = item.getString("latitude");
                spotRecord.longitude = item.getString("longitude");
                spotRecord.visibility = item.getString("visibility");

                spotRecord.tags = wifiTagArray;

                list.add(spotRecord);
            }

            // 全テーブルチェック
            if (TileQueries.hasRecords(appContext)) {
                // WiFi-APテーブル・タグテーブルの削除に失敗したら保存しない
                if (!TileQueries.clearRecords(appContext)) {
                    // Clearing starts only after all items have parsed, so bad data never empties
                    // the tables. A failed record clear returns false before the tags are touched.
                    return retBool;
                }
                if (!TileQueries.clearTags(appContext)) {
                    // If the tag clear fails, the record table is already empty and nothing new is
                    // saved.
                    return retBool;
                }
            }

            // WiFi-AP一覧を保存
            boolean saveWifiData = TileQueries.saveRecords(appContext, list);
            // At this point the result of saveRecords alone decides the return value.
            if (saveWifiData) {
                retBool = true;
            } else {
                return retBool;
            }

            return retBool;

        } catch (JSONException e) {
            // JSONデータ解析で例外発生
            EventTracker.reportError(appContext, ExceptionConverter.toException(e));
            return false;

        } catch (Exception e) {
            // その他トラッキング対象の想定外
            EventTracker.reportError(appContext, ExceptionConverter.toException(e));
            return false;
        }
    }
}
