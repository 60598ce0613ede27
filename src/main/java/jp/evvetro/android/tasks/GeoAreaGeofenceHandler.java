/*
 * Handles a Google Play geofencing event by hit-testing the triggering location against polygon
 * areas and producing AT and LEFT results for them. This runs only when AppConfig enables
 * polygons. It first rechecks every stored polygon session, refreshing those whose outline still
 * holds the location and closing the rest through handleLeave. It then loads the areas near the
 * location, attaches their tags and points, and tests each outline: a new entry starts a session,
 * an existing one is refreshed, and leaving closes it. handleLeave, buildLeaveResult and
 * buildPolygon turn a stored session and its area into a LEFT result, report it, and delete the
 * session.
 */
package jp.evvetro.android.tasks;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.google.android.gms.location.GeofencingEvent;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import jp.evvetro.android.PPGeoAreaPolygon;
import jp.evvetro.android.PPGeoAreaResult;
import jp.evvetro.android.PPGeoAreaTag;
import jp.evvetro.android.obfuscated.event.GeoAreaBroadcaster;
import jp.evvetro.android.obfuscated.settings.AppConfig;
import jp.evvetro.android.obfuscated.repository.BeaconEntryStore;
import jp.evvetro.android.obfuscated.repository.BeaconRepository;
import jp.evvetro.android.obfuscated.repository.TagStore;
import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.geo.GeoPolygonSession;
import jp.evvetro.android.obfuscated.geo.GeoSession;
import jp.evvetro.android.obfuscated.geo.GeoSessionStore;
import jp.evvetro.android.obfuscated.geo.PolygonHitTest;
import jp.evvetro.android.obfuscated.model.GeoArea;
import jp.evvetro.android.obfuscated.model.GeoAreaLocation;
import jp.evvetro.android.obfuscated.factory.GeoAreaFactory;
import jp.evvetro.android.obfuscated.log.EventTracker;
import jp.evvetro.android.obfuscated.util.DateHelper;

public final class GeoAreaGeofenceHandler extends GeoAreaTaskBase {

  /**
   * geofence event handler
   *
   * @param context Context
   * @param event Event
   * @return is at event
   */
  public static boolean handleGeofenceEvent(Context context, GeofencingEvent event) {
    // Reports whether a nearby area was newly entered during this event; every early exit returns
    // its current value.
    boolean isAt = false;

    // polygon
    if (!AppConfig.isGeoAreaPolygonEnabled(context)) {
      // With polygon support off, no stored session is rechecked and no nearby area is tested.
      return isAt;
    }

    // Current location
    Location curLocation = event.getTriggeringLocation();

    // Stored polygon list
    List<GeoPolygonSession> polygonSessions = GeoSessionStore.loadPolygonSessions(context);
    if (polygonSessions != null && context != null) {
      for (GeoPolygonSession session : polygonSessions) {
        GeoArea area = session.getPolygonArea();
        if (area != null) {
          // The session is reloaded by area ID, and that reloaded copy, not the listed one, is
          // what gets refreshed or closed.
          GeoPolygonSession updatedSession = GeoSessionStore.loadPolygonSession(
              context,
              String.valueOf(area.areaId)
          );
          // Determine whether the current location is in the polygon
          if (PolygonHitTest.containsLocation(area.locations, curLocation)) {
            GeoSessionStore.updatePolygonSession(context, updatedSession);
          } else {
            GeoAreaGeofenceHandler.handleLeave(context, area, updatedSession);

          }
        }
      }
    }


    // Nearby areas are looked up around the triggering location; a missing repository or an empty
    // result ends the call.
    BeaconRepository beaconRepository = GeoAreaFactory.openGeoAreaReader(context);
    List<GeoArea> circles = beaconRepository == null
        ? null
        : beaconRepository.findNearby(context, curLocation);
    if (circles == null || circles.size() == 0) {
      return isAt;
    }

    TagStore tagStore = GeoAreaFactory.openGeoAreaTagReader(context);
    BeaconEntryStore locationSource = GeoAreaFactory.openGeoAreaLocationReader(context);
    // Both tags and points are needed to build results, so if either store is missing the call
    // ends before any nearby area is tested.
    if (tagStore == null || locationSource == null) {
      return isAt;
    }

    for (GeoArea area : circles) {
      // Tags and points are attached in place to each GeoArea, and the test loop and
      // savePolygonSession use these same objects.
      area.tags = tagStore.getTags(context, area.areaId);
      area.locations = locationSource.getEntriesByType(context, area.areaId);
    }

    if (circles == null || circles.size() <= 0) {
      return isAt;
    }

    for (GeoArea area : circles) {
      // Whether it is in the area
      List<GeoAreaLocation> circleLocations = area.locations;
      // An area without points has no outline to test, so it is skipped.
      if (circleLocations == null || circleLocations.size() == 0) {
        continue;
      }

      // Nearby areas use the same polygon session store as the recheck above, keyed by the area ID
      // as a string.
      GeoPolygonSession circleSession = GeoSessionStore.loadPolygonSession(context, String.valueOf(area.areaId));


      // close the ring by repeating the first point
      circleLocations.add(circleLocations.get(0));
      // Determined to be inside the polygon
      if (PolygonHitTest.containsLocation(circleLocations, curLocation)) {
        if (circleSession == null) {
          // A new session is created only when isGeoAreaDetectLimitReached() returns false.
          if (!AlarmScheduler.getInstance(context).isGeoAreaDetectLimitReached()) {
            String areaId = String.valueOf(area.areaId);
            String sessionId = UUID.randomUUID().toString();
            Date now = new Date();
            // A new visit starts with a fresh UUID, equal start and end times and zero dwell. It
            // is broadcast, tracked, saved together with the area and counted only if a polygon
            // could be built.
            PPGeoAreaResult result = new PPGeoAreaResult(
                sessionId,
                now,
                now,
                0,
                PPGeoAreaResult.PPGeoAreaResultStatus.PP_GEO_AREA_RESULT_STATUS_AT,
                GeoAreaGeofenceHandler.buildPolygon(context, areaId, area)
            );
            if (result != null && result.getPpGeoArea() != null) {
              // event
              GeoAreaBroadcaster.onGeoAreaAt(context, result);
              // notification
              notifyEnter(context, areaId, result);

              // update store
              GeoSessionStore.savePolygonSession(
                  context,
                  areaId,
                  result.getGeoAreaSessionID(),
                  result.getStartTime(),
                  area
              );
              // update
              AlarmScheduler.getInstance(context).incrementGeoAreaCount();
            }
          }
          // True once an entered area had no session, even when nothing was saved.
          isAt = true;
        } else {
          // update
          GeoSessionStore.updatePolygonSession(context, circleSession);
        }
      } else { // outside the polygon
        // Only an area with a stored session can be left; being outside an area that was never
        // entered produces nothing.
        if (circleSession != null) {
          GeoAreaGeofenceHandler.handleLeave(context, area, circleSession);
        }
      }
    }


    return isAt;
  }


  /**
   * Closes a visit. The LEFT result is reported only when a polygon could be built, but the stored
   * session is deleted either way.
   */
  private static void handleLeave(Context context, GeoArea area, GeoSession session) {
    // The area ID for the result and the tracking event comes from the stored session, not from
    // the GeoArea.
    PPGeoAreaResult result = GeoAreaGeofenceHandler.buildLeaveResult(context, session.getAreaId(), area, session);
    if (result.getPpGeoArea() != null) {
      // event
      GeoAreaBroadcaster.onGeoAreaLeft(context, result);
      // notification
      notifyLeave(context, session.getAreaId(), result);
    }

    // Session delete
    GeoSessionStore.deletePolygonSession(context, session.getSessionId());
  }

  /**
   * build leave result
   *
   * @param context Context
   * @param areaId GeoArea ID
   * @return leave result
   */
  private static PPGeoAreaResult buildLeaveResult(Context context, String areaId, GeoArea area, GeoSession session) {
    // Same derivation as the enter handler: a stored session gives its ID and the dwell since its
    // start; otherwise the result gets a fresh ID, a start of now and zero dwell. A start time
    // that fails to parse is reported and left null.
    Date endTime = new Date();
    String sessionId;
    Date startTime = null;
    long dwellTime = 0;
    if (session == null) {
      startTime = new Date();
      sessionId = UUID.randomUUID().toString();
    } else {
      try {
        startTime = DateHelper.parseDate(session.getStartTime(), "yyyy/MM/dd HH:mm:ss.SSS");
      } catch (Exception e) {
        EventTracker.reportError(context, ExceptionConverter.toException(e));
      }
      dwellTime = DateHelper.diffSeconds(endTime, startTime);
      sessionId = session.getSessionId();
    }

    return new PPGeoAreaResult(
        sessionId,
        startTime,
        endTime,
        dwellTime,
        PPGeoAreaResult.PPGeoAreaResultStatus.PP_GEO_AREA_RESULT_STATUS_LEFT,
        GeoAreaGeofenceHandler.buildPolygon(context, areaId, area)
    );
  }

  /**
   * Build polygon
   *
   * @param context Context
   * @param areaId Location registration ID
   * @return GeoAreaPolygon
   */
  private static PPGeoAreaPolygon buildPolygon(
      Context context,
      String areaId,
      GeoArea area) {

    // Returns null when the ID, context or area is missing, which makes callers skip both the
    // broadcast and the tracking event.
    if (TextUtils.isEmpty(areaId) || context == null || area == null) {
      return null;
    }

    String name = area.name;
    // Each stored point becomes one vertex, in stored order, with the area ID as the Location
    // provider name.
    List<Location> locations = GeoAreaTaskBase.toLocations(areaId, area.locations);
    List<PPGeoAreaTag> tags = GeoAreaTaskBase.toPPGeoAreaTags(area.tags);

    return new PPGeoAreaPolygon(
        areaId,
        name,
        tags,
        locations
    );
  }
}
