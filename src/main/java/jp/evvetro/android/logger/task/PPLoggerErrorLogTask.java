/*
 * Records an exception as an "error" row in tn_logging. generateErrorLog checks the stop flag on
 * the caller's thread and then posts the work to the logger's error-log handler. There, errorRow
 * gathers permission, device and SDK state plus the exception details, and PPLogger.saveLogRow
 * stores the row. Each state field is read through state or value, so one unreadable setting costs
 * only its own field, not the whole row.
 */
package jp.evvetro.android.logger.task;

import android.Manifest;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

import java.util.concurrent.Callable;

import jp.evvetro.android.logger.PPLogger;
import jp.evvetro.android.logger.config.PPLoggerAppConfig;
import jp.evvetro.android.logger.config.PPLoggerDeviceConfig;
import jp.evvetro.android.logger.error.exception.PPLoggerException;
import jp.evvetro.android.logger.util.PPLoggerBluetoothUtil;
import jp.evvetro.android.logger.util.PPLoggerLocationUtil;
import jp.evvetro.android.logger.util.PPLoggerNetworkUtil;
import jp.evvetro.android.logger.util.PPLoggerThreadUtil;
import jp.evvetro.android.logger.util.PPLoggerWiFiUtil;
import jp.evvetro.android.logger.util.preferences.PPLoggerPPPermissionDataPreferences;
import jp.evvetro.android.logger.util.preferences.PPLoggerPPSettingsDataPreferences;
import jp.evvetro.android.logger.util.preferences.PPLoggerTCCMPreferences;

/**
 * Stores an error log: one "error" row in tn_logging with the device state and the exception,
 * built and written on the logger's error-log thread. Nothing is stored while the error-log stop
 * flag is set. Never throws.
 */
public class PPLoggerErrorLogTask {

    /**
     * Serves as both the row's cp_type and the key of saveLogRow's per-type row cap, so error rows
     * never push out location rows.
     */
    private static final String LOG_TYPE_ERROR = "error";

    /** Set while a row is stored, so that a failure to store one is not logged again. */
    private static final ThreadLocal<Boolean> STORING = new ThreadLocal<>();

    public static void generateErrorLog(final Context context, final PPLoggerException exception) {
        // STORING is set only on the error-log thread, so this returns early only for a nested
        // call made by code that errorRow or saveLogRow runs, instead of queuing another row that
        // could fail the same way.
        if (context == null || STORING.get() != null) {
            return;
        }
        try {
            // The flag is read now, not when the posted task runs, so turning the stop flag on
            // later does not drop rows already queued.
            if (new PPLoggerTCCMPreferences(context).getStopFlagOfErrorLog()) {
                return;
            }
            // Building and storing the row happen on the handler's thread, so the caller never
            // waits on the database.
            PPLoggerThreadUtil.getInstance().setPPLoggerErrorLogHandlerPost(new Runnable() {
                @Override
                public void run() {
                    // Set before any work and removed in finally, so the flag never stays on the
                    // reused handler thread after a failed store.
                    STORING.set(Boolean.TRUE);
                    try {
                        PPLogger.saveLogRow(context, LOG_TYPE_ERROR, errorRow(context, exception));
                    } catch (Exception e) {
                        // An error log that cannot be stored is dropped.
                    } finally {
                        STORING.remove();
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /** The row of an error report: device and SDK state, then the exception. */
    private static Uri.Builder errorRow(final Context context, PPLoggerException exception) throws Exception {
        final PPLoggerPPPermissionDataPreferences started = new PPLoggerPPPermissionDataPreferences(context);
        // The trace begins with the reported class name, then lists this exception's own frames,
        // recorded where the PPLoggerException was created, not the cause's frames.
        StringBuilder stackTrace = new StringBuilder(String.valueOf(exception.getClassName()));
        for (StackTraceElement frame : exception.getStackTrace()) {
            stackTrace.append("%2d").append(frame);
        }
        // A location permission, fine or coarse, yields PPLoggerLocationUtil's state; having
        // neither, or a failed read, yields "0".
        return PPLogger.newLogRow(context, LOG_TYPE_ERROR)
                .appendQueryParameter("cp_tccm", String.valueOf(Build.VERSION.SDK_INT))
                .appendQueryParameter("cp_loc_pm", value(() -> hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                        || hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                        ? PPLoggerLocationUtil.getLocationState(context) : "0", "0"))
                .appendQueryParameter("cp_sdk_push_pm", state(() -> new PPLoggerPPSettingsDataPreferences(context).isActiveNotification()))
                .appendQueryParameter("cp_bl_pm", state(() -> PPLoggerDeviceConfig.isJellyBeanOrHigher()
                        && hasPermission(context, Manifest.permission.BLUETOOTH)
                        && hasPermission(context, Manifest.permission.BLUETOOTH_ADMIN)
                        && PPLoggerBluetoothUtil.isEnableBluetoothState()))
                .appendQueryParameter("cp_wf_pm", state(() -> hasPermission(context, Manifest.permission.ACCESS_WIFI_STATE)
                        && hasPermission(context, Manifest.permission.CHANGE_WIFI_STATE)
                        && PPLoggerWiFiUtil.isEnableWiFi(context)))
                .appendQueryParameter("sdk_started", state(started::isPPSDKStarted))
                .appendQueryParameter("beacon_started", state(started::isBeaconStarted))
                .appendQueryParameter("geoarea_started", state(started::isGeoAreaStarted))
                .appendQueryParameter("wifi_started", state(started::isWiFiStarted))
                .appendQueryParameter("network_state", value(() -> PPLoggerNetworkUtil.getNetworkCommunicationStatus(context), "0"))
                .appendQueryParameter("total_storage_capacity", value(PPLoggerDeviceConfig::getTotalStorageCapacity, ""))
                .appendQueryParameter("free_storage_capacity", value(PPLoggerDeviceConfig::getFreeStorageCapacity, ""))
                .appendQueryParameter("stack_trace", stackTrace.toString())
                .appendQueryParameter("error_code", String.valueOf(exception.getErrorCode()))
                .appendQueryParameter("error_name", String.valueOf(exception.getClassName()))
                .appendQueryParameter("error_message", String.valueOf(exception.getMessage()));
    }

    private static boolean hasPermission(Context context, String permission) {
        return PPLoggerAppConfig.isPermissionEnable(context, permission);
    }

    /** "1" or "0"; a failure reads "0". */
    private static String state(Callable<Boolean> check) {
        // A check that throws, or that returns null and fails to unbox, reads "0" just as false
        // does.
        return value(() -> check.call() ? "1" : "0", "0");
    }

    private static String value(Callable<?> read, String onFailure) {
        try {
            // A null result becomes the text "null", not onFailure; only a thrown Exception falls
            // back.
            return String.valueOf(read.call());
        } catch (Exception e) {
            return onFailure;
        }
    }
}
