/*
 * Builds sighting visits for open tag sessions and beacons, and rewrites the tag's line in
 * pp_t_session.txt. createTagSightingVisit builds a tag visit from the stored session timestamp
 * and id, with the stay measured up to now. createAppleBeaconSightingVisit rebuilds a
 * PPAppleiBeacon from stored beacon data and takes both ends of the stay from the stored session
 * times. recordTagSightingSession joins the beacon ids with commas and replaces the line matched
 * by the tag session id.
 */
package jp.evvetro.android.obfuscated.visitsession;

import android.content.Context;
import android.text.TextUtils;

import java.util.Date;
import java.util.List;

import jp.evvetro.android.PPAppleiBeacon;
import jp.evvetro.android.PPiBeaconTag;
import jp.evvetro.android.PPiBeaconTagVisit;
import jp.evvetro.android.PPiBeaconVisit;
import jp.evvetro.android.obfuscated.session.BeaconIdentity;
import jp.evvetro.android.obfuscated.session.SessionInfo;
import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.log.EventTracker;
import jp.evvetro.android.obfuscated.model.AppleBeaconData;
import jp.evvetro.android.obfuscated.util.DateHelper;
import jp.evvetro.android.obfuscated.util.FileUtils;

/**
 * ビーコンタグ　滞在記録
 */
public final class TagSightingRecorder extends BeaconRecordBase {

    /**
     * ビーコンタグ　滞在を記録
     *
     * @param context コンテキスト
     * @param beaconTag ビーコンタグ
     * @param beaconVisit ビーコン滞在
     * @param beaconVisits ビーコン滞在リスト
     * @param sessionInfo セッション情報
     * @return PPiBeaconTagVisit
     */
    public static PPiBeaconTagVisit createTagSightingVisit(Context context, PPiBeaconTag beaconTag, PPiBeaconVisit beaconVisit, List<PPiBeaconVisit> beaconVisits, SessionInfo sessionInfo) {
        Date currentDate = new Date();
        Date startTime = null;
        try {
            // If parsing throws, the error is reported and startTime stays null; that null reaches
            // diffSeconds and the tag visit.
            startTime = DateHelper.parseDate(sessionInfo.getTimeStamp(), "yyyy/MM/dd HH:mm:ss.SSS");
        } catch (Exception ex) {
            Exception exception = ExceptionConverter.toException(ex);
            EventTracker.reportError(context, exception);
        }
        long staySeconds = DateHelper.diffSeconds(currentDate, startTime);

        // createTagVisit takes no status argument, so this result is built exactly as in
        // TagDepartRecorder.createTagDepartVisit.
        return createTagVisit(beaconVisit, beaconVisits, beaconTag, startTime, currentDate, staySeconds, sessionInfo.getSessionId());
    }

    /**
     * AppleBeaconをbeaconVisitに変換
     *
     * @param context コンテキスト
     * @param appleBeaconData appleBeaconData
     * @param bcSessionInfo セッション情報
     * @param minor minor
     * @return beaconVisit
     */
    public static PPiBeaconVisit createAppleBeaconSightingVisit(Context context, AppleBeaconData appleBeaconData, BeaconIdentity bcSessionInfo, int minor) {
        // Converted through toBeaconTags, so null tags give an empty list.
        List<PPiBeaconTag> beaconTags = toBeaconTags(appleBeaconData.tags);
        String bid = appleBeaconData.beaconName;
        PPAppleiBeacon beacon = new PPAppleiBeacon(appleBeaconData.beaconUuid, appleBeaconData.major, appleBeaconData.minor, bid, beaconTags);
        String sessionId = bcSessionInfo.getSessionId();

        // Last update comes from the stored session rather than the clock, so the stay covers only
        // the stored span: e.g. a start of 10:00:00.000 and a last update of 10:02:00.000 give a
        // stay covering those two minutes.
        Date currentDate = null;
        try {
            currentDate = DateHelper.parseDate(bcSessionInfo.getLastUpdateTime(), "yyyy/MM/dd HH:mm:ss.SSS");
        } catch (Exception ex) {
            Exception exception = ExceptionConverter.toException(ex);
            EventTracker.reportError(context, exception);
        }

        Date startTime = null;
        try {
            // Same handling as above: a parse failure is reported and leaves startTime null.
            startTime = DateHelper.parseDate(bcSessionInfo.getStartTime(), "yyyy/MM/dd HH:mm:ss.SSS");
        } catch (Exception ex) {
            Exception exception = ExceptionConverter.toException(ex);
            EventTracker.reportError(context, exception);
        }

        long staySeconds = DateHelper.diffSeconds(currentDate, startTime);

        // The sequence is always 0 for visits rebuilt this way.
        return createBeaconVisit(beacon, startTime, currentDate, sessionId, staySeconds, 0, PPiBeaconVisit.PPiBeaconVisitStatus.PP_IBEACON_VISIT_STATUS_SIGHTING);
    }

    /**
     * ビーコンタグ　滞在セッションの記録
     *
     * @param context コンテキスト
     * @param beaconTagId ビーコンタグID
     * @param beaconIds ビーコンIDリスト
     * @param tagSessionId タグセッションID
     * @param startTimeStr 開始時間
     * @param currentDate 現在日時
     */
    public static void recordTagSightingSession(Context context, String beaconTagId, List<String> beaconIds, String tagSessionId, String startTimeStr, Date currentDate) {
        String currentDateStr = DateHelper.formatDate(currentDate, "yyyy/MM/dd HH:mm:ss.SSS");

        // Stays null when beaconIds is null or empty, and is written into the line that way.
        String sessionBeaconIds = null;

        String join = ",";
        if (beaconIds != null && beaconIds.size() != 0 && join != null) {
            final StringBuilder stringBuilder = new StringBuilder("");
            for (String beaconId : beaconIds) {
                // Null or empty ids are skipped, and commas go only between kept ids, e.g. ["a",
                // "", "b"] gives "a,b". If every id is empty, the result is the empty string
                // rather than null.
                if (!TextUtils.isEmpty(beaconId)) {
                    if (TextUtils.isEmpty(stringBuilder.toString())) {
                        stringBuilder.append(beaconId);
                    } else {
                        stringBuilder.append(join);
                        stringBuilder.append(beaconId);
                    }
                }
            }
            sessionBeaconIds = stringBuilder.toString();
        }

        // startTimeStr is written as given, so it must already be in the yyyy/MM/dd HH:mm:ss.SSS
        // form that the tag recorders parse back.
        String beaconTagSessionInfo = buildBeaconTagSessionInfo(beaconTagId, sessionBeaconIds, tagSessionId, startTimeStr, currentDateStr);
        // The line is found by tagSessionId, the id that recordTagArrivalSession wrote for this
        // tag session.
        FileUtils.replaceLine(context, "pp_t_session.txt", FileUtils.getFilePath(context, "/files/ppsdk2/session/"), tagSessionId, beaconTagSessionInfo);

    }
}
