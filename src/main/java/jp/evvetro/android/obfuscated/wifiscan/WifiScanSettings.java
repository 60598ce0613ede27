/*
 * Wi-Fi scan settings read from the context once, at construction; ScanManager keeps one instance
 * and changes its public fields in place.
 */
package jp.evvetro.android.obfuscated.wifiscan;

import android.content.Context;

import jp.evvetro.android.obfuscated.settings.PassportSettings;
import jp.evvetro.android.obfuscated.settings.PermissionFlags;

public final class WifiScanSettings {
    public boolean scanEnabled;
    public long visitTimeout;
    public long departTimeout;
    public boolean noCreateVisit;
    public boolean notify;

    public WifiScanSettings(Context context) {
        this.scanEnabled = PermissionFlags.isWifiStarted(context);
        this.visitTimeout = PassportSettings.getWifiLowScanInterval(context);
        // WifiDataProcessor multiplies departTimeout by 3000 to get the expiry window in
        // milliseconds.
        this.departTimeout = PassportSettings.getWifiHighScanInterval(context);
        this.noCreateVisit = PassportSettings.isWifiNoCreateVisitLog(context);
        this.notify = PassportSettings.isWifiCreateSendDetectLog(context);
    }
}
