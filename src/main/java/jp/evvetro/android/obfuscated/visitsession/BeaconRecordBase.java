/*
 * Shared helpers for the visit recorders. They serialise beacon and tag session records as flat
 * JSON objects of string fields, convert model BeaconTag entries into public PPiBeaconTag objects,
 * and wrap the public visit constructors. The JSON key names here define the line format of
 * pp_session.txt and pp_t_session.txt, which the subclasses write.
 */
package jp.evvetro.android.obfuscated.visitsession;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.evvetro.android.PPiBeacon;
import jp.evvetro.android.PPiBeaconTag;
import jp.evvetro.android.PPiBeaconTagVisit;
import jp.evvetro.android.PPiBeaconVisit;
import jp.evvetro.android.obfuscated.model.BeaconTag;
import jp.evvetro.android.obfuscated.util.JsonUtils;

/**
 * ビーコン記録基本機能
 */
public class BeaconRecordBase {
    /**
     * ビーコンセッション情報対象文字列の生成
     *
     * @param beaconId ビーコンID
     * @param sessionId セッションID
     * @param beaconStartTime 開始タイム
     * @param lastUpdateTime 最終更新タイム
     *
     * @return ビーコンセッション情報対象文字列
     */
    protected static String buildBeaconSessionInfo(String beaconId, String sessionId, String beaconStartTime, String lastUpdateTime) {

        // HashMap iteration order is unspecified, so readers of these lines must look fields up by
        // key rather than by position.
        Map<String, String> map = new HashMap<String, String>();
        map.put("beacon_id", beaconId);
        map.put("beacon_session_id", sessionId);
        map.put("beacon_start_time", beaconStartTime);
        map.put("beacon_last_update_time", lastUpdateTime);

        return JsonUtils.toJson(map);
    }

    /**
     * ビーコンタグセッション情報対象文字列の生成
     *
     * @param beaconTagId ビーコンタグID
     * @param sessionBeaconIds セッションビーコンIDリスト(カンマ区切り)
     * @param beaconTagSessionId ビーコンタグセッションID
     * @param beaconTagStartTime 開始タイム
     * @param beaconTagLastUpdateTime 最終更新タイム
     *
     * @return ビーコンタグセッション情報対象文字列
     */
    protected static String buildBeaconTagSessionInfo(String beaconTagId, String sessionBeaconIds, String beaconTagSessionId, String beaconTagStartTime, String beaconTagLastUpdateTime) {

        // sessionBeaconIds is a single string, already comma-joined by the caller, and may be
        // null.
        Map<String, String> map = new HashMap<String, String>();
        map.put("beacon_tag_id", beaconTagId);
        map.put("session_beacon_ids", sessionBeaconIds);
        map.put("beacon_tag_session_id", beaconTagSessionId);
        map.put("beacon_tag_start_time", beaconTagStartTime);
        map.put("beacon_tag_last_update_time", beaconTagLastUpdateTime);

        return JsonUtils.toJson(map);
    }

    /**
     * PPiBeaconTag リストの生成
     *
     * @param beaconTags BeaconTag リスト
     *
     * @return PPiBeaconTag リスト
     */
    public static List<PPiBeaconTag> toBeaconTags(List<BeaconTag> beaconTags) {
        List<PPiBeaconTag> beaconTagList = new ArrayList<>();
        // Null or empty input yields an empty list, never null. Null entries are skipped, e.g. [a,
        // null, b] gives two tags.
        if (beaconTags != null && beaconTags.size() != 0) {
            for (BeaconTag beaconTag : beaconTags) {
                if (beaconTag != null) {
                    beaconTagList.add(new PPiBeaconTag(beaconTag.tagId, beaconTag.tagName, beaconTag.beaconKind));
                }
            }
        }
        return beaconTagList;
    }

    /**
     * Passes every value straight to the constructor. startDate may be null when a caller failed
     * to parse it.
     */
    protected static PPiBeaconTagVisit createTagVisit(PPiBeaconVisit beaconVisit, List<PPiBeaconVisit> beaconVisits, PPiBeaconTag beaconTag, Date startDate, Date lastUpdateDate, long staySeconds, String tagSessionId) {
        return new PPiBeaconTagVisit(beaconVisit, beaconVisits, beaconTag, startDate, lastUpdateDate, staySeconds, tagSessionId);
    }

    protected static PPiBeaconVisit createBeaconVisit(PPiBeacon beacon, Date startDate, Date lastUpdateDate, String sessionId, long staySeconds, int sequence, PPiBeaconVisit.PPiBeaconVisitStatus visitStatus) {
        // The constructor takes sequence second, before the dates, which differs from this
        // helper's parameter order; keep the mapping aligned when changing either.
        return new PPiBeaconVisit(beacon, sequence, startDate, lastUpdateDate, staySeconds, sessionId, visitStatus);
    }
}
