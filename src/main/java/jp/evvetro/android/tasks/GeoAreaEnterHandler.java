/*
 * Turns enter and leave events for one circular geo area, named by a numeric string ID, into
 * PPGeoAreaResult objects, and keeps one visit session per area in GeoSessionStore. handleEnter
 * loads any stored session and builds an AT result through buildEnterResult. On a first entry it
 * broadcasts and tracks the result, saves a new session and raises the detection count; on a later
 * enter it only refreshes the stored session. handleLeave builds a LEFT result from the stored
 * session, broadcasts and tracks it when an area could be resolved, then deletes the session. Both
 * result builders call createCircle, which reads the area, its tags and its locations from the
 * stores that GeoAreaFactory opens.
 */
package jp.evvetro.android.tasks;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import jp.evvetro.android.PPGeoAreaCircle;
import jp.evvetro.android.PPGeoAreaResult;
import jp.evvetro.android.PPGeoAreaTag;
import jp.evvetro.android.obfuscated.event.GeoAreaBroadcaster;
import jp.evvetro.android.obfuscated.repository.BeaconEntryStore;
import jp.evvetro.android.obfuscated.repository.BeaconRepository;
import jp.evvetro.android.obfuscated.repository.TagStore;
import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.geo.GeoSession;
import jp.evvetro.android.obfuscated.geo.GeoSessionStore;
import jp.evvetro.android.obfuscated.model.GeoArea;
import jp.evvetro.android.obfuscated.factory.GeoAreaFactory;
import jp.evvetro.android.obfuscated.log.EventTracker;
import jp.evvetro.android.obfuscated.util.DateHelper;

public final class GeoAreaEnterHandler extends GeoAreaTaskBase {

  /**
   * Enter Handler
   *
   * @param context  Context
   * @param areaId GeoArea ID
   * @return is at event
   */
  public static boolean handleEnter(Context context, String areaId) {
    // Stays false for a repeat enter, for an area that cannot be resolved, or when the detect
    // limit is reached; it becomes true only after a new session is saved.
    boolean isAt = false;

    // Enter processing runs only when isGeoAreaDetectLimitReached() returns false. Otherwise
    // nothing is loaded or saved and false is returned.
    if (!AlarmScheduler.getInstance(context).isGeoAreaDetectLimitReached()) {
      // A null session means there is no stored visit for this area, and that is what marks this
      // enter as a new one.
      GeoSession session = GeoSessionStore.loadGeoSession(context, areaId);
      PPGeoAreaResult result = GeoAreaEnterHandler.buildEnterResult(
          context,
          areaId,
          session
      );
      // No area could be built (empty or non-numeric ID, missing store or unknown area), so
      // nothing is broadcast or saved, and an existing session is not refreshed either.
      if (result == null || result.getPpGeoArea() == null) {
        return isAt;
      }

      // The session saved here takes its ID and start time from the result, so the leave result
      // for this visit reuses them through handleLeave.
      if (session == null) {
        // event
        GeoAreaBroadcaster.onGeoAreaAt(context, result);

        // notification
        notifyEnter(context, areaId, result);

        // update store
        GeoSessionStore.saveGeoSession(
            context,
            areaId,
            result.getGeoAreaSessionID(),
            result.getStartTime()
        );

        isAt = true;

        // update
        // Counted once per new session, never on repeat enters.
        AlarmScheduler.getInstance(context).incrementGeoAreaCount();
      } else {
        // update
        GeoSessionStore.updateGeoSession(context, session);
      }
    }

    return isAt;
  }

  /**
   * build enter result
   *
   * @param context  Context
   * @param areaId GeoArea ID
   */
  private static PPGeoAreaResult buildEnterResult(
      Context context,
      String areaId,
      GeoSession session) {

    // The end time is always now. A new visit gets a random UUID, a start of now and zero dwell. A
    // stored visit keeps its ID, and its dwell is DateHelper.diffSeconds between now and the
    // stored start.
    Date endTime = new Date();
    String sessionId;
    Date startTime = null;
    long dwellTime = 0;
    if (session == null) {
      startTime = new Date();
      sessionId = UUID.randomUUID().toString();
    } else {
      // The stored start time is a string in the yyyy/MM/dd HH:mm:ss.SSS pattern; a parse failure
      // is reported to EventTracker, startTime stays null and the enter still goes ahead.
      try {
        startTime = DateHelper.parseDate(session.getStartTime(), "yyyy/MM/dd HH:mm:ss.SSS");
      } catch (Exception e) {
        EventTracker.reportError(context, ExceptionConverter.toException(e));
      }
      dwellTime = DateHelper.diffSeconds(endTime, startTime);
      // Reusing the stored ID gives every result of one visit the same session ID.
      sessionId = session.getSessionId();
    }

    return new PPGeoAreaResult(
        sessionId,
        startTime,
        endTime,
        dwellTime,
        PPGeoAreaResult.PPGeoAreaResultStatus.PP_GEO_AREA_RESULT_STATUS_AT,
        createCircle(context, areaId)
    );
  }

  /**
   * build leave result
   *
   * @param context  Context
   * @param areaId GeoArea ID
   */
  private static PPGeoAreaResult buildLeaveResult(
      Context context,
      String areaId,
      GeoSession session) {

    // Derived the same way as in buildEnterResult; only the LEFT status differs.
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
        createCircle(context, areaId)
    );
  }

  /**
   * Leave Handler
   *
   * @param context  Context
   * @param areaId GeoArea ID
   */
  public static void handleLeave(Context context, String areaId) {
    // Unlike handleEnter, this runs regardless of isGeoAreaDetectLimitReached().
    GeoSession session = GeoSessionStore.loadGeoSession(context, areaId);
    // The result object itself is never null here, because buildLeaveResult always constructs one;
    // only its area can be null.
    PPGeoAreaResult result = GeoAreaEnterHandler.buildLeaveResult(
        context,
        areaId,
        session
    );
    if (result.getPpGeoArea() != null) {
      // event
      GeoAreaBroadcaster.onGeoAreaLeft(context, result);

      // notification
      notifyLeave(context, areaId, result);
    }

    // The session is deleted even when no area could be built, so the next enter for this area
    // starts a new visit.
    if (session != null) {
      // Session delete
      GeoSessionStore.deleteGeoSession(context, session.getSessionId());
    }
  }

  /**
   * create GeoAreaCircle
   *
   * @param context Context
   * @param areaId GeoArea ID
   * @return GeoAreaCircle
   */
  private static PPGeoAreaCircle createCircle(
      Context context,
      String areaId) {
    // Every failure in this method returns null, which callers treat as no area to report.
    if (TextUtils.isEmpty(areaId) || context == null) {
      return null;
    }

    int intAreaId;
    try {
      // Area IDs travel as strings but are looked up as ints: "12" reads area 12, while "12a" is
      // reported as an error and returns null.
      intAreaId = Integer.valueOf(areaId);
    } catch (NumberFormatException e) {
      EventTracker.reportError(context, ExceptionConverter.toException(e));
      return null;
    }

    // load the area together with its tags and locations
    GeoArea area;
    // The area is kept only if the area, its tag store and its location store all resolve; any
    // missing piece makes the whole lookup null.
    if (context == null) {
      area = null;
    } else {
      BeaconRepository reader = GeoAreaFactory.openGeoAreaReader(context);
      if (reader == null) {
        area = null;
      } else {
        // findPlace supplies the area, and the tags and locations are then attached to that same
        // object.
        area = reader.findPlace(context, intAreaId);
        if (area != null) {
          TagStore tagStore = GeoAreaFactory.openGeoAreaTagReader(context);
          if (tagStore == null) {
            area = null;
          } else {
            area.tags = tagStore.getTags(context, intAreaId);
            BeaconEntryStore locationSource = GeoAreaFactory.openGeoAreaLocationReader(context);
            if (locationSource == null) {
              area = null;
            } else {
              area.locations = locationSource.getEntriesByType(context, intAreaId);
            }
          }
        }
      }
    }
    if (area == null) {
      return null;
    }

    String name = area.name;
    List<Location> locations = GeoAreaTaskBase.toLocations(areaId, area.locations);
    Location center = null;
    int radius = 0;
    // Only the first stored location is used: its point becomes the center and its radius the
    // circle radius. With no locations the circle gets a null center and radius 0.
    if (locations != null && locations.size() > 0) {
      center = locations.get(0);
      radius = area.locations.get(0).radius;
    }
    List<PPGeoAreaTag> tags = GeoAreaTaskBase.toPPGeoAreaTags(area.tags);

    return new PPGeoAreaCircle(
        areaId,
        name,
        tags,
        center,
        radius
    );
  }
}
