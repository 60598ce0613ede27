/*
 * Shared helpers for the geo area handlers: converters from stored area data to the public
 * Location and PPGeoAreaTag lists, and the tracking of enter and leave results. notifyEnter and
 * notifyLeave read the area name, a pipe-joined tag ID string and the dwell time from a
 * PPGeoAreaResult and send them through EventTracker. They skip the send when the tags, name or
 * session ID are missing.
 */
package jp.evvetro.android.tasks;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import jp.evvetro.android.PPGeoArea;
import jp.evvetro.android.PPGeoAreaResult;
import jp.evvetro.android.PPGeoAreaTag;
import jp.evvetro.android.obfuscated.model.GeoAreaLocation;
import jp.evvetro.android.obfuscated.model.GeoAreaTag;
import jp.evvetro.android.obfuscated.log.EventTracker;

public class GeoAreaTaskBase {

  /**
   * Convert to LocationList
   */
  protected static List<Location> toLocations(String areaID, List<GeoAreaLocation> geoAreaLocations) {
    // Never returns null: null or empty input gives an empty list, and each point becomes a
    // Location whose provider name is the area ID.
    List<Location> locations = new ArrayList<>();

    if (geoAreaLocations != null && geoAreaLocations.size() > 0) {
      for (GeoAreaLocation geoAreaLocation : geoAreaLocations) {
        Location location = new Location(areaID);
        location.setLatitude(geoAreaLocation.latitude);
        location.setLongitude(geoAreaLocation.longitude);
        locations.add(location);
      }
    }
    return locations;
  }

  /**
   * Convert to GeoAreaTags for external
   */
  protected static List<PPGeoAreaTag> toPPGeoAreaTags(List<GeoAreaTag> areaTags) {
    // Never returns null; for example, tagId 7 named "shop" becomes PPGeoAreaTag("7", "shop").
    List<PPGeoAreaTag> tags = new ArrayList<>();

    if (areaTags != null && areaTags.size() > 0) {
      for (GeoAreaTag areaTag : areaTags) {
        tags.add(new PPGeoAreaTag(String.valueOf(areaTag.tagId), areaTag.tagName));
      }
    }

    return tags;
  }

  /**
   * Enter Notification
   *
   * @param context Context
   * @param areaId Location registration ID
   * @param result result
   */
  protected static void notifyEnter(Context context, String areaId, PPGeoAreaResult result) {
    PPGeoArea geoArea = result.getPpGeoArea();
    if (geoArea != null) {

      String tagIds = joinTagIds(geoArea.getTags());
      String dwell = String.valueOf(result.getDwellTime());

      // An area with no tags makes tagIds null, so no at event is sent for it.
      if (tagIds != null && geoArea.getGeoAreaName() != null && result.getGeoAreaSessionID() != null) {
        EventTracker.sendAt(
            context,
            areaId,
            geoArea.getGeoAreaName(),
            tagIds,
            dwell,
            result.getGeoAreaSessionID()
        );
      }
    }
  }

  /**
   * Joins the non-empty tag IDs with a pipe; for example, IDs 3, empty and 8 give "3|8". Returns
   * null for a null or empty list, and an empty string when every ID is empty.
   */
  private static String joinTagIds(List<PPGeoAreaTag> tags) {
    String tagIds = null;
    if (tags != null && tags.size() != 0) {
      StringBuilder stringBuilder = new StringBuilder("");
      for (PPGeoAreaTag tag : tags) {
        if (!TextUtils.isEmpty(tag.getGeoAreaTagID())) {
          // A separator is added only once the builder already holds an ID, so skipped empty IDs
          // leave no stray pipes.
          if (TextUtils.isEmpty(stringBuilder.toString())) {
            stringBuilder.append(tag.getGeoAreaTagID());
          } else {
            stringBuilder.append("|");
            stringBuilder.append(tag.getGeoAreaTagID());
          }
        }
      }
      tagIds = stringBuilder.toString();
    }
    return tagIds;
  }

  /**
   * Leave notification
   *
   * @param context Context
   * @param areaId Location registration ID
   * @param result result
   */
  protected static void notifyLeave(Context context, String areaId, PPGeoAreaResult result) {

    // These defaults apply when the result has no area; the empty tag list then makes tagIds null,
    // and no left event is sent.
    List<PPGeoAreaTag> tags = new ArrayList<>();
    String geoAreaName = "";
    PPGeoArea geoArea = result.getPpGeoArea();
    if (geoArea != null) {
      tags = geoArea.getTags();
      geoAreaName = geoArea.getGeoAreaName();
    }

    String tagIds = joinTagIds(tags);
    String dwellTime = String.valueOf(result.getDwellTime());

    if (tagIds != null && geoAreaName != null && result.getGeoAreaSessionID() != null) {
      EventTracker.sendLeft(
          context,
          areaId,
          geoAreaName,
          tagIds,
          dwellTime,
          result.getGeoAreaSessionID()
      );
    }
  }
}
