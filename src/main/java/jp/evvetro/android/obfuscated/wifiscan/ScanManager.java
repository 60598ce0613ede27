/*
 * Keeps one shared WifiScanSettings object, built from the context on first use, and starts or
 * stops the Wi-Fi scan service as settings change. Setters for the timeouts re-send a start
 * request only while scanning is enabled, and stopping also clears all WIFI sessions. A
 * SecurityException from starting or stopping the service is reported to EventTracker and turned
 * into a false result instead of being thrown.
 */
package jp.evvetro.android.obfuscated.wifiscan;

import android.content.Context;
import android.content.Intent;

import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.log.EventTracker;
import jp.evvetro.android.obfuscated.session.BeaconType;
import jp.evvetro.android.obfuscated.session.SessionManager;
import jp.evvetro.android.wifi.service.PPWifiScanService;

public final class ScanManager {
    // Simple Singleton Impl.
    private static ScanManager instance = new ScanManager();
    /**
     * Stays null until first needed; each public method except getInstance goes through
     * ensureSettings before touching it.
     */
    private WifiScanSettings settings = null;

    public static ScanManager getInstance() {
        return instance;
    }

    /**
     * Returns true only when startService returns a component name; a non-null command is sent as
     * the "command" extra, and a null command starts the service without one.
     */
    private static boolean startScanService(Context context, String command) {
        boolean result = false;

        try {
            Intent serviceIntent = new Intent(context.getApplicationContext(), PPWifiScanService.class);
            if(command != null) {
                serviceIntent.putExtra("command", command);
            }

            if (context.startService(serviceIntent) != null) {
                result = true;
            }
        }
        catch (SecurityException e) {
            EventTracker.reportError(context, ExceptionConverter.toException(e));
        }

        return result;
    }

    private void ensureSettings(Context context) {
        if(settings == null) {
            settings = new WifiScanSettings(context);
        }
    }

    public final WifiScanSettings getSettings(Context context) {
        this.ensureSettings(context);
        return this.settings;
    }

    /**
     * While scanning is enabled a plain start request is re-sent after the change; otherwise the
     * value is only stored.
     */
    public final void setVisitTimeout(Context context, int v) {
        this.ensureSettings(context);
        this.settings.visitTimeout = v;
        if(this.settings.scanEnabled) {
            startScanService(context, null);
        }
    }

    /**
     * Needs no service request: WifiDataProcessor reads this flag when it reports sightings.
     */
    public final void setNoCreateVisit(Context context, boolean v) {
        this.ensureSettings(context);
        this.settings.noCreateVisit = v;
    }

    public final void setDepartTimeout(Context context, int v) {
        this.ensureSettings(context);
        this.settings.departTimeout = v;
        if(this.settings.scanEnabled) {
            startScanService(context, null);
        }
    }

    public final void setNotify(Context context, boolean v) {
        this.ensureSettings(context);
        this.settings.notify = v;
    }

    /**
     * The flag is set before the start request, so it stays true even when the service fails to
     * start.
     */
    public final boolean startScan(Context context) {
        this.ensureSettings(context);
        this.settings.scanEnabled = true;
        return startScanService(context, null);
    }

    public final void refreshScan(Context context) {
        this.ensureSettings(context);
        if(this.settings.scanEnabled) {
            startScanService(context, null);
        }
    }

    /**
     * Sends the service the command "process_on_alarm_time_event", only while scanning is enabled.
     */
    public final void processAlarm(Context context) {
        this.ensureSettings(context);
        if(this.settings.scanEnabled) {
            startScanService(context, "process_on_alarm_time_event");
        }
    }

    /**
     * Scanning is disabled and WIFI sessions cleared before the service is stopped, so both happen
     * even when stopService throws SecurityException. True means stopService returned without that
     * exception, not that a service was running.
     */
    public final boolean stopScan(Context context) {
        boolean stopResult = false;

        this.ensureSettings(context);
        this.settings.scanEnabled = false;

        SessionManager.getInstance().clearSessions(context, BeaconType.WIFI);

        // stopService
        try {
            Intent serviceIntent = new Intent(context.getApplicationContext(), PPWifiScanService.class);

            context.stopService(serviceIntent);
            stopResult = true;
        } catch (SecurityException e) {
            EventTracker.reportError(context, ExceptionConverter.toException(e));
        }

        return stopResult;
    }
}
