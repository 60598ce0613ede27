package jp.evvetro.android.wifi.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.evvetro.android.obfuscated.database.TileQueries;
import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.log.EventTracker;
import jp.evvetro.android.obfuscated.model.SpotRecord;
import jp.evvetro.android.obfuscated.session.BeaconType;
import jp.evvetro.android.obfuscated.session.SessionManager;
import jp.evvetro.android.obfuscated.wifidata.WifiDataProcessor;
import jp.evvetro.android.obfuscated.wifidata.WifiEntry;
import jp.evvetro.android.obfuscated.wifiscan.ScanManager;
import jp.evvetro.android.obfuscated.wifiscan.WifiScanSettings;
import jp.evvetro.android.tasks.PPScheduleReceiver;
import jp.evvetro.android.tasks.ThreadDispatcher;

/**
 * Scans for Wi-Fi while ScanManager has scanning enabled. Each start (from ScanManager, or from
 * the Wi-Fi alarm through PPScheduleReceiver) starts a scan and sets the alarm for the next, set
 * again once the scan's results are processed: after departTimeout seconds while a network
 * session is open, else after visitTimeout. The listed access points of each scan go to the one
 * WifiDataProcessor of the process.
 */
public class PPWifiScanService extends Service {

    /**
     * Static, so the processor and the state it keeps survive service restarts within the process.
     */
    private static WifiDataProcessor processor;
    private BroadcastReceiver scanReceiver;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final Context context = getApplicationContext();
        WifiScanSettings settings = ScanManager.getInstance().getSettings(context);
        // With scanning off the alarm is not set again, so the cycle ends here.
        if (!settings.scanEnabled) {
            stopSelf();
            return START_NOT_STICKY;
        }

        final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Registered once per service instance; later starts reuse it so that each scan result is
        // handled once.
        if (this.scanReceiver == null) {
            this.scanReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context receiverContext, Intent scanIntent) {
                    // Uses the manager and application context captured at the first start.
                    processScan(context, wifiManager.getScanResults());
                }
            };
            registerReceiver(this.scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        }
        // The result of startScan is not checked; if no scan runs, the alarm below still brings
        // the next start.
        wifiManager.startScan();
        // Set before results arrive, so a scan that never reports still leads to a next start.
        // processScan sets it again.
        setNextScanAlarm(context);
        // Sticky, so the system restarts the service if it is killed while scanning is on.
        return START_STICKY;
    }

    /**
     * Sets the alarm for the next scan from the sessions as they are: at each start, and again
     * once the scan's results have opened or closed sessions.
     */
    private static void setNextScanAlarm(Context context) {
        WifiScanSettings settings = ScanManager.getInstance().getSettings(context);
        HashMap<String, SessionManager.Session> sessions = SessionManager.getInstance().getSessionsByType(context, BeaconType.WIFI);
        // A null or empty session map uses visitTimeout.
        long delaySeconds = sessions != null && !sessions.isEmpty() ? settings.departTimeout : settings.visitTimeout;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The elapsed-realtime base keeps the delay unaffected by wall-clock changes. For example,
        // a timeout of 60 s gives 60000 ms.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delaySeconds * 1000L, alarmIntent(context));
    }

    private static PendingIntent alarmIntent(Context context) {
        Intent intent = new Intent(context, PPScheduleReceiver.class).setAction("jp.evvetro.android.wifi.receiver.ALARM_ACTION");
        // The same request code and action every time, so setting and cancelling address the one
        // pending alarm.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * On the Wi-Fi thread: the scanned access points that the Wi-Fi list holds, keyed by wifi id
     * with their signal level, go to the processor, which also ages out those not seen.
     */
    private static void processScan(final Context context, final List<ScanResult> results) {
        // Moves the work off the main thread, where the scan receiver is called.
        ThreadDispatcher.getInstance().postWifi(new Runnable() {
            @Override
            public void run() {
                try {
                    List<String> bssids = new ArrayList<>();
                    for (ScanResult result : results) {
                        bssids.add(result.BSSID);
                    }
                    // Only access points found in the tile data reach seen; an unknown BSSID is
                    // dropped.
                    HashMap<String, SpotRecord> records = TileQueries.loadRecordsByKeys(context, bssids);
                    HashMap<String, WifiEntry> seen = new HashMap<>();
                    if (records != null) {
                        for (Map.Entry<String, SpotRecord> record : records.entrySet()) {
                            // Stays 0 when no scanned result matches the record's bssid.
                            int level = 0;
                            for (ScanResult result : results) {
                                // Compared ignoring case, so a stored bssid and a scanned one that
                                // differ only in case still match. With duplicates, the last
                                // match's level wins.
                                if (result.BSSID.equalsIgnoreCase(record.getValue().bssid)) {
                                    level = result.level;
                                }
                            }
                            seen.put(record.getKey(), new WifiEntry(record.getKey(), record.getValue(), level));
                        }
                    }
                    if (processor == null) {
                        processor = new WifiDataProcessor(context);
                    }
                    // Called even with an empty map, so entries not seen this scan can age out.
                    processor.processWifis(context, seen, System.currentTimeMillis());
                    setNextScanAlarm(context);
                } catch (Exception e) {
                    EventTracker.reportError(context, ExceptionConverter.toException(e));
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        if (this.scanReceiver != null) {
            unregisterReceiver(this.scanReceiver);
            this.scanReceiver = null;
        }
        ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(alarmIntent(getApplicationContext()));
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
