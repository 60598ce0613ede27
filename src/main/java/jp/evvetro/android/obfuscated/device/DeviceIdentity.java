package jp.evvetro.android.obfuscated.device;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.util.UUID;

import jp.evvetro.android.logger.config.PPLoggerPPUUID;
import jp.evvetro.android.obfuscated.settings.CommonData;
import jp.evvetro.android.obfuscated.settings.PrefsHelper;
import jp.evvetro.android.obfuscated.util.Logger;

/**
 * The process's one record of who this device and app are: the app key given to startSdk, the S3
 * credentials from the token answer and the device UUID. Created from what pp_common_data and
 * tccm.cfg hold, so a process started by an alarm has them before any startSdk.
 */
public final class DeviceIdentity {

    private static final String SDK_VERSION = "2.0.0";

    private static DeviceIdentity instance;

    private final Context context;
    private String uuid;

    public String appAuthKey;
    public String accessKeyId;
    public String secretAccessKey;
    public String sessionToken;
    public String expiration;

    private DeviceIdentity(final Context context) {
        this.context = context;
        // Read once, when the instance is made. Later writes to pp_common_data reach it only by
        // setting these fields.
        appAuthKey = PrefsHelper.getString(context, "pp_common_data", "app_auth_key");
        accessKeyId = PrefsHelper.getString(context, "pp_common_data", "access_key_id");
        secretAccessKey = PrefsHelper.getString(context, "pp_common_data", "secret_access_key");
        sessionToken = PrefsHelper.getString(context, "pp_common_data", "session_token");
        expiration = PrefsHelper.getString(context, "pp_common_data", "expiration");
        uuid = CommonData.getUuid(context);
    }

    public static synchronized DeviceIdentity getInstance(final Context context) {
        if (instance == null) {
            // The application context is kept, so a passed Activity is not held for the process's
            // life.
            instance = new DeviceIdentity(context == null ? null : context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The UUID that tccm.cfg holds (PPSDKManager.getPPUUID's), read again while none is cached,
     * since the logger may have stored one since; a new random one is stored there when it holds
     * none.
     */
    public synchronized String getUuid() {
        if (TextUtils.isEmpty(uuid)) {
            uuid = CommonData.getUuid(context);
        }
        if (TextUtils.isEmpty(uuid)) {
            // Stored, so later calls return this same UUID.
            uuid = UUID.randomUUID().toString();
            CommonData.setUuid(context, uuid);
        }
        return uuid;
    }

    /**
     * Lets the logger settle the UUID (the copy in external storage wins over the stored one),
     * then takes up what it stored.
     */
    public synchronized void resolveUuid() {
        try {
            // Its result is not used. A failure is logged, and the stored value is still read
            // below.
            PPLoggerPPUUID.getPPUUID(context);
        } catch (Exception e) {
            Logger.e();
        }
        uuid = CommonData.getUuid(context);
    }

    /** The device's API level. */
    public static int getBuildNumber() {
        // Build.VERSION.SDK is the API level as text, hence the parse.
        return Integer.parseInt(Build.VERSION.SDK);
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }
}
