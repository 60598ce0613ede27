/*
 * A singleton LeScanCallback that runs the older BluetoothAdapter.startLeScan scan and passes each
 * advertisement's raw bytes and RSSI to IBeaconScanTasks on the beacon thread of ThreadDispatcher.
 * startScan stores the context that the posted tasks use, and stopScan clears it. A result still
 * being delivered after a stop is therefore dropped inside its task.
 */
package jp.evvetro.android.obfuscated.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;

import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.log.EventTracker;
import jp.evvetro.android.obfuscated.util.Logger;
import jp.evvetro.android.tasks.IBeaconScanTasks;
import jp.evvetro.android.tasks.ThreadDispatcher;

@TargetApi(Build.VERSION_CODES.KITKAT)
public final class LegacyBleScanner implements BluetoothAdapter.LeScanCallback {
    private static LegacyBleScanner instance;
    /**
     * Volatile because start and stop write it while the scan callback and posted runnables read
     * it on other threads; null means no active scan.
     */
    private volatile Context context;

    /**
     * コンストラクタ(非公開)
     */
    private LegacyBleScanner() {

    }

    /**
     * シングルトンインスタンスの取得
     *
     * @return LegacyBleScanner
     */
    public static synchronized LegacyBleScanner getInstance() {
        if (instance == null) {
            instance = new LegacyBleScanner();
        }
        return instance;
    }

    /**
     * スキャン停止
     *
     * @param bluetoothAdapter bluetoothアダプタ
     */
    public final void stopScan(BluetoothAdapter bluetoothAdapter) {
        try {
            // A NullPointerException here, such as from a null adapter, is only logged, and the
            // context is cleared either way.
            bluetoothAdapter.stopLeScan(this);
        } catch (NullPointerException nex) {
            Logger.debug();
        }
        this.context = null;
    }

    /**
     * スキャン開始
     * これをCallするとRaw bleが検知されます。
     *
     * @param context         コンテキスト
     * @param bluetoothAdapter bluetoothアダプタ
     * @return boolean 開始可否
     */
    public final boolean startScan(Context context, BluetoothAdapter bluetoothAdapter) {
        boolean startScan = false;
        if (context != null && bluetoothAdapter != null) {
            this.context = context;
            // A null UUID filter accepts every LE advertisement, and the adapter's boolean result
            // becomes the return value.
            startScan = bluetoothAdapter.startLeScan(null, this);
        }
        return startScan;
    }

    @Override
    public final void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
        final Runnable runnable = new Runnable() {
            @Override
            public final void run() {
                // Read once into a local, so a concurrent stopScan between the null check and the
                // call cannot hand null to handleScanResult.
                final Context scanContext = context;
                if (scanContext != null) {
                    IBeaconScanTasks.handleScanResult(scanContext, scanRecord, rssi);
                }
            }
        };
        try {
            // Posting is guarded, so a dispatcher failure is reported rather than thrown back into
            // the Bluetooth callback.
            ThreadDispatcher.getInstance().postBeacon(runnable);
        } catch (Exception ex) {
            Exception exception = ExceptionConverter.toException(ex);
            EventTracker.reportError(context, exception);
        }

    }
}
