/*
 * Keeps the registered geofences matched to the areas near the device. updateGeoAreas decides
 * whether a refresh is due. If so, it loads nearby areas, stores the location in the shared
 * lastLocation, broadcasts the list when debugging is enabled, and hands the list to
 * GeofenceManager. forceUpdateGeoAreas does the same without the check whenever any place is
 * stored, and also starts tracking. clearGeoAreas stops tracking, releases the GeofenceManager
 * instance and clears stored sessions. Every public entry point first checks through
 * isSdkAvailable that the GeofenceManager class can be loaded.
 */
package jp.evvetro.android.tasks;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.evvetro.android.obfuscated.repository.BeaconRepository;
import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.geo.GeoSessionStore;
import jp.evvetro.android.obfuscated.geo.GeofenceManager;
import jp.evvetro.android.obfuscated.model.GeoArea;
import jp.evvetro.android.obfuscated.database.NearbySpotFinder;
import jp.evvetro.android.obfuscated.factory.GeoAreaFactory;
import jp.evvetro.android.obfuscated.log.EventTracker;
import jp.evvetro.android.obfuscated.util.Logger;
import jp.evvetro.android.obfuscated.util.ManifestFlags;

/**
 * GeoArea Monitor
 */
public final class GeoAreaMonitor {

  /**
   * last update location
   */
  private static Location lastLocation = null;

  /**
   * Clear and stop tracking GeoArea.
   */
  public static void clearGeoAreas(Context context) {
    if (!isSdkAvailable(context)) {
      return;
    }

    // Tracking stops before the shared instance is released, and sessions are cleared last so
    // later events start with no stored visits.
    GeofenceManager manager = GeofenceManager.getInstance(context);
    manager.stopTracking();
    GeofenceManager.releaseInstance();

    GeoSessionStore.clearSessions(context);
  }

  /**
   * Update GeoArea
   *
   * @param context  Context
   * @param location Location
   * @param isForce is force update
   * @param isRetrack is retrack
   */
  public static void updateGeoAreas(
      Context context,
      Location location,
      boolean isForce,
      boolean isRetrack) {

    if (!isSdkAvailable(context)) {
      return;
    }

    // A refresh is due when forced, when no geofences are registered, when the current or previous
    // location is missing, when more than 43200 seconds (12 hours) have passed since the last
    // location's timestamp, or when the device is more than 3000 metres from it.
    boolean isUpdate = (isForce);

    if (!isUpdate) {
      if (!GeofenceManager.getInstance(context).hasGeofences()) {
        isUpdate = true;
      }
    }

    if (!isUpdate) {
      Location lastUpdateLocation = GeoAreaMonitor.lastLocation;
      isUpdate = true;
      if (location != null && lastUpdateLocation != null) {

        boolean isPassed = false;
        // Age is measured from the last location's own fix time, not from when the last refresh
        // ran; a time of 0 skips the age check.
        long lastUpdateTime = lastUpdateLocation.getTime();
        long updateInterval = 43200L;

        if (0 < lastUpdateTime && 0 < updateInterval) {
          Date now = new Date();
          long updateTime = now.getTime();

          long passedTime = updateTime - lastUpdateTime;
          // 43200 seconds is 43,200,000 ms, so a fix taken 13 hours ago counts as passed.
          long setTime = TimeUnit.SECONDS.toMillis(updateInterval);

          if (passedTime > setTime) {
            isPassed = true;
          }
        }

        boolean isUpdateDistance = false;
        float[] result = new float[1];
        // Location.distanceBetween writes the distance in metres into result[0].
        Location.distanceBetween(
            location.getLatitude(),
            location.getLongitude(),
            lastUpdateLocation.getLatitude(),
            lastUpdateLocation.getLongitude(),
            result
        );

        if (result[0] <= 3000) {
          isUpdateDistance = true;
        }

        // For example, a device 2500 m away with a 2-hour-old fix gives isPassed false and
        // isUpdateDistance true, so nothing is refreshed; at 3500 m it refreshes.
        isUpdate = isPassed || !isUpdateDistance;
      }
    }

    if (isUpdate) {
      List<GeoArea> geoAreaList = NearbySpotFinder.findNearbySpots(context, location);
      // The next call measures age and distance from this location; a null location here forces a
      // refresh on that call.
      GeoAreaMonitor.lastLocation = location;
      broadcastGeoAreas(context, geoAreaList, location);
      GeofenceManager.getInstance(context).updateGeofences(geoAreaList);
    }

    // Retracking happens whether or not a refresh ran.
    if (isRetrack) {
      GeofenceManager.getInstance(context).restartTracking();
    }
  }

  /**
   * broadcast geoAreas
   *
   * @param context  Context
   * @param geoAreaList GeoArea list
   * @param location Location
   */
  private static void broadcastGeoAreas(
      Context context,
      List<GeoArea> geoAreaList,
      Location location
  ) {
    // The list is broadcast only when the manifest debug flag for geo areas is set, and a failure
    // while sending is only printed.
    if (context == null || !ManifestFlags.isDebugGeoAreaKey(context)) {
      return;
    }

    try {
      Intent intent = new Intent();

      intent.setAction("jp.evvetro.location.android.PP_GEO_AREA_ACTION");

      intent.putExtra("pp_geo_area_location_list", location);
      intent.putExtra("pp_geo_area_list", (Serializable) geoAreaList);

      context.sendBroadcast(intent);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Force update GeoAreas
   *
   * @param context  Context
   * @param location Location
   * @return result
   */
  public static boolean forceUpdateGeoAreas(Context context, Location location) {

    if (!isSdkAvailable(context)) {
      return false;
    }

    int countPlaces = 0;
    if (context != null) {
      BeaconRepository reader = GeoAreaFactory.openGeoAreaReader(context);
      if (reader != null) {
        countPlaces = reader.countPlaces(context);
      }
    }

    // With no stored places there is nothing to track, so the method returns false and tracking is
    // not started.
    if (countPlaces == 0) {
      return false;
    }

    List<GeoArea> geoAreaList = NearbySpotFinder.findNearbySpots(context, location);
    GeoAreaMonitor.lastLocation = location;
    broadcastGeoAreas(context, geoAreaList, location);
    GeofenceManager.getInstance(context).updateGeofences(geoAreaList);
    // Unlike updateGeoAreas, this method always starts tracking after registering the geofences.
    GeofenceManager.getInstance(context).startTracking();

    return true;
  }

  /**
   * check SDK availability
   *
   * @param context Context
   * @return sdk availability
   */
  private static boolean isSdkAvailable(Context context) {

    boolean isAvailable = false;

    try {
      // Loading the class by name tests whether GeofenceManager is present at runtime; any error
      // is reported and the SDK counts as unavailable.
      if (Class.forName(GeofenceManager.class.getName()) != null) {
        isAvailable = true;
      }
    } catch (NoClassDefFoundError e) {
      String error = e.getMessage();
      Logger.d();
      EventTracker.reportError(context, ExceptionConverter.toException(e));

    } catch (ClassNotFoundException | IllegalArgumentException e) {
      EventTracker.reportError(context, ExceptionConverter.toException(e));
    } catch (Exception e) {
      String error = e.getMessage();
      Logger.d();
      EventTracker.reportError(context, ExceptionConverter.toException(e));
    }

    return isAvailable;
  }
}
