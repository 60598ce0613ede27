/*
 * Tests whether a location lies inside a polygon of latitude/longitude vertices by counting signed
 * edge crossings, treating latitude as x and longitude as y.
 */
package jp.evvetro.android.obfuscated.geo;

import android.location.Location;

import java.util.List;

import jp.evvetro.android.obfuscated.model.GeoAreaLocation;

public final class PolygonHitTest {

   /**
    * This is a cross product: positive when the location is left of start→end in that frame,
    * negative when right, zero on the line.
    */
   private static double edgeSide(GeoAreaLocation start, GeoAreaLocation end, Location location) {
      return (end.latitude - start.latitude) * (location.getLongitude() - start.longitude)
              - (location.getLatitude() - start.latitude) * (end.longitude - start.longitude);
   }

   // winding number test over consecutive vertices
   public static boolean containsLocation(List<GeoAreaLocation> vertices, Location location) {
      int winding = 0;

      // Only consecutive pairs are tested, so the polygon closes only if the last vertex repeats
      // the first; fewer than two vertices give false.
      for(int index = 0; index < vertices.size() - 1; ++index) {
         GeoAreaLocation start = vertices.get(index);
         GeoAreaLocation end = vertices.get(index + 1);
         if(start.longitude <= location.getLongitude()) {
            if(end.longitude > location.getLongitude() && edgeSide(start, end, location) > 0.0D) {
               ++winding;
            }
         } else if(end.longitude <= location.getLongitude() && edgeSide(start, end, location) < 0.0D) {
            --winding;
         }
      }

      return winding != 0;
   }
}
