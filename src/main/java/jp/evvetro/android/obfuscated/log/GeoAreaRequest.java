/*
 * Logs a geo-area event under the geoarea endpoint: the caller-supplied action always goes into
 * cp_act, and the area details follow only when a geo id is given.
 */
package jp.evvetro.android.obfuscated.log;

import android.content.Context;

public final class GeoAreaRequest extends BaseRequest {

    private final String geoId;
    private final String geoName;
    private final String geotagId;
    private final String action;
    private final String sessionId;
    private final String dwell;

    /**
     * The argument order differs from the field order: dwell comes before sessionId and action is
     * last, so callers must match this signature.
     */
    public GeoAreaRequest(final Context context, final String geoId, final String geoName
            , final String geotagId, final String dwell, final String sessionId, final String action) {
        super(context);
        this.geoId = geoId;
        this.geoName = geoName;
        this.geotagId = geotagId;
        this.action = action;
        this.sessionId = sessionId;
        this.dwell = dwell;
    }

    @Override
    protected final void addParameters() {
        uriBuilder.appendQueryParameter("cp_act", action);
        // geoId gates all five area fields together; once it is set, the other four are appended
        // even when they are null.
        if (geoId != null) {
            uriBuilder.appendQueryParameter("cp_geo_id", geoId);
            uriBuilder.appendQueryParameter("cp_geo_name", geoName);
            uriBuilder.appendQueryParameter("cp_geotag_id", geotagId);
            uriBuilder.appendQueryParameter("cp_sessionid", sessionId);
            uriBuilder.appendQueryParameter("cp_dwell", dwell);
        }
    }

    @Override
    protected final String getEndpoint() {
        return "geoarea";
    }
}
