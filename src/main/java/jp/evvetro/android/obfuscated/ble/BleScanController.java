/*
 * Starts, stops and restarts BLE beacon scanning and keeps the alarm cycle in step with it. After
 * start, an interval alarm is pending while the scan runs. stopAndScheduleDetect ends the scan,
 * sets a detect alarm and reports expired visits, so scanning and waiting alternate through the
 * two AlarmScheduler actions. The scan itself goes to ModernBleScanner or LegacyBleScanner, chosen
 * by OS version code. When start, restart or stopAndScheduleDetect find Bluetooth off, they report
 * ended visits and cancel both alarms instead.
 */
package jp.evvetro.android.obfuscated.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import jp.evvetro.android.obfuscated.alarm.AlarmScheduler;
import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.log.EventTracker;
import jp.evvetro.android.obfuscated.settings.PassportSettings;
import jp.evvetro.android.obfuscated.util.DateHelper;
import jp.evvetro.android.obfuscated.util.DeviceInfo;
import jp.evvetro.android.obfuscated.util.ManifestFlags;
import jp.evvetro.android.tasks.IBeaconScanTasks;
import jp.evvetro.android.tasks.MainThreadHelper;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BleScanController {

    /**
     * Adaptor取得
     *
     * @param context コンテキスト
     * @return BluetoothAdapter
     */
    private static BluetoothAdapter getBluetoothAdapter(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager.getAdapter();
    }

    /**
     * スタート処理
     *
     * @param context コンテキスト
     */
    public final boolean start(Context context) {
        // Returns false when the context is null or the device lacks the BLE feature; in those
        // cases no alarm is touched.
        boolean started = false;
        if (context != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            BluetoothAdapter adapter = getBluetoothAdapter(context);
            if (adapter.isEnabled()) {
                // The interval alarm is scheduled before the scan starts and stays set even if
                // startLeScan returns false.
                scheduleIntervalAlarm(context);
                started = startLeScan(context, adapter);
            } else {
                // With Bluetooth off, open visits are reported as ended and both alarms are
                // cancelled, so no scan cycle stays scheduled.
                IBeaconScanTasks.reportEndedVisits(context);
                AlarmScheduler.getInstance().cancelAlarms(context);
            }
        }
        return started;
    }

    /**
     * ストップ処理
     */
    public final boolean stop(Context context) {
        boolean stopped = false;
        if (context != null) {
            // Visits are closed and alarms cancelled before the adapter check, so stop ends the
            // cycle even when Bluetooth is already off. The return value is true only if a scan
            // was stopped.
            IBeaconScanTasks.reportEndedVisits(context);
            AlarmScheduler.getInstance().cancelAlarms(context);
            BluetoothAdapter adapter = getBluetoothAdapter(context);
            if (adapter.isEnabled()) {
                stopped = stopLeScan(context, adapter);
            }
        }
        return stopped;
    }

    /**
     * リスタート処理
     */
    public final void restart(Context context) {
        if (context != null) {
            BluetoothAdapter adapter = getBluetoothAdapter(context);
            if (adapter.isEnabled()) {
                // Unlike start, restart skips the BLE feature check and schedules the interval
                // alarm only after the scan has started.
                if (startLeScan(context, adapter)) {
                    scheduleIntervalAlarm(context);
                }
            } else {
                IBeaconScanTasks.reportEndedVisits(context);
                AlarmScheduler.getInstance().cancelAlarms(context);
            }
        }
    }

    /**
     * ストップ&スケジュール処理
     */
    public final void stopAndScheduleDetect(Context context) {
        if (context != null) {
            BluetoothAdapter adapter = getBluetoothAdapter(context);
            if (adapter.isEnabled()) {
                // Only a successful stop leads to the detect alarm and the expired-visit report;
                // if stopping returns false, nothing is scheduled.
                if (stopLeScan(context, adapter)) {
                    // Stays 0 if reading or converting the interval setting throws, so the detect
                    // alarm is then set for wall-clock time 0.
                    long detectInterval = 0;
                    try {
                        detectInterval = DateHelper.secondsFromNow(PassportSettings.getIntervalTime(context));
                    } catch (Exception ex) {
                        Exception exception = ExceptionConverter.toException(ex);
                        EventTracker.reportError(context, exception);
                    }

                    AlarmScheduler.getInstance().scheduleDetectAlarm(context, detectInterval);

                    // Runs after the detect alarm is in place, so the next cycle is already
                    // scheduled when expired visits are reported.
                    IBeaconScanTasks.reportExpiredVisits(context);

                }
            } else {
                IBeaconScanTasks.reportEndedVisits(context);
                AlarmScheduler.getInstance().cancelAlarms(context);
            }
        }
    }

    /**
     * LEスキャン開始
     *
     * @param context         コンテキスト
     * @param bluetoothAdapter ブルートゥースアダプター
     */
    private static boolean startLeScan(Context context, BluetoothAdapter bluetoothAdapter) {
        boolean isStart = false;
        if (context != null) {
            // The toast appears only when the manifest flag checked by isSdkDevelop is set.
            if (ManifestFlags.isSdkDevelop(context)) {
                MainThreadHelper mainThreadHelper = new MainThreadHelper();
                mainThreadHelper.showToast(context, "ビーコン検知開始");
            }
            int osVersionCode = DeviceInfo.getOsVersionCode();
            // Codes of 500 and above use the ScanCallback-based scanner, and codes 443 to 499 use
            // the LeScanCallback-based one. Any lower code leaves isStart false, and no scan runs.
            if (osVersionCode >= 500) { // 5以上の場合
                isStart = ModernBleScanner.getInstance().startScan(context, bluetoothAdapter);
            } else if (osVersionCode >= 443 && osVersionCode < 500) {
                isStart = LegacyBleScanner.getInstance().startScan(context, bluetoothAdapter);
            }
        }
        return isStart;
    }

    /**
     * LEスキャン停止
     *
     * @param context         コンテキスト
     * @param bluetoothAdapter ブルートゥースアダプター
     */
    private static boolean stopLeScan(Context context, BluetoothAdapter bluetoothAdapter) {
        boolean isStop = false;
        if (context != null) {
            if (ManifestFlags.isSdkDevelop(context)) {
                MainThreadHelper mainThreadHelper = new MainThreadHelper();
                mainThreadHelper.showToast(context, "ビーコン検知停止");
            }
            int osVersionCode = DeviceInfo.getOsVersionCode();
            if (osVersionCode >= 500) {
                isStop = ModernBleScanner.getInstance().stopScan(bluetoothAdapter);
            } else if (osVersionCode >= 443 && osVersionCode < 500) {
                // The legacy stop returns no result, so success is assumed once it returns.
                LegacyBleScanner.getInstance().stopScan(bluetoothAdapter);
                isStop = true;
            }
        }
        return isStop;
    }

    /**
     * アラームスケジュール処理
     *
     * @param context コンテキスト
     */
    private static void scheduleIntervalAlarm(Context context) {
        // Falls back to 0 when computing the execution time throws; the error is reported and the
        // alarm is still scheduled with that value.
        long intervalTime = 0;
        try {
            intervalTime = DateHelper.secondsFromNow(PassportSettings.getExecutionTime(context));
        } catch (Exception ex) {
            Exception exception = ExceptionConverter.toException(ex);
            EventTracker.reportError(context, exception);
        }

        AlarmScheduler.getInstance().scheduleIntervalAlarm(context, intervalTime);

    }

}
