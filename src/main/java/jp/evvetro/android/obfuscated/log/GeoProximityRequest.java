/*
 * Reports a geo service start to the geo_proximity endpoint, adding the fixed cp_proximity value
 * servicestart_geo with the OS version and device model; unlike the other requests it sets no
 * cp_act.
 */
package jp.evvetro.android.obfuscated.log;

import android.content.Context;

import jp.evvetro.android.obfuscated.util.DeviceInfo;

public final class GeoProximityRequest extends BaseRequest {

    public GeoProximityRequest(final Context context) {
        super(context);
    }

    @Override
    protected final void addParameters() {
        uriBuilder.appendQueryParameter("cp_proximity", "servicestart_geo");
        uriBuilder.appendQueryParameter("cp_os", DeviceInfo.getOsVersion());
        uriBuilder.appendQueryParameter("cp_ter", DeviceInfo.getDeviceModel());
    }

    @Override
    protected final String getEndpoint() {
        return "geo_proximity";
    }
}
