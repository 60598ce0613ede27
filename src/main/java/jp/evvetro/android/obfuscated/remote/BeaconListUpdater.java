/*
 * Downloads beacon_list.json.gz and replaces the stored beacons and their tags when the list's
 * created time differs from the one last recorded. updateBeaconList obtains a token and auth
 * headers unless the manifest flag turns that off, builds the URL, and sends the request through
 * the inherited httpClient. It then flattens the JSON reply into a string map, and only
 * status_code 2000 goes further. parseBeaconList turns the data and tags arrays into
 * AppleBeaconData records with BeaconTag lists, and clears the old beacon and "i" tag rows before
 * saving. The created time is recorded only after a successful save, so a failed save is tried
 * again on the next call.
 */
package jp.evvetro.android.obfuscated.remote;

import android.content.Context;
import android.net.ParseException;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import jp.evvetro.android.obfuscated.database.BeaconRepository;
import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.log.EventTracker;
import jp.evvetro.android.obfuscated.model.AppleBeaconData;
import jp.evvetro.android.obfuscated.model.BeaconTag;
import jp.evvetro.android.obfuscated.network.S3Helper;
import jp.evvetro.android.obfuscated.settings.LogData;
import jp.evvetro.android.obfuscated.settings.PrefsHelper;
import jp.evvetro.android.obfuscated.util.DateHelper;
import jp.evvetro.android.obfuscated.util.JsonUtils;
import jp.evvetro.android.obfuscated.util.Logger;
import jp.evvetro.android.obfuscated.util.ManifestFlags;
import jp.evvetro.android.obfuscated.json.JsonMapper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ビーコン情報を更新するクラスです。
 *
 * <p>
 * サーバからビーコン情報を取得して端末内に保存します。<br>
 * </p>
 *
 */
public final class BeaconListUpdater extends ApiRequestBase {

    /**
     * コンストラクタ
     *
     * @param context Context
     */
    public BeaconListUpdater(Context context) {
        super(context);
    }

    /**
     * ビーコン情報を更新します。
     *
     * @return true 保持しているビーコン情報が最新の場合、または更新に成功した場合<br>
     * false それ以外
     */
    public final boolean updateBeaconList() {
        // Stays false on every failure path; only the up-to-date check or a successful save sets
        // it to true.
        boolean ret = false;
        HashMap<String, String> resMap;
        if (!ManifestFlags.isS3AuthDisuse(appContext)) {
            // fetchToken runs only when the current token is invalid. If it fails, the method
            // returns false before any request is made.
            if (!hasValidToken() && !new TokenFetcher(appContext).fetchToken()) {
                // トークン取得に失敗 → false を返す
                return ret;
            } else {
                // 認証ヘッダーセット
                addAuthHeaders("beacon", "beacon_list.json.gz");
            }
        }
        // リクエストURLの生成 (パラメータ不要)
        if (appKey != null) {
            // When appKey is null, the url field keeps whatever value it already holds.
            url = S3Helper.buildUrl(appKey, "beacon", "beacon_list.json.gz", uuid);
        }
        // API アクセス
        resMap = new HashMap<String, String>();
        try {
            String resultStr = "";
            try {
                // On IOException, resultStr stays empty, resMap stays empty, statusCode stays 0,
                // and the method returns false.
                resultStr = httpClient.request(headers, null, url);
            } catch (IOException ex) {
                EventTracker.reportError(appContext, ExceptionConverter.toException(ex));
            }
            if (!TextUtils.isEmpty(resultStr)) {
                JSONObject jsonObject = new JSONObject(resultStr);
                // Nested values such as data and tags come through as strings and are parsed again
                // in parseBeaconList.
                resMap = JsonMapper.toMap(jsonObject);
            }
            // A missing or non-numeric status_code leaves this at 0, so nothing is updated.
            int statusCode = 0;
            if (!TextUtils.isEmpty(resMap.get("status_code"))) {
                try {
                    statusCode = Integer.parseInt(resMap.get("status_code"));
                } catch (NumberFormatException ex) {
                    EventTracker.reportError(appContext, ExceptionConverter.toException(ex));
                }
            }
            if (2000 == statusCode) {
                long beaconListCreatedDate = PrefsHelper.getLong(appContext,
                        "pp_logs_data", "beacon_list_created_date");
                // If the stored time equals the reply's created time, the database is left
                // untouched and true is returned. Any other value, older or newer, triggers a full
                // rebuild.
                if (beaconListCreatedDate == DateHelper.parseMillis(resMap.get("created"),
                        "yyyy-MM-dd HH:mm:ss")) { // 保持しているものが最新
                    ret = true;
                } else {
                    if (parseBeaconList(resMap)) { // 取得したビーコン情報をDBへ保存/削除
                        beaconListCreatedDate = DateHelper.parseMillis(resMap.get("created"),
                                "yyyy-MM-dd HH:mm:ss");
                        // Recorded only after parseBeaconList reports success, so a failed save
                        // leaves the old time and the next call downloads again.
                        LogData.saveLong(appContext, "beacon_list_created_date",
                                beaconListCreatedDate);
                        ret = true;
                    }
                }
            }
        } catch (ParseException ee) {
            String errStr = ee.getMessage();
            Logger.d();
            EventTracker.reportError(appContext, ExceptionConverter.toException(ee));
        } catch (JSONException ee) {
            String errStr = "JSONException" + ee.getMessage();
            Logger.d();
            EventTracker.reportError(appContext, ExceptionConverter.toException(ee));
        } catch (NullPointerException ee) {
            String errStr = "NullPointerException" + ee.getMessage();
            Logger.d();
            EventTracker.reportError(appContext, ExceptionConverter.toException(ee));
        } catch (Exception ee) {
            EventTracker.reportError(appContext, ExceptionConverter.toException(ee));
        }
        return ret;
    }

    /**
     * ビーコンリスト取得APIの戻り値をDBに保存のための型に置き換えて保存処理を呼び出す。
     * ビーコンの情報の変換に失敗した要素があっても処理を止めない
     * @param map Mapで返却されたビーコンリスト取得APIの戻り値<br>
     *            values が JSONArrayなので別途 parseする
     * @return true 保存に成功した場合<br>
     *         false 上記以外
     */
    private static boolean parseBeaconList(final HashMap<String, String> map) {
        // ret becomes true only through the return value of saveBeaconData.
        boolean ret = false, isRetainData = false;
        ArrayList<AppleBeaconData> beaconDataList;
        try {
            beaconDataList = new ArrayList<AppleBeaconData>();
            // Every record is parsed before anything is deleted. A JSONException from a missing
            // key or bad array aborts the whole list and leaves the stored beacons intact.
            JSONArray jRecArray = new JSONArray(map.get("data"));
            JSONArray jTagArray = new JSONArray(map.get("tags"));
            // 【ビーコンタグ】タグIDをキーに、タグ名を持つMapを構築
            HashMap<String, String> tagIdNameMap = new HashMap<String, String>();
            // If two tags share an id, the later name overwrites the earlier one in this map.
            for (int i = 0; i < jTagArray.length(); ++i) {
                JSONObject jTag = jTagArray.getJSONObject(i);
                tagIdNameMap.put(jTag.getString("id"),jTag.getString("name"));
            }
            // ビーコン情報・ビーコンタグ情報を保持するテーブル用のインスタンスを生成
            for (int i = 0; i < jRecArray.length(); ++i) {
                JSONObject jObject = jRecArray.getJSONObject(i);
                // 【ビーコンタグ】タグのIDのみ
                JSONArray jBeaconTagArray = new JSONArray(jObject.getString("beacon_tags"));
                String name = jObject.getString("name");
                String uuid = jObject.getString("beacon_uuid");
                int major, minor;
                try {
                    major = Integer.parseInt(jObject.getString("beacon_major"));
                    minor = Integer.parseInt(jObject.getString("beacon_minor"));
                } catch (NumberFormatException ex) {
                    EventTracker.reportError(appContext, ExceptionConverter.toException(ex));
                    // Only a non-numeric major or minor skips a single record; the rest of the
                    // list is still saved.
                    continue;
                }
                String property = jObject.getString("property");
                // Key that links tags to their beacon; for example, uuid "U", major 1 and minor 2
                // give "U_1_2".
                String beaconId = uuid + "_" + major + "_" + minor;
                // A new list per record keeps records from sharing tag objects.
                ArrayList<BeaconTag> beaconTagList = new ArrayList<BeaconTag>(); // 保存処理のため都度初期化が必要
                for (int j = 0; j < jBeaconTagArray.length(); ++j) {
                    BeaconTag beacontag = new BeaconTag();
                    beacontag.key = beaconId;
                    beacontag.tagId = (String) jBeaconTagArray.get(j);
                    // The tag name is null when the id does not appear in the tags array.
                    beacontag.tagName = tagIdNameMap.get(jBeaconTagArray.get(j));
                    beacontag.beaconKind = "i";
                    beaconTagList.add(beacontag);
                }
                AppleBeaconData appleBeaconData = new AppleBeaconData();
                appleBeaconData.beaconUuid = uuid;
                appleBeaconData.beaconName = name;
                appleBeaconData.major = major;
                appleBeaconData.minor = minor;
                appleBeaconData.latitude = JsonUtils.parseDouble(jObject.getString("latitude"));
                appleBeaconData.longitude = JsonUtils.parseDouble(jObject.getString("longitude"));
                appleBeaconData.beaconProperty = property;
                appleBeaconData.tags = beaconTagList;
                // リスト追加
                beaconDataList.add(appleBeaconData);
            }
            // Existing rows are cleared first, so the saved set holds only the new list.
            if (BeaconRepository.hasBeacons(appContext)) { // DBにデータ保存済みかチェック
                isRetainData = true;
            }
            if (isRetainData) { // 保持しているデータをすべて消してから保存する
                boolean isDelete = BeaconRepository.clearBeaconData(appContext);
                // ビーコンの削除に失敗した場合はタグの削除を行わない
                boolean isDeleteTags = isDelete && BeaconRepository.deleteBeaconTags(appContext, "i");
                if (isDelete && isDeleteTags) {
                    // 全ての削除が成功した場合のみ、全データを削除したとする。
                    // 削除に失敗した場合は保存を行わない。
                    ret = BeaconRepository.saveBeaconData(appContext, beaconDataList);
                }
            } else {
                // With no stored beacons, the new list is saved directly, with no deletion step.
                ret = BeaconRepository.saveBeaconData(appContext, beaconDataList);
            }
        } catch (JSONException ee) {
            EventTracker.reportError(appContext, ExceptionConverter.toException(ee));
        } catch (Exception ee) {
            EventTracker.reportError(appContext, ExceptionConverter.toException(ee));
        }
        return ret;
    }
}
