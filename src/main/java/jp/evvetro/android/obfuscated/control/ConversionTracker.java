package jp.evvetro.android.obfuscated.control;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;

import jp.evvetro.android.obfuscated.device.DeviceIdentity;
import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.log.EventTracker;
import jp.evvetro.android.obfuscated.network.RequestManager;
import jp.evvetro.android.obfuscated.settings.PrefsHelper;
import jp.evvetro.android.obfuscated.support.ConversionStatus;
import jp.evvetro.android.obfuscated.support.HashUtils;
import jp.evvetro.android.obfuscated.util.JsonUtils;
import jp.evvetro.android.obfuscated.util.ManifestFlags;

/**
 * Builds and opens conversion measurement URLs. Each URL carries a fresh token, which is stored;
 * the measurement server sends the user back to the callback URL with t = md5(token), which
 * PPSDKManager.validateConversionWithApplicationOpenUrl checks.
 */
public final class ConversionTracker {
    private static final String MEASUREMENT_URL = "https://cv.sdk-vendor.example/conversion";
    private static final String PREF_NAME = "pp_ad_manager.cfg";
    private static final String KEY_TRY_COUNT = "pp_conversion_try_count";
    private static ConversionTracker instance;

    private ConversionTracker() {
    }

    public static synchronized ConversionTracker getInstance() {
        if (instance == null) {
            instance = new ConversionTracker();
        }
        return instance;
    }

    /**
     * Null when cvUrl is not a URL. The measurement URL goes to the server that pp.server.url names
     * when that is set.
     */
    public String buildConversionUrl(Context context, String cvUrl, HashMap<String, String> params) {
        if (!HashUtils.isUrl(cvUrl)) {
            return null;
        }
        // A fresh token for each URL. Storing it replaces the earlier one, so only the latest
        // URL's callback can pass.
        String token = UUID.randomUUID().toString();
        // Stored before the URL is built, so a build that fails later still replaces the earlier
        // token.
        PrefsHelper.putString(context, PREF_NAME, "pp_latest_token_for_conversion", token);
        Uri.Builder builder = Uri.parse(MEASUREMENT_URL).buildUpon()
                .appendQueryParameter("app", context.getPackageName())
                .appendQueryParameter("uuid", DeviceIdentity.getInstance(context).getUuid())
                .appendQueryParameter("token", token)
                .appendQueryParameter("cv_url", cvUrl);
        String json = JsonUtils.toJson(params);
        // The params parameter is left out when the params give no JSON.
        if (json != null) {
            builder.appendQueryParameter("params", json);
        }
        if (ManifestFlags.isConversionSandbox(context)) {
            builder.appendQueryParameter("sandbox", "1");
        }
        try {
            // An IOException here returns null, but the new token stays stored.
            return RequestManager.serverUrl(builder.build().toString()).toString();
        } catch (IOException e) {
            EventTracker.reportError(context, ExceptionConverter.toException(e));
            return null;
        }
    }

    /** Opens the measurement URL in the browser; true if it was started. */
    public boolean trySendConversion(Context context, String cvUrl, HashMap<String, String> params) {
        String url = buildConversionUrl(context, cvUrl, params);
        if (url == null) {
            return false;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Needed because context may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            EventTracker.reportError(context, ExceptionConverter.toException(e));
            return false;
        }
    }

    /**
     * As trySendConversion, until a conversion is recorded or the tries reach
     * PP_MAX_COUNT_TRY_SEND_CONVERSION.
     */
    public boolean openConversionUrl(Context context, String cvUrl, HashMap<String, String> params) {
        // The count is kept in pp_ad_manager.cfg, so the limit holds across process restarts.
        int tries = PrefsHelper.getInt(context, PREF_NAME, KEY_TRY_COUNT, 0);
        if (ConversionStatus.isConversionSent(context) || tries >= ManifestFlags.getMaxCountTrySendConversion(context)) {
            return false;
        }
        // Counted before the attempt, so a failed build or a missing browser still uses up a try.
        PrefsHelper.putInt(context, PREF_NAME, KEY_TRY_COUNT, tries + 1);
        return trySendConversion(context, cvUrl, params);
    }
}
