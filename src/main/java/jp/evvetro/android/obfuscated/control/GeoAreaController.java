package jp.evvetro.android.obfuscated.control;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import jp.evvetro.android.PPErrorCause;
import jp.evvetro.android.obfuscated.event.ErrorCauseBroadcaster;
import jp.evvetro.android.obfuscated.log.EventTracker;
import jp.evvetro.android.obfuscated.remote.GeoareaFetcher;
import jp.evvetro.android.obfuscated.settings.PermissionFlags;
import jp.evvetro.android.obfuscated.settings.PrefsHelper;
import jp.evvetro.android.obfuscated.util.ConnectivityChecker;
import jp.evvetro.android.obfuscated.util.LocationUtils;
import jp.evvetro.android.tasks.GeoAreaMonitor;

/**
 * Starts, refreshes and stops geofence monitoring.
 */
public final class GeoAreaController {

    private static GeoAreaController instance;

    private GeoAreaController() {
    }

    public static synchronized GeoAreaController getInstance() {
        if (instance == null) {
            instance = new GeoAreaController();
        }

        return instance;
    }

    /**
     * Needs the geo area start permission, no remote stop and fine location. Offline, only a
     * GEO_AREA/NETWORK error cause is broadcast. Otherwise the area list is synced and the nearby
     * areas are registered; the start flag tells whether any area is monitored.
     */
    public final void startGeoArea(Context context) {
        // If any of the three checks fails, this returns quietly. No error cause is sent and the
        // start flag is unchanged.
        if (!PermissionFlags.isStartPermissionsGeoarea(context) || PermissionFlags.isRemoteStopGeoarea(context)
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        if (!ConnectivityChecker.isConnected(context)) {
            ErrorCauseBroadcaster.sendErrorCause(context, new PPErrorCause(PPErrorCause.ErrorKind.GEO_AREA, PPErrorCause.ErrorCause.NETWORK));
            return;
        }

        // The area list is synced first. Areas near the last known location are registered after
        // it.
        new GeoareaFetcher(context).fetchGeoareas();
        // The start log and the flag follow this result: both only when at least one area is
        // monitored.
        if (GeoAreaMonitor.forceUpdateGeoAreas(context, LocationUtils.getLastLocation(context))) {
            EventTracker.sendGeoStart(context);
            PrefsHelper.putBoolean(context, "pp_permission_data", "pp_geoarea_start_flag", true);
        } else {
            PermissionFlags.clearGeoareaStartFlag(context);
        }
    }

    /**
     * Stops monitoring: geofences, location updates and sessions go, and the start flag is cleared.
     */
    public static void stopGeoArea(Context context) {
        // Static and free of permission checks, so monitoring can be cleared even after
        // permissions are withdrawn.
        GeoAreaMonitor.clearGeoAreas(context);
        PermissionFlags.clearGeoareaStartFlag(context);
    }

    /**
     * After a location provider change: re-registers the nearby areas and restarts tracking.
     */
    public final void restartGeoArea(Context context) {
        if (PermissionFlags.isGeoareaStarted(context)) {
            GeoAreaMonitor.updateGeoAreas(context, LocationUtils.getLastLocation(context), true, true);
        }
    }

    /**
     * After the three-hour batch: re-registers the nearby areas.
     */
    public final void forceRefreshGeoArea(Context context) {
        // Does nothing unless the start flag is set, so the batch never starts monitoring by
        // itself.
        if (PermissionFlags.isGeoareaStarted(context)) {
            GeoAreaMonitor.forceUpdateGeoAreas(context, LocationUtils.getLastLocation(context));
        }
    }
}
