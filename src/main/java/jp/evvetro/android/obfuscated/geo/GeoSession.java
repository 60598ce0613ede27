/*
 * Holds the stored fields of one geo area session as plain strings: session ID, area ID, start
 * time and last-update time. GeoSessionStore fills these when it parses a file line and reads them
 * to rebuild the line on update.
 */
package jp.evvetro.android.obfuscated.geo;

/**
 * ジオエリア滞在モデルクラス。
 * エリア情報を除いたものを保持
 */
public class GeoSession {

    /** セッションID */
    private String sessionId;

    /** エリアID */
    private String areaId;

    /** セッション開始日時 */
    private String startTime;

    /** セッション最終更新日時 */
    private String lastUpdateTime;

    /**
     * コンストラクタ
     */
    public GeoSession() {
        super();
    }

    /**
     * セッションIDをセットする。
     *
     * @param sessionId セッションID
     */
    public final void setSessionId(final String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * セッションIDを取得する。
     *
     * @return セッションID。
     */
    public final String getSessionId() {
        return sessionId;
    }

    /**
     * Times are kept as the formatted text GeoSessionStore writes, with the pattern yyyy/MM/dd
     * HH:mm:ss.SSS, and are never parsed here.
     */
    public final void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public final String getStartTime() {
        return startTime;
    }

    public final void setLastUpdateTime(String lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public final String getAreaId() {
        return areaId;
    }

    /**
     * エリアIDをセットする。
     *
     * @param areaId エリアID
     */
    public final void setAreaId(final String areaId) {
        this.areaId = areaId;
    }
}
