/*
 * Reports whether Bluetooth is on. It returns true only when the device has a default adapter and
 * that adapter is enabled.
 */
package jp.evvetro.android.logger.util;

import android.bluetooth.BluetoothAdapter;

public class PPLoggerBluetoothUtil {
    public static boolean isEnableBluetoothState() throws Exception {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }
}
