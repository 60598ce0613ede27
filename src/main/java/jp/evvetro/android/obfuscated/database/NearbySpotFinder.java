/*
 * Finds stored areas near a location and saves areas together with their tags and location points.
 * findNearbySpots reads location points from a location store obtained through GeoAreaFactory.
 * When there are more than 90 points, it trims them to the nearest 90 by edge distance, or to the
 * first 90 when there is no usable position. It then loads each point's area and tags from
 * separate stores, attaching just that point. saveNearbySpots writes the areas through an area
 * writer, then flattens tags and locations into string rows for the tag and location writers.
 */
package jp.evvetro.android.obfuscated.database;

import android.content.Context;
import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.evvetro.android.obfuscated.factory.GeoAreaFactory;
import jp.evvetro.android.obfuscated.model.GeoArea;
import jp.evvetro.android.obfuscated.model.GeoAreaLocation;
import jp.evvetro.android.obfuscated.model.GeoAreaTag;
import jp.evvetro.android.obfuscated.repository.BeaconEntryStore;
import jp.evvetro.android.obfuscated.repository.BeaconRepository;
import jp.evvetro.android.obfuscated.repository.TagStore;

/**
 * 位置情報を元にした場所検索を担当するデータベースアクセッサクラスです。
 */
public final class NearbySpotFinder {
    /**
     * 現在地周辺のスポットを取得します。
     *
     * 位置情報がnullの場合、すべてのデータを取得対象とします。
     *
     * @param currentLocation 現在の位置
     * @return スポット一覧。要素数は 90件を上限とします。
     */
    public static List<GeoArea> findNearbySpots(final Context context, Location currentLocation) {
        if (context == null) {
            return null;
        }

        // With no location store available, the result is null.
        final BeaconEntryStore locationAccessor = GeoAreaFactory.openGeoAreaLocationReader(context);
        if (null == locationAccessor) {
            return null;
        }

        // The 10000 metre limit applies only in the trimming branch below, so when 90 or fewer
        // points come back they are all kept, however far away.
        int N = 90;
        double maxDistance = 10000;

        List<GeoAreaLocation> locations;
        if (currentLocation == null) {
            locations = locationAccessor.getAllEntries(context);
        } else {
            locations = locationAccessor.getEntriesNear(context, currentLocation.getLatitude(), currentLocation.getLongitude());
        }

        // No points gives null, not an empty list.
        if (locations.size() == 0) {
            return null;
        }

        if (N < locations.size()) {
            List<GeoAreaLocation> newList = new ArrayList<>(N);
            // 現在地からの距離(半径を差し引いたもの)が近いものから優先的に上限件数を収める

            // 位置情報が無い、または緯度経度が0の場合は先頭から上限件数を取る
            if (currentLocation == null
                || 0.0 == currentLocation.getLatitude()
                || 0.0 == currentLocation.getLongitude()) {
                if (N < locations.size()) {
                    // Keeps the first 90 points in the order the store returned them.
                    locations = locations.subList(0, N);
                }
            } else {
                // A latitude or longitude of exactly 0.0 is treated as no position, so the branch
                // above takes the first 90 instead.
                HashMap<GeoAreaLocation, Float> distances = new HashMap<GeoAreaLocation, Float>();
                float[] results = new float[1];
                for (GeoAreaLocation loc : locations) {
                    // distanceBetween writes the distance in metres into results[0], and the
                    // one-element array is reused for every point.
                    Location.distanceBetween(
                            currentLocation.getLatitude(),
                            currentLocation.getLongitude(),
                            loc.latitude,
                            loc.longitude,
                            results
                    );

                    // Subtracting the radius measures to the area's edge, so a point inside its
                    // radius gets a negative distance. A point 1200 m away with radius 200 gives
                    // 1000, while 10300 m with radius 200 gives 10100 and is dropped.
                    float d = results[0] - loc.radius;

                    if (d > maxDistance) {
                        continue;
                    }

                    // Equal distances keep HashMap iteration order after the stable sort, which is
                    // not defined.
                    distances.put(loc, d);
                }

                List<Map.Entry<GeoAreaLocation, Float>> list = new ArrayList<>(distances.entrySet());
                Collections.sort(list, new Comparator<Map.Entry<GeoAreaLocation, Float>>() {
                    //昇順
                    @Override
                    public int compare(Map.Entry<GeoAreaLocation, Float> e1, Map.Entry<GeoAreaLocation, Float> e2) {
                        // Ascending order puts the smallest and any negative distances first.
                        return e1.getValue().compareTo(e2.getValue());
                    }
                });

                for (Map.Entry<GeoAreaLocation, Float> e : list) {
                    // Stops once 90 points have been collected.
                    if (N <= newList.size()) {
                        break;
                    }

                    newList.add(e.getKey());
                }

                locations = newList;
            }

            // If every point was beyond 10000 m, newList is empty and the method returns null.
            if (locations == null || locations.size() == 0) {
                return null;
            }
        }

        // 位置情報リストからエリア情報を取得する
        List<GeoArea> result = new ArrayList<>();
        // These readers are opened only after trimming, and if either is missing the method
        // returns null even though points were found.
        BeaconRepository beaconAccessor = GeoAreaFactory.openGeoAreaReader(context);
        TagStore tagAccessor = GeoAreaFactory.openGeoAreaTagReader(context);

        if (beaconAccessor == null || tagAccessor == null) {
            return null;
        }

        for (GeoAreaLocation location: locations) {
            // Each point is looked up on its own, so an area matched by several points is fetched
            // once per point, and points with no area are skipped.
            GeoArea beacon = beaconAccessor.findPlace(context, location.areaId);

            if (beacon == null) {
                continue;
            }

            List<GeoAreaLocation> tmpLocations = new ArrayList<>();
            tmpLocations.add(location);
            // Each returned area carries only the point that matched, not all its stored
            // locations, and its tags are loaded by the same areaId.
            beacon.locations = tmpLocations;
            beacon.tags = tagAccessor.getTags(context, location.areaId);
            result.add(beacon);
        }

        // The list can be empty, rather than null, when no point had a matching area.
        return result;
    }

    /**
     * 引数に合致した場所 の一覧を保存します。
     *
     * @param context Context
     * @param places 保存したい場所リスト
     * @return 保存成功時はtrueを返します
     */
    public static boolean saveNearbySpots(final Context context, final List<GeoArea> places) {
        if (context == null || places == null || places.size() == 0) { return false; }

        boolean res = true;

        // A missing area writer returns false before anything is written.
        final BeaconRepository areaAccessor = GeoAreaFactory.openGeoAreaWriter(context);
        if (areaAccessor == null) {
            return false;
        }

        {
            // The area result is kept, but tags and locations are still written when it is false.
            res = areaAccessor.savePlaces(context, places);

            final TagStore tagAccessor = GeoAreaFactory.openGeoAreaTagWriter(context);
            final BeaconEntryStore locationAccessor = GeoAreaFactory.openGeoAreaLocationWriter(context);

            // A missing tag or location writer gives false, and the areas saved above stay saved.
            if (tagAccessor == null || locationAccessor == null) {
                res = false;
            } else {
                List<List<String>> tagData = new ArrayList<>();
                List<List<String>> locationData = new ArrayList<>();

                for (GeoArea place : places) {
                    for (GeoAreaTag tag : place.tags) {
                        // Each tag row holds areaId, tagId and tagName as text, followed by the
                        // fixed value "1".
                        List<String> tagEntry = new ArrayList<>();
                        tagEntry.add(String.valueOf(tag.areaId));
                        tagEntry.add(String.valueOf(tag.tagId));
                        tagEntry.add(String.valueOf(tag.tagName));
                        tagEntry.add("1");
                        tagData.add(tagEntry);
                    }

                    for (GeoAreaLocation location : place.locations) {
                        // Each location row holds areaId, locationNum, latitude, longitude and
                        // radius as text, followed by "1". A latitude of 35.5 becomes "35.5".
                        List<String> locationEntry = new ArrayList<>();
                        locationEntry.add(String.valueOf(location.areaId));
                        locationEntry.add(String.valueOf(location.locationNum));
                        locationEntry.add(String.valueOf(location.latitude));
                        locationEntry.add(String.valueOf(location.longitude));
                        locationEntry.add(String.valueOf(location.radius));
                        locationEntry.add("1");
                        locationData.add(locationEntry);
                    }
                }

                // Both writes are attempted whatever the other returns, and each buffer is cleared
                // after its write.
                boolean tagRes = tagAccessor.saveTags(context, tagData);
                tagData.clear();
                boolean locationRes = locationAccessor.saveEntries(context, locationData);
                locationData.clear();

                // True only when the area, tag and location saves all succeeded.
                res = res && tagRes && locationRes;
            }
        }

        return res;
    }
}
