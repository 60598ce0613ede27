package jp.evvetro.android.obfuscated.log;

import android.content.Context;
import android.net.Uri;

import java.util.Date;

import jp.evvetro.android.obfuscated.device.DeviceIdentity;
import jp.evvetro.android.obfuscated.settings.PrefsHelper;
import jp.evvetro.android.obfuscated.util.DateHelper;
import jp.evvetro.android.obfuscated.util.DeviceInfo;
import jp.evvetro.android.obfuscated.util.Logger;
import jp.evvetro.android.obfuscated.util.StringHasher;

/**
 * The base class for sending action logs.
 * This class provides the URL encoding for the
 * request.
 */
public abstract class BaseRequest {

    protected Context context;
    protected DeviceIdentity trackingInfo;

    protected Uri.Builder uriBuilder;

    private String cachedUrl = null;

    /**
     * Constructor.
     *
     * @param context The application context.
     */
    public BaseRequest(Context context) {
        // The builder and trackingInfo must exist before appendCommonParams, which uses both.
        this.uriBuilder = new Uri.Builder();
        this.context = context;
        this.trackingInfo = DeviceIdentity.getInstance(context);
        // Calls the subclass's getEndpoint before the subclass constructor has set any of its
        // fields.
        appendCommonParams();
    }

    /**
     * The action-specific request parameters.
     */
    protected abstract void addParameters();

    /**
     * The appropriate service endpoint.
     *
     * @return the endpoint.
     */
    protected abstract String getEndpoint();

    /**
     * Builds the request URL for the URL connection.
     *
     * @return the request URL with HASH value.
     */
    public final synchronized String buildHashedUrl() {
        // Parameters are added only once. Later calls return the same hashed URL, so the request's
        // random value and timestamps are fixed by the first call.
        if (cachedUrl == null) {
            addParameters();

            cachedUrl = StringHasher.hash(uriBuilder.build().toString());
        }

        return cachedUrl;
    }

    /**
     * Appends common parameters.
     */
    protected final void appendCommonParams() {
        uriBuilder.appendQueryParameter("ver", "android-" + DeviceIdentity.getSdkVersion());
        // A fresh random number per request makes each URL differ even for identical events.
        uriBuilder.appendQueryParameter("rnd", String.valueOf(Math.random()));
        uriBuilder.appendQueryParameter("os", "android");

        uriBuilder.appendQueryParameter("app_key", PrefsHelper.getString(context, "pp_common_data",
                "app_auth_key"));
        uriBuilder.appendQueryParameter("ckp", trackingInfo.getUuid());

        final String appPackageName = DeviceInfo.getAppPackageName(context);
        uriBuilder.appendQueryParameter("cp_app", appPackageName);

        // Time and date are taken from one instant, so they always name the same day.
        final Date now = new Date();
        uriBuilder.appendQueryParameter("cp_time", DateHelper.formatDate(now, "HHmmss"));
        uriBuilder.appendQueryParameter("cp_date", DateHelper.formatDate(now, "yyyyMMdd"));
        uriBuilder.appendQueryParameter("cp_type", getEndpoint());
    }

    /**
     * Returns the advertising ID.
     */
    protected final String advertisingId() {
        return DeviceInfo.getAdvertisingId(context);
    }

    /**
     * <p>
     * getDeviceIdプロパティの値を返す。
     * </p>
     *
     * @return <p>
     * 端末のビルドバージョンをIntの型で取得します(10進数)<br>
     * 取得できない場合は空文字
     * </p>
     */
    protected static String buildNumber() {
        String buildNumberStr = "";
        try {
            final int buildNumber = DeviceIdentity.getBuildNumber();
            buildNumberStr = String.valueOf(buildNumber);
        } catch (final NumberFormatException e) {
            Logger.d();
        }
        return buildNumberStr;
    }

    /**
     * Data set to null object of String type to null The method of conversion to the
     * string-<br /> ing empty object.
     *
     * @param str
     * @return String
     */
    public static final String nullToEmpty(final String str) {
        if (str == null) {
            return "";
        }
        return str;
    }

}
