/*
 * Sends saved location history to the location endpoint: each saved string is read through
 * LogData, then null is written over its key in pp_logs_data, and then the value is appended.
 */
package jp.evvetro.android.obfuscated.log;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.evvetro.android.obfuscated.settings.LogData;
import jp.evvetro.android.obfuscated.settings.PrefsHelper;

public final class LocationHistoryRequest extends BaseRequest {

    public LocationHistoryRequest(Context context) {
        super(context);
    }

    @Override
    protected final void addParameters() {

        uriBuilder.appendQueryParameter("cp_act", "history");

        String locations = LogData.getLocationHistoryKey(this.context);
        PrefsHelper.putString(this.context, "pp_logs_data", "location_history_key", null);
        uriBuilder.appendQueryParameter("loc", locations);
        // The "Z" pattern gives the device's current UTC offset, for example +0900 in a zone nine
        // hours ahead of UTC.
        final SimpleDateFormat sdf = new SimpleDateFormat("Z", Locale.US);
        uriBuilder.appendQueryParameter("tz", sdf.format(new Date()));

        final String pointStr = LogData.getDetailLocationHistoryKey(this.context);
        PrefsHelper.putString(this.context, "pp_logs_data", "detail_location_history_key", null);
        // Only point goes through nullToEmpty; loc is appended as it was read.
        uriBuilder.appendQueryParameter("point", BaseRequest.nullToEmpty(pointStr));
    }

    @Override
    protected final String getEndpoint() {
        return "location";
    }
}
