/*
 * Reports whether the Wi-Fi radio is switched on, whether or not it is connected to a network.
 */
package jp.evvetro.android.logger.util;

import android.content.Context;
import android.net.wifi.WifiManager;

public class PPLoggerWiFiUtil {
    public static boolean isEnableWiFi(Context context)throws Exception{
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.isWifiEnabled();
    }
}
