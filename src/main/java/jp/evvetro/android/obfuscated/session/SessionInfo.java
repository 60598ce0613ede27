package jp.evvetro.android.obfuscated.session;

/**
 * One line of pp_t_session.txt: a beacon tag's open visit and the beacons in sight for it.
 */
public class SessionInfo {

    private final String tagId;
    /** The beacon ids, comma-joined; "" when none */
    private final String beaconIds;
    private final String sessionId;
    /** The start time, "yyyy/MM/dd HH:mm:ss.SSS" text */
    private final String timeStamp;

    public SessionInfo(String tagId, String beaconIds, String sessionId, String timeStamp) {
        this.tagId = tagId;
        this.beaconIds = beaconIds;
        this.sessionId = sessionId;
        this.timeStamp = timeStamp;
    }

    public final String getTagId() {
        return tagId;
    }

    public final String getBeaconIds() {
        return beaconIds;
    }

    public final String getSessionId() {
        return sessionId;
    }

    public final String getTimeStamp() {
        return timeStamp;
    }
}
