package jp.evvetro.android.obfuscated.control;

import android.Manifest;
import android.content.Context;

import jp.evvetro.android.PPErrorCause;
import jp.evvetro.android.obfuscated.ble.BleScanController;
import jp.evvetro.android.obfuscated.event.ErrorCauseBroadcaster;
import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.log.EventTracker;
import jp.evvetro.android.obfuscated.remote.BeaconListTask;
import jp.evvetro.android.obfuscated.remote.BeaconListUpdater;
import jp.evvetro.android.obfuscated.settings.PermissionFlags;
import jp.evvetro.android.obfuscated.settings.PrefsHelper;
import jp.evvetro.android.obfuscated.util.ConnectivityChecker;
import jp.evvetro.android.obfuscated.util.DeviceInfo;
import jp.evvetro.android.obfuscated.util.Logger;

/**
 * SDKのビーコン検知の起動/停止を管理するクラスです。It alone sets the beacon start flag, which
 * the scan alarms test.
 */
public final class BeaconController {

    private static BeaconController instance;

    private BeaconController() {
    }

    public static synchronized BeaconController getInstance() {
        if (instance == null) {
            instance = new BeaconController();
        }
        return instance;
    }

    /**
     * Syncs the iBeacon and PP beacon lists, then starts scanning. The start flag is set only when
     * the scan starts. A failed list sync does not hold the scan back.
     */
    public final void startBeacon(Context context) {
        if (context != null) {
            // Missing Bluetooth permissions are only reported. The start goes on to the
            // connectivity check anyway.
            if (!DeviceInfo.hasPermission(context, Manifest.permission.BLUETOOTH)
                    || !DeviceInfo.hasPermission(context, Manifest.permission.BLUETOOTH_ADMIN)) {
                Logger.logError();
                EventTracker.reportError(context, ExceptionConverter.toException(new SecurityException()));
            }

            // Offline, only the error cause is sent, and the start flag keeps its last value.
            if (!ConnectivityChecker.isConnected(context)) {
                PPErrorCause errorCause = new PPErrorCause(PPErrorCause.ErrorKind.BEACON, PPErrorCause.ErrorCause.NETWORK);
                ErrorCauseBroadcaster.sendErrorCause(context, errorCause);
            } else {
                // Both syncs are called before the scan starts, and their results are not checked.
                new BeaconListUpdater(context).updateBeaconList();
                new BeaconListTask(context).syncBeaconList();
                if (new BleScanController().start(context)) {
                    EventTracker.sendBeaconStart(context);
                    PrefsHelper.putBoolean(context, "pp_permission_data", "pp_beacon_start_flag", true);
                } else {
                    // Cleared so the scan alarms, which test the flag, do not act on a scan that
                    // never started.
                    PermissionFlags.clearBeaconStartFlag(context);
                }
            }
        }
    }

    /**
     * Stops scanning (open visits depart, the scan alarms are cancelled) and clears the start flag.
     */
    public final void stopBeacon(Context context) {
        if (context != null) {
            new BleScanController().stop(context);
            PermissionFlags.clearBeaconStartFlag(context);
        }
    }

    /**
     * Starts the scan again when beacon detection is started.
     */
    public final void restartBeacon(Context context) {
        // Without this check, a restart could begin a scan that startBeacon never started.
        if (context != null && PermissionFlags.isBeaconStarted(context)) {
            new BleScanController().restart(context);
        }
    }
}
