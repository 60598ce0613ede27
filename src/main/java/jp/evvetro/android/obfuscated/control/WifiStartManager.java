/*
 * Starts and stops Wi-Fi access point scanning for the SDK. start goes through fixed stages: the
 * two Wi-Fi permissions, then network connectivity, then a Wi-Fi list sync through WifiListTask,
 * and only then a scan request to the ScanManager singleton. A failed stage ends the call without
 * a scan being started. A successful start records a true flag in preferences and reports a Wi-Fi
 * start event. A failed scan start or a stop calls PermissionFlags.clearWifiStartFlag instead.
 */
package jp.evvetro.android.obfuscated.control;

import android.Manifest;
import android.content.Context;

import jp.evvetro.android.PPErrorCause;
import jp.evvetro.android.obfuscated.event.ErrorCauseBroadcaster;
import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.log.EventTracker;
import jp.evvetro.android.obfuscated.remote.WifiListTask;
import jp.evvetro.android.obfuscated.settings.PermissionFlags;
import jp.evvetro.android.obfuscated.settings.PrefsHelper;
import jp.evvetro.android.obfuscated.util.ConnectivityChecker;
import jp.evvetro.android.obfuscated.util.DeviceInfo;
import jp.evvetro.android.obfuscated.util.Logger;
import jp.evvetro.android.obfuscated.wifiscan.ScanManager;

/**
 * SDKのWi-Fiアクセスポイントの監視起動/停止を管理するクラスです。
 *
 */
public final class WifiStartManager {

    /**
     * Created lazily by getInstance, which is synchronized so concurrent first calls still share
     * one instance.
     */
    private static WifiStartManager instance;

    private WifiStartManager() {

    }

    public static synchronized WifiStartManager getInstance() {
        if (instance == null) {
            instance = new WifiStartManager();
        }

        return instance;
    }

    /**
     * A null context makes the call do nothing. The catch below also handles a SecurityException
     * thrown from inside the permission checks themselves.
     */
    public final void start(Context context) {

        if (context != null) {
            try {

                // Both Wi-Fi state permissions are required. A missing one is turned into a
                // SecurityException so it goes through the same error reporting as a thrown one,
                // and nothing is started.
                if (!DeviceInfo.hasPermission(context, Manifest.permission.ACCESS_WIFI_STATE)
                        || !DeviceInfo.hasPermission(context, Manifest.permission.CHANGE_WIFI_STATE)) {
                    SecurityException ex = new SecurityException();
                    throw ex;
                }
            } catch (SecurityException ex) {
                /** Internal error log */
                Logger.logError();
                EventTracker.reportError(context, ExceptionConverter.toException(ex));
                return;
            }

            // Without a connection, a WIFI/NETWORK error cause is broadcast, and nothing else
            // happens; ErrorCauseBroadcaster sends it only when its manifest debug flag is on.
            if (!ConnectivityChecker.isConnected(context)) {
                PPErrorCause errorCause = new PPErrorCause(PPErrorCause.ErrorKind.WIFI, PPErrorCause.ErrorCause.NETWORK);
                ErrorCauseBroadcaster.sendErrorCause(context, errorCause);

            } else if (new WifiListTask(context).syncWifiList()) {
                // Reached only when the list sync returned true; a false sync leaves both scanning
                // and the start flag untouched.
                if (ScanManager.getInstance().startScan(context)) {
                    EventTracker.sendWifiStart(context);
                    // Written only after startScan succeeded, into the "pp_permission_data"
                    // preference file.
                    PrefsHelper.putBoolean(context, "pp_permission_data", "pp_wifi_start_flag", true);
                } else {
                    PermissionFlags.clearWifiStartFlag(context);
                }
            }
        }
    }

    /**
     * Scanning is stopped before the flag is cleared; a null context does nothing.
     */
    public final void stop(Context context) {

        if (context != null) {
            ScanManager.getInstance().stopScan(context);
            PermissionFlags.clearWifiStartFlag(context);
        }
    }
}
