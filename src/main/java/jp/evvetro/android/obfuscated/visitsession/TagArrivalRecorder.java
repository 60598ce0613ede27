/*
 * Starts a beacon-tag session when a tagged beacon arrives. createTagArrivalVisit builds a tag
 * visit whose visit list holds only the triggering beacon visit. It uses a new random tag session
 * id, sets start and last update to now and sets the stay to 0. recordTagArrivalSession appends
 * the matching JSON line to pp_t_session.txt, and TagSightingRecorder and TagDepartRecorder later
 * use the tag session id to replace or delete that line.
 */
package jp.evvetro.android.obfuscated.visitsession;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import jp.evvetro.android.PPiBeaconTag;
import jp.evvetro.android.PPiBeaconTagVisit;
import jp.evvetro.android.PPiBeaconVisit;
import jp.evvetro.android.obfuscated.util.DateHelper;
import jp.evvetro.android.obfuscated.util.FileUtils;

/**
 * ビーコンタグ　到着記録
 */
public final class TagArrivalRecorder extends BeaconRecordBase {

    /**
     * ビーコンタグ　到着を記録
     *
     * @param beaconVisit ビーコン到着
     * @param beaconTag ビーコンタグ
     * @return PPiBeaconTagVisit
     */
    public static PPiBeaconTagVisit createTagArrivalVisit(PPiBeaconVisit beaconVisit, PPiBeaconTag beaconTag) {
        // The list starts with only the arriving beacon visit, which is also passed as the current
        // visit.
        List<PPiBeaconVisit> beaconVisits = new ArrayList<>();
        beaconVisits.add(beaconVisit);

        String tagSessionId = UUID.randomUUID().toString();
        Date currentDate = new Date();
        // The same Date is used as start and last update, and the stay is 0L, matching a session
        // that has just begun.
        return createTagVisit(beaconVisit, beaconVisits, beaconTag, currentDate, currentDate, 0L, tagSessionId);
    }

    /**
     * ビーコンタグ　到着セッションを記録
     *
     * @param context コンテキスト
     * @param beaconTagId ビーコンタグID
     * @param sessionBeaconIds セッションビーコンID
     * @param tagSessionId タグセッションID
     * @param currentDate 現在日時
     */
    public static void recordTagArrivalSession(Context context, String beaconTagId, String sessionBeaconIds, String tagSessionId, Date currentDate) {
        // Both strings come from currentDate, so the new tag line starts with equal start and
        // last-update times.
        String startTimeStr = DateHelper.formatDate(currentDate, "yyyy/MM/dd HH:mm:ss.SSS");
        String currentDateStr = DateHelper.formatDate(currentDate, "yyyy/MM/dd HH:mm:ss.SSS");

        String beaconTagSessionInfo = buildBeaconTagSessionInfo(beaconTagId, sessionBeaconIds, tagSessionId, startTimeStr, currentDateStr);
        // Appended to the tag session file, which is separate from the per-beacon pp_session.txt.
        FileUtils.appendLine(context, "pp_t_session.txt", FileUtils.getFilePath(context, "/files/ppsdk2/session/"), beaconTagSessionInfo, true);
    }
}
