package jp.evvetro.android.obfuscated.session;

/**
 * One line of pp_session.txt: a beacon's open visit. Times are "yyyy/MM/dd HH:mm:ss.SSS" text.
 */
public class BeaconIdentity {

    /** UUID_major_minor for an iBeacon, the product number for a PP beacon */
    private final String beaconKey;
    private final String sessionId;
    private final String startTime;
    private final String lastUpdateTime;

    public BeaconIdentity(String beaconKey, String sessionId, String startTime, String lastUpdateTime) {
        this.beaconKey = beaconKey;
        this.sessionId = sessionId;
        this.startTime = startTime;
        this.lastUpdateTime = lastUpdateTime;
    }

    public final String getBeaconKey() {
        return beaconKey;
    }

    public final String getSessionId() {
        return sessionId;
    }

    public final String getStartTime() {
        return startTime;
    }

    public final String getLastUpdateTime() {
        return lastUpdateTime;
    }
}
