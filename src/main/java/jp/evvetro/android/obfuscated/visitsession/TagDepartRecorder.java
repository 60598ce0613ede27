/*
 * Closes a beacon-tag session. createTagDepartVisit builds the final tag visit from the stored
 * session's timestamp and id, with the stay measured up to now. removeTagSession deletes the lines
 * of pp_t_session.txt that contain the tag session id.
 */
package jp.evvetro.android.obfuscated.visitsession;

import android.content.Context;

import java.util.Date;
import java.util.List;

import jp.evvetro.android.PPiBeaconTag;
import jp.evvetro.android.PPiBeaconTagVisit;
import jp.evvetro.android.PPiBeaconVisit;
import jp.evvetro.android.obfuscated.session.SessionInfo;
import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.log.EventTracker;
import jp.evvetro.android.obfuscated.util.DateHelper;
import jp.evvetro.android.obfuscated.util.FileUtils;

/**
 * ビーコンタグ離脱記録
 */
public final class TagDepartRecorder extends BeaconRecordBase {

    /**
     * ビーコンタグ離脱を記録
     *
     * @param context コンテキスト
     * @param beaconTag ビーコンタグ
     * @param beaconVisit ビーコン滞在
     * @param beaconVisits ビーコン滞在リスト
     * @param sessionInfo セッション情報
     * @return PPiBeaconTagVisit
     */
    public static PPiBeaconTagVisit createTagDepartVisit(Context context, PPiBeaconTag beaconTag, PPiBeaconVisit beaconVisit, List<PPiBeaconVisit> beaconVisits, SessionInfo sessionInfo) {
        Date currentDate = new Date();
        Date startTime = null;
        try {
            // The session timestamp serves as the tag session start; if parsing throws, startTime
            // stays null and is passed on.
            startTime = DateHelper.parseDate(sessionInfo.getTimeStamp(), "yyyy/MM/dd HH:mm:ss.SSS");
        } catch (Exception ex) {
            Exception exception = ExceptionConverter.toException(ex);
            EventTracker.reportError(context, exception);
        }
        long staySeconds = DateHelper.diffSeconds(currentDate, startTime);

        // Last update is now, and the stored tag session id is kept so the depart visit pairs with
        // the earlier arrival and sightings.
        return createTagVisit(beaconVisit, beaconVisits, beaconTag, startTime, currentDate, staySeconds, sessionInfo.getSessionId());
    }

    /**
     * ビーコンタグ滞在セッションを削除
     *
     * @param context コンテキスト
     * @param tagSessionId タグセッションID
     */
    public static void removeTagSession(Context context, String tagSessionId) {
        // Removes by substring match, so every line containing tagSessionId is deleted, not just
        // the first.
        FileUtils.removeLinesContaining(context, "pp_t_session.txt", FileUtils.getFilePath(context, "/files/ppsdk2/session/"), tagSessionId);
    }
}
