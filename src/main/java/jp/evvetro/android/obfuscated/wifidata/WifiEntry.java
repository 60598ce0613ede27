/*
 * Mutable per-network state held by the processor: stored record, network type, last scan time in
 * milliseconds and consecutive scans missed.
 */
package jp.evvetro.android.obfuscated.wifidata;

import jp.evvetro.android.obfuscated.model.SpotRecord;

public final class WifiEntry {
    SpotRecord info;
    final String wifiId;
    long lastSeen;
    int type;
    int missCount;

    public WifiEntry(String wifiId) {
        this.wifiId = wifiId;
    }

    public WifiEntry(String wifiId, SpotRecord info, int type) {
        this.wifiId = wifiId;
        this.info = info;
        this.type = type;
    }

}
