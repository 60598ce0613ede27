/*
 * Builds sighting visits for a beacon whose session is still open and rewrites that session's line
 * in pp_session.txt with a new last-update time. createSightingVisit measures the stay from the
 * stored start time to now and keeps the stored session id. recordSightingSession replaces the
 * line matched by the session id and writes whatever start time the caller passes.
 */
package jp.evvetro.android.obfuscated.visitsession;

import android.content.Context;

import java.util.Date;

import jp.evvetro.android.PPiBeacon;
import jp.evvetro.android.PPiBeaconVisit;
import jp.evvetro.android.obfuscated.session.BeaconIdentity;
import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.log.EventTracker;
import jp.evvetro.android.obfuscated.util.DateHelper;
import jp.evvetro.android.obfuscated.util.FileUtils;

/**
 * 滞在記録
 */
public final class BeaconSightingRecorder extends BeaconRecordBase {

    /**
     * 滞在を記録
     *
     * @param context コンテキスト
     * @param beacon PPiBeacon
     * @param sequence 滞在シーケンス
     * @param beaconSessionInfo セッション情報
     * @return PPiBeaconVisit
     */
    public static PPiBeaconVisit createSightingVisit(Context context, PPiBeacon beacon, int sequence, BeaconIdentity beaconSessionInfo) {
        Date currentDate = new Date();
        Date startDate = null;
        try {
            // If parsing throws, the error is reported and startDate stays null; that null then
            // reaches diffSeconds and the visit.
            startDate = DateHelper.parseDate(beaconSessionInfo.getStartTime(), "yyyy/MM/dd HH:mm:ss.SSS");
        } catch (Exception ex) {
            Exception exception = ExceptionConverter.toException(ex);
            EventTracker.reportError(context, exception);
        }
        long staySeconds = DateHelper.diffSeconds(currentDate, startDate);

        // Last update is the current time, so each sighting's stay grows from the same stored
        // start.
        return createBeaconVisit(beacon, startDate, currentDate, beaconSessionInfo.getSessionId(), staySeconds, sequence, PPiBeaconVisit.PPiBeaconVisitStatus.PP_IBEACON_VISIT_STATUS_SIGHTING);
    }

    /**
     * 滞在セッションを記録
     *
     * @param context コンテキスト
     * @param beaconId ビーコンID
     * @param sessionId セッションID
     * @param startTime 開始タイム
     * @param currentDate 現在日時
     */
    public static void recordSightingSession(Context context, String beaconId, String sessionId, Date startTime, Date currentDate) {
        // The start is formatted from the caller's value rather than read from the file, so a
        // different start passed here changes the recorded session start.
        String startTimeStr = DateHelper.formatDate(startTime, "yyyy/MM/dd HH:mm:ss.SSS");
        String currentDateStr = DateHelper.formatDate(currentDate, "yyyy/MM/dd HH:mm:ss.SSS");

        String beaconSessionInfo = buildBeaconSessionInfo(beaconId, sessionId, startTimeStr, currentDateStr);
        // replaceLine matches on sessionId, so the id must be the one recordArrivalSession wrote
        // for the update to reach that line.
        FileUtils.replaceLine(context, "pp_session.txt", FileUtils.getFilePath(context, "/files/ppsdk2/session/"), sessionId, beaconSessionInfo);
    }
}
