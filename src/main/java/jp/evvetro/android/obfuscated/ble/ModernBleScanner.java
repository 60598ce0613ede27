/*
 * A singleton ScanCallback that runs an unfiltered BluetoothLeScanner scan in balanced mode. It
 * forwards each result's raw advertisement bytes and RSSI to IBeaconScanTasks on the beacon thread
 * of ThreadDispatcher. startScan stores the context that the posted tasks read, and stopScan
 * clears it, so results handled after a stop are skipped. Scan failures are turned into messages
 * on the main thread and reported to EventTracker, except for the already-started case.
 */
package jp.evvetro.android.obfuscated.ble;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.log.EventTracker;
import jp.evvetro.android.tasks.IBeaconScanTasks;
import jp.evvetro.android.tasks.ThreadDispatcher;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public final class ModernBleScanner extends ScanCallback {

    private static ModernBleScanner instance;
    /**
     * Volatile because start and stop write it while callbacks and posted runnables read it on
     * other threads; null means no active scan.
     */
    private volatile Context context;

    /**
     * コンストラクタ
     */
    private ModernBleScanner() {
    }

    /**
     * シングルトンインスタンスの取得
     *
     * @return ModernBleScanner
     */
    public static synchronized ModernBleScanner getInstance() {
        if (instance == null) {
            instance = new ModernBleScanner();
        }
        return instance;
    }

    /**
     * スキャン停止
     *
     * @param bluetoothAdapter bluetoothアダプタ
     * @return boolean 成功可否
     */
    public final boolean stopScan(BluetoothAdapter bluetoothAdapter) {
        boolean result = false;
        if (bluetoothAdapter != null) {
            // getBluetoothLeScanner returns null when Bluetooth is off. In that case false is
            // returned, but the context is still cleared.
            BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
            if (bluetoothLeScanner != null) {
                bluetoothLeScanner.stopScan(this);
                result = true;
            }
            this.context = null;
        }
        return result;
    }

    /**
     * スキャン開始
     * これをCallするとBLEが検知されます
     *
     * @param context          コンテキスト
     * @param bluetoothAdapter bluetoothアダプタ
     * @return boolean 成功可否
     */
    public final boolean startScan(Context context, BluetoothAdapter bluetoothAdapter) {
        boolean result = false;
        if (context != null && bluetoothAdapter != null) {
            // The context is stored before the permission and scanner checks, so it remains set
            // when one of them makes the method return false.
            this.context = context;
            // SCAN_MODE_BALANCED trades scan frequency against power use, between low-power and
            // low-latency modes.
            ScanSettings scanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                    .build();

            BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();

            // On API 23 and above, BLE scan results need fine location permission; without it, the
            // method returns false before any scan starts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) return false;
            }

            if (bluetoothLeScanner != null && scanSettings != null) {
                // A null filter list means every advertisement in range is reported to
                // onScanResult.
                bluetoothLeScanner.startScan(null, scanSettings, this);
                result = true;
            }
        }
        return result;

    }

    @Override
    public final void onScanFailed(final int errorCode) {
        super.onScanFailed(errorCode);
        final Runnable runnable = new Runnable() {
            @Override
            public final void run() {
                String result;
                // Maps the four known failure codes to fixed messages; any other code goes into a
                // generic message, e.g. code 5 gives "ErrorCode:5, Failed BLE Start".
                switch (errorCode) {
                    case ScanCallback.SCAN_FAILED_ALREADY_STARTED:
                        result = "Already started bluetooth.";
                        break;
                    case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                        result = "Bluetooth service start failure.";
                        break;
                    case ScanCallback.SCAN_FAILED_INTERNAL_ERROR:
                        result = "Bluetooth service internal error occurrence.";
                        break;
                    case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED:
                        result = "Unsupported bluetooth scan service.";
                        break;
                    default:
                        result = "ErrorCode:" + errorCode + ", Failed BLE Start";
                        break;
                }
                // Already-started means a scan is running, so it is not reported as an error.
                if (errorCode != ScanCallback.SCAN_FAILED_ALREADY_STARTED) {
                    Throwable throwable = ExceptionConverter.toNamedException(null, result);
                    EventTracker.reportError(context, throwable);
                }
            }
        };
        // Failure reports run on the main thread through postMain, while scan results go to the
        // beacon thread through postBeacon.
        ThreadDispatcher.getInstance().postMain(runnable);
    }

    @Override
    public final void onScanResult(final int callbackType, final ScanResult result) {
        super.onScanResult(callbackType, result);
        final Runnable runnable = new Runnable() {
            @Override
            public final void run() {
                // Read once into a local, so a concurrent stopScan cannot turn it null between the
                // check and the call.
                final Context scanContext = context;
                if (scanContext != null) {
                    // Results without a scan record carry no advertisement bytes and are skipped.
                    if ((result != null) && (result.getScanRecord() != null)) {
                        byte[] rawBytes = result.getScanRecord().getBytes();
                        int rssi = result.getRssi();
                        IBeaconScanTasks.handleScanResult(scanContext, rawBytes, rssi);
                    }
                }
            }
        };
        // Posting is guarded, so a dispatcher failure is reported rather than thrown back into the
        // Bluetooth callback.
        try {
            ThreadDispatcher.getInstance().postBeacon(runnable);
        } catch (Exception ex) {
            Exception exception = ExceptionConverter.toException(ex);
            EventTracker.reportError(context, exception);
        }
    }
}
