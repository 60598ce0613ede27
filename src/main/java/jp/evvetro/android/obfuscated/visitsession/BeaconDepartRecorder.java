/*
 * Builds depart visits from a stored beacon session and removes finished sessions from
 * pp_session.txt. Both create methods parse the session's stored start time and measure the stay
 * from it to now. They reuse the stored session id, so the depart visit shares its id with the
 * arrival and sightings before it. They differ only in the sequence, which
 * createDepartVisitDefault fixes at 0. removeSessions deletes lines by position in the file.
 */
package jp.evvetro.android.obfuscated.visitsession;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.evvetro.android.PPiBeacon;
import jp.evvetro.android.PPiBeaconTag;
import jp.evvetro.android.PPiBeaconVisit;
import jp.evvetro.android.obfuscated.session.BeaconIdentity;
import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.log.EventTracker;
import jp.evvetro.android.obfuscated.util.DateHelper;
import jp.evvetro.android.obfuscated.util.FileUtils;
import jp.evvetro.android.obfuscated.util.Logger;

/**
 * 離脱記録
 */
public final class BeaconDepartRecorder extends BeaconRecordBase {

    /**
     * 離脱を記録
     *
     * @param context コンテキスト
     * @param beacon PPiBeacon
     * @param sequence 離脱シーケンス
     * @param beaconSessionInfo ビーコンセッション情報
     * @return PPiBeaconVisit
     */
    public static PPiBeaconVisit createDepartVisit(Context context, PPiBeacon beacon, int sequence, BeaconIdentity beaconSessionInfo) {
        Date currentDate = new Date();
        Date startDate = null;
        try {
            // If parsing throws, the error is reported and startDate stays null; that null is
            // passed on to diffSeconds and into the visit.
            startDate = DateHelper.parseDate(beaconSessionInfo.getStartTime(), "yyyy/MM/dd HH:mm:ss.SSS");
        } catch (Exception ex) {
            Exception exception = ExceptionConverter.toException(ex);
            EventTracker.reportError(context, exception);
        }
        // The stay runs from the stored start up to the current time, as computed by
        // DateHelper.diffSeconds.
        long staySeconds = DateHelper.diffSeconds(currentDate, startDate);

        // Last update is set to now rather than the last-update time stored in the session line.
        return createBeaconVisit(beacon, startDate, currentDate, beaconSessionInfo.getSessionId(), staySeconds, sequence, PPiBeaconVisit.PPiBeaconVisitStatus.PP_IBEACON_VISIT_STATUS_DEPART);
    }

    /**
     * BeaconVisit を生成する。
     *
     * @param context コンテキスト
     * @param beacon ビーコン
     * @param beaconSessionInfo ビーコン"管理用"セッション情報
     * @return visit
     */
    public static PPiBeaconVisit createDepartVisitDefault(Context context, PPiBeacon beacon, BeaconIdentity beaconSessionInfo) {
        String beginMsg = "createDepartSessionInfo";
        String msg = beginMsg + "#離脱判定ビーコンセッション情報: " + beaconSessionInfo;
        Logger.verbose();
        List<PPiBeaconTag> beaconTags = new ArrayList<>();

        Date currentDate = new Date();
        Date startDate = null;
        try {
            // Same parse-and-report handling as createDepartVisit: a failure leaves startDate
            // null.
            startDate = DateHelper.parseDate(beaconSessionInfo.getStartTime(), "yyyy/MM/dd HH:mm:ss.SSS");
        } catch (Exception ex) {
            Exception exception = ExceptionConverter.toException(ex);
            EventTracker.reportError(context, exception);
        }

        long staySeconds = DateHelper.diffSeconds(currentDate, startDate);

        // The sequence is always 0 here; this is the only difference from createDepartVisit.
        return createBeaconVisit(beacon, startDate, currentDate, beaconSessionInfo.getSessionId(), staySeconds, 0, PPiBeaconVisit.PPiBeaconVisitStatus.PP_IBEACON_VISIT_STATUS_DEPART);
    }

    /**
     * ビーコンセッションファイルからセッション情報を削除する。
     *
     * @param context          コンテキスト
     * @param indexes セッションインデックスリスト
     */
    public static void removeSessions(Context context, List<Integer> indexes) {
        // The indexes are line positions in pp_session.txt, so they must be taken from the file's
        // current contents.
        FileUtils.removeLinesByIndex(context, "pp_session.txt", FileUtils.getFilePath(context, "/files/ppsdk2/session/"), indexes);
    }
}
