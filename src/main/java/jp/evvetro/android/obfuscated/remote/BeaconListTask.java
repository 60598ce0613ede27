/*
 * Downloads the beacon master list and replaces the locally stored beacons when the server copy's
 * created time differs from the stored one. syncBeaconList first sets up auth headers unless a
 * manifest flag turns that off. It builds the url from appKey and the inherited uuid, requests the
 * file and reads status_code and created from the flattened reply map. On status 2000 it records
 * server and client times, then compares created with the stored value. An equal value ends with
 * true; otherwise saveBeaconList parses data and tags, clears the old tables and saves the new
 * list, and only then is the new created time stored.
 */
package jp.evvetro.android.obfuscated.remote;

import android.content.Context;
import android.net.ParseException;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import jp.evvetro.android.obfuscated.database.BeaconDataStore;
import jp.evvetro.android.obfuscated.database.BeaconRepository;
import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.log.EventTracker;
import jp.evvetro.android.obfuscated.model.BeaconTag;
import jp.evvetro.android.obfuscated.model.WifiData;
import jp.evvetro.android.obfuscated.network.S3Helper;
import jp.evvetro.android.obfuscated.json.JsonMapper;
import jp.evvetro.android.obfuscated.settings.LogData;
import jp.evvetro.android.obfuscated.settings.PrefsHelper;
import jp.evvetro.android.obfuscated.util.DateHelper;
import jp.evvetro.android.obfuscated.util.JsonUtils;
import jp.evvetro.android.obfuscated.util.Logger;
import jp.evvetro.android.obfuscated.util.ManifestFlags;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ビーコンのマスタデータ取得用のタスクです。
 */
public final class BeaconListTask extends ApiRequestBase {

    /**
     * コンストラクタ
     * @param context Context
     */
    public BeaconListTask(Context context) {
        super(context);
    }

    /**
     * ビーコンデータ取得処理
     * @return boolean <br>
     *      true :成功<br>
     *      false:失敗<br>
     */
    public boolean syncBeaconList()  {

        // レスポンス整形用
        String response;

        boolean retBool = false;

        // ビーコンデータ取得は「使用する」時以外は事前処理を飛ばす
        if (!ManifestFlags.isS3AuthDisuse(appContext)) {
            // ヘッダ認証用バリューセットがない場合は、事前処理を行う
            if (!hasValidToken()) {
                if (!new TokenFetcher(appContext).fetchToken()) {
                    return retBool;
                }
            }
            // The headers name the same "beacon" folder and file as the url built below, so the
            // two calls must be changed together.
            addAuthHeaders("beacon", "ppbeacon_list.json.gz");
        }

        // 本リクエスト用のパラメータセット
        if (appKey != null) {
            url = S3Helper.buildUrl(appKey, "beacon", "ppbeacon_list.json.gz", super.uuid);
        }

        // Starts empty so that a missing or empty reply leaves status_code absent and statusCode
        // at 0, which leads to the failure branch.
        HashMap< String,String > mapData = new HashMap<>();
        int statusCode = 0;

        try {
            // 本リクエストの実行
            try {
                // An IOException is turned into an empty response, so the code below takes the
                // normal failure path instead of leaving the try block.
                response = httpClient.request(headers, null, url);
            } catch (IOException e) {
                response = "";
                EventTracker.reportError(appContext, ExceptionConverter.toException(e));
            }

            // Read after the request; it feeds both the log text and the saved server date below.
            long servertime = httpClient.getServerTime();
            // レスポンスログ
            final StringBuilder logStringBuilder = new StringBuilder()
                    .append("サーバ処理終了【PPビーコン】")
                    .append("response:").append(response)
                    .append(" servertime:").append(servertime)
                    .append(" serverdate:").append(DateHelper.formatDate(new Date(servertime), "yyyy/MM/dd HH:mm:ss"))
                    .append(" clienttime:").append(new Date().getTime())
                    .append(" clientdate:").append(DateHelper.formatNow("yyyy/MM/dd HH:mm:ss"));
            Logger.debug();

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
                    // A non-numeric status such as "OK" is reported and leaves statusCode at 0, so
                    // the call returns false.
                    statusCode = Integer.parseInt(mapData.get("status_code"));
                } catch (NumberFormatException e) {
                    EventTracker.reportError(appContext, ExceptionConverter.toException(e));
                }
            }

            // Only the exact value 2000 counts as success: "2000" parses to 2000 and continues,
            // while "200" or a missing field returns false.
            if (2000 == statusCode) {

                // サーバ更新日時取得
                LogData.saveLong(appContext, "ppbeacon_list_server_date", servertime);

                // クライアント更新日時取得
                LogData.saveLong(appContext, "ppbeacon_list_client_date", new Date().getTime());

                // すでに直近のデータを持っているか確認
                long created = PrefsHelper.getLong(appContext, "pp_logs_data", "ppbeacon_list_created_date");
                // The two update times above are saved on every 2000 reply, even when this
                // comparison matches and nothing else is written. created is compared as epoch
                // millis parsed with the "yyyy-MM-dd HH:mm:ss" pattern, so a reply whose created
                // parses to the stored value returns true without touching the tables.
                if (created == DateHelper.parseMillis(mapData.get("created"), "yyyy-MM-dd HH:mm:ss")) {
                    return true;
                } else {

                    if (saveBeaconList(mapData)) {
                        // The new created time is stored only after a successful save, so a failed
                        // save keeps the old value and the next sync tries the full replace again.
                        LogData.saveLong(appContext, "ppbeacon_list_created_date", DateHelper.parseMillis(mapData.get("created"), "yyyy-MM-dd HH:mm:ss"));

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
     * 取得したビーコンデータをローカルへ保存します。
     * @param mapData 取得したビーコンデータ
     */
    private static boolean saveBeaconList(HashMap<String, String> mapData) {
        // Being static, it can reach appContext only because that base-class member is static. It
        // returns true only when the new list is written; any parse or store failure returns
        // false.
        try {
            boolean retBool = false;
            ArrayList<WifiData> list = new ArrayList<WifiData>();

            // Both data and tags must be JSON array text in the flattened map; a malformed value
            // throws JSONException and is caught below as false.
            JSONArray data = new JSONArray(mapData.get("data"));
            JSONArray tagValues = new JSONArray(mapData.get("tags"));

            HashMap<String, String> tagMap = new HashMap<String, String>();
            // Builds a lookup from tag id to tag name; if an id appears twice, the last name wins.
            for (int i = 0; i < tagValues.length(); i++) {
                JSONObject value = tagValues.getJSONObject(i);
                tagMap.put(value.getString("id"), value.getString("name"));
            }
            for (int i = 0; i < data.length(); i++) {
                JSONObject item = data.getJSONObject(i);
                String id = item.getString("product_no");
                // beacon_tags is read as a string and parsed again, so it must hold JSON array
                // text.
                JSONArray wifiTags = new JSONArray(item.getString("beacon_tags"));
                ArrayList<BeaconTag> wifiTagArray = new ArrayList<BeaconTag>();
                for (int j = 0; j < wifiTags.length(); j++) {
                    BeaconTag beaconTag = new BeaconTag();
                    beaconTag.key = id;
                    // Each tag id must be a JSON string; a numeric id fails this cast with
                    // ClassCastException, which the general handler turns into false.
                    beaconTag.tagId = (String) wifiTags.get(j);
                    // An id that is not listed in tags gives a null tagName rather than an error.
                    beaconTag.tagName = tagMap.get(wifiTags.get(j));
                    // The kind "p" is the same value passed to deleteBeaconTags below, so only
                    // tags of this kind are cleared and rewritten.
                    beaconTag.beaconKind = "p";
                    wifiTagArray.add(beaconTag);
                }

                WifiData beaconRecord = new WifiData();
                // Values are copied by these exact key pairs, product_no to wifiId, name to
                // wifiUuid, property to bssid and so on. getString throws if any key is missing,
                // which rejects the whole list.
                beaconRecord.wifiId = id;
                beaconRecord.wifiUuid = item.getString("name");
                beaconRecord.latitude = JsonUtils.parseDouble(item.getString("latitude"));
                beaconRecord.longitude = JsonUtils.parseDouble(item.getString("longitude"));
                beaconRecord.bssid = item.getString("property");
                beaconRecord.wifiName = item.getString("beaconkey");
                beaconRecord.visibility = item.getString("hashkey");
                // beacon_date and server_date may be null or absent and then stay null, unlike the
                // required fields above.
                if (item.isNull("beacon_date")) {
                    beaconRecord.tagId = null;
                } else {
                    beaconRecord.tagId = item.getString("beacon_date");
                }
                if (item.isNull("server_date")) {
                    beaconRecord.tagName = null;
                } else {
                    beaconRecord.tagName = item.getString("server_date");
                }
                beaconRecord.tags = wifiTagArray;

                list.add(beaconRecord);
            }

            // 全テーブルチェック
            if (BeaconDataStore.hasStoredData(appContext)) {
                // ビーコンテーブル・タグテーブルの削除に失敗したら保存しない
                if (!BeaconDataStore.clearStoredData(appContext)) {
                    // Clearing starts only after every record has parsed, so malformed data never
                    // empties the existing tables. A failed beacon-table clear returns false
                    // before the tags are touched.
                    return retBool;
                }
                // If this tag delete fails, the beacon table is already cleared and no new list is
                // saved.
                if (!BeaconRepository.deleteBeaconTags(appContext, "p")) {
                    return retBool;
                }
            }

            // ビーコン一覧を保存
            boolean saveWifiData = BeaconDataStore.saveBeacons(appContext, list);
            // At this point the result of saveBeacons alone decides the return value.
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
