/*
 * Builds the arrival visit for a newly seen beacon and appends that beacon's session line to
 * pp_session.txt. createArrivalVisit gives the visit a new random session id, sets start and last
 * update to the same moment and sets the stay to 0 seconds. recordArrivalSession writes a JSON
 * line holding beacon id, session id and both times. BeaconSightingRecorder later replaces that
 * line by session id, and BeaconDepartRecorder removes lines by index.
 */
package jp.evvetro.android.obfuscated.visitsession;

import android.content.Context;

import java.util.Date;
import java.util.UUID;

import jp.evvetro.android.PPiBeacon;
import jp.evvetro.android.PPiBeaconVisit;
import jp.evvetro.android.obfuscated.util.DateHelper;
import jp.evvetro.android.obfuscated.util.FileUtils;

/**
 * 到着記録
 */
public final class BeaconArrivalRecorder extends BeaconRecordBase {

    /**
     * 到着を記録
     *
     * @param beacon PPiBeacon
     * @param sequence 到着シーケンス
     * @return PPiBeaconVisit
     */
    public static PPiBeaconVisit createArrivalVisit(PPiBeacon beacon, int sequence) {
        Date currentDate = new Date();
        String sessionId = UUID.randomUUID().toString();

        // The same Date is used for start and last update, so the visit begins with a stay of 0.
        return createBeaconVisit(beacon, currentDate, currentDate, sessionId, 0L, sequence, PPiBeaconVisit.PPiBeaconVisitStatus.PP_IBEACON_VISIT_STATUS_ARRIVE);
    }

    /**
     * 到着セッションを記録
     *
     * @param context コンテキスト
     * @param beaconId ビーコンID
     * @param sessionId セッションID
     * @param currentDate 現在日時
     */
    public static void recordArrivalSession(Context context, String beaconId, String sessionId, Date currentDate) {
        // A null beacon id or session id writes nothing.
        if (beaconId != null && sessionId != null) {
            // Both strings come from currentDate, so a new session line starts with equal start
            // and last-update times, in the format the other recorders parse back.
            String startTimeStr = DateHelper.formatDate(currentDate, "yyyy/MM/dd HH:mm:ss.SSS");
            String currentDateStr = DateHelper.formatDate(currentDate, "yyyy/MM/dd HH:mm:ss.SSS");
            String beaconSessionInfo = buildBeaconSessionInfo(beaconId, sessionId, startTimeStr, currentDateStr);

            // Each call appends its own line and never replaces an existing one.
            FileUtils.appendLine(context, "pp_session.txt", FileUtils.getFilePath(context, "/files/ppsdk2/session/"), beaconSessionInfo, true);
        }
    }
}
