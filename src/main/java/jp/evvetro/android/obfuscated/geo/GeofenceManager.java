/*
 * Keeps one client to Google Play location services that registers circle geofences for given
 * areas, keeps a ring of small geofences around the device, and logs location fixes as grid codes.
 * Each public call acts at once when the client is connected, or else calls connect() and leaves
 * the work to onConnected. onConnected runs on the ThreadDispatcher thread and then carries out
 * either a pending stop or the queued stale removals, the queued additions and the start of
 * location updates. The fence list, the stale id queue, the updates flag and the static
 * stopPending flag are shared between the public calls and these callbacks. Every fence is added
 * with one PendingIntent, so all transitions go to PPGeoAreaService.
 */
package jp.evvetro.android.obfuscated.geo;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.evvetro.android.geoarea.service.PPGeoAreaService;
import jp.evvetro.android.logger.PPLogger;
import jp.evvetro.android.obfuscated.model.GeoArea;
import jp.evvetro.android.obfuscated.model.GeoAreaLocation;
import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.log.EventTracker;
import jp.evvetro.android.obfuscated.settings.AppConfig;
import jp.evvetro.android.obfuscated.settings.GeofenceIdStore;
import jp.evvetro.android.obfuscated.settings.LogData;
import jp.evvetro.android.obfuscated.settings.PassportSettings;
import jp.evvetro.android.obfuscated.settings.PrefsHelper;
import jp.evvetro.android.obfuscated.util.Logger;
import jp.evvetro.android.obfuscated.util.LocationUtils;
import jp.evvetro.android.tasks.GeoAreaMonitor;
import jp.evvetro.android.tasks.ThreadDispatcher;

/**
 * Acts as its own connection listener, failure listener and fused location listener, so one
 * instance receives every callback; the constructor is private, so instances come only from
 * getInstance.
 */
public final class GeofenceManager implements com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks, com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener, com.google.android.gms.location.LocationListener {

   /**
    * releaseInstance only drops this reference; it neither disconnects the client nor stops
    * location updates.
    */
   private static jp.evvetro.android.obfuscated.geo.GeofenceManager instance = null;
   private android.content.Context context = null;
   /**
    * Set only after a location request returns without throwing; startLocationUpdates skips its
    * request while this is true, so a restart must clear it first through stopLocationUpdates.
    */
   private boolean locationUpdatesActive = false;
   /**
    * Circle fences for the areas last given to updateGeofences, unique by request id and capped at
    * 90; onConnected sends the whole list again on every connection.
    */
   private java.util.List<Geofence> geofences = new java.util.ArrayList<>();
   // stale ids that wait for a connection to be removed from Play services
   private java.util.List<String> staleGeofenceIds = new java.util.ArrayList<>();
   /**
    * Built on the first start and reused by every later request.
    */
   private com.google.android.gms.location.LocationRequest locationRequest = null;
   private com.google.android.gms.common.api.GoogleApiClient apiClient = null;
   // when set, the next successful connection finishes stopTracking()
   private static boolean stopPending = false;

   /**
    * Stores the context and builds the client but does not connect it; the first start or stop
    * call connects.
    */
   private GeofenceManager(android.content.Context context) {
      if(this.context == null) {
         this.context = context;
      }

      this.getApiClient();
   }

   /**
    * The request id is the location's provider string, so callers name each fence by creating or
    * renaming the Location with that string. Transition type 3 is enter (1) plus exit (2), -1 is
    * the library's never-expire duration, and the radius is in meters. Building can throw
    * IllegalArgumentException, which every caller catches.
    */
   private static com.google.android.gms.location.Geofence buildGeofence(android.location.Location location, float radius) throws IllegalArgumentException {
      return (new com.google.android.gms.location.Geofence.Builder()).setRequestId(location.getProvider()).setTransitionTypes(3).setCircularRegion(location.getLatitude(), location.getLongitude(), radius).setExpirationDuration(-1L).build();
   }

   /**
    * Builds six 70 m fences named PolyGeoArea_0 to PolyGeoArea_5 from
    * GeoLocationUtils.offsetLocation with arguments 60, 120 and so on up to 360, and 0.1. It then
    * adds one 1000 m fence on the location itself. A fence that fails to build is reported and
    * left out, so the list can hold fewer than seven.
    */
   private java.util.List<Geofence> buildPolygonGeofences(android.location.Location location) {
      java.util.List<Location> vertices = new java.util.ArrayList<>(6);
      for(int index = 0; index < 6; index++) {
         vertices.add(GeoLocationUtils.offsetLocation(location, index * 60 + 60, 0.1, "PolyGeoArea_" + index));
      }

      java.util.List<Geofence> result = new java.util.ArrayList<>();
      for(Location vertex : vertices) {
         try {
            result.add(buildGeofence(vertex, 70.0F));
         } catch (IllegalArgumentException exception) {
            Logger.error();
            jp.evvetro.android.obfuscated.log.EventTracker.reportError(this.context, jp.evvetro.android.obfuscated.exception.ExceptionConverter.toException(exception));
         } catch (Exception exception) {
            jp.evvetro.android.obfuscated.log.EventTracker.reportError(this.context, jp.evvetro.android.obfuscated.exception.ExceptionConverter.toException(exception));
         }
      }

      // This renames the caller's own Location object, so its provider stays PolyGeoAreaLarge
      // after the call; buildGeofence reads the provider, which gives the center fence that id.
      location.setProvider("PolyGeoAreaLarge");

      try {
         result.add(buildGeofence(location, 1000.0F));
      } catch (IllegalArgumentException exception) {
         Logger.error();
         jp.evvetro.android.obfuscated.log.EventTracker.reportError(this.context, jp.evvetro.android.obfuscated.exception.ExceptionConverter.toException(exception));
      } catch (Exception exception) {
         jp.evvetro.android.obfuscated.log.EventTracker.reportError(this.context, jp.evvetro.android.obfuscated.exception.ExceptionConverter.toException(exception));
      }

      return result;
   }

   /**
    * Only the context of the first call is kept; later calls return the same instance whatever
    * context they pass.
    */
   public static synchronized jp.evvetro.android.obfuscated.geo.GeofenceManager getInstance(android.content.Context context) {
      if(instance == null) {
         instance = new jp.evvetro.android.obfuscated.geo.GeofenceManager(context);
      }

      return instance;
   }

   public static synchronized void releaseInstance() {
      if(instance != null) {
         instance = null;
      }
   }

   /**
    * Linear scan by request id, used to keep the fence list free of duplicates.
    */
   private boolean hasGeofence(String requestId) {
      for(Geofence geofence : this.geofences) {
         if(geofence != null && geofence.getRequestId().equals(requestId)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Null or empty input does nothing. The PendingResult returned by the library is dropped, so
    * the outcome is never checked; only exceptions thrown during the call are reported, and they
    * are swallowed.
    */
   private void removeGeofences(java.util.List<String> requestIds) {
      try {
         if(requestIds == null || requestIds.size() == 0) {
            return;
         }

         com.google.android.gms.location.LocationServices.GeofencingApi.removeGeofences(this.apiClient, requestIds);
      } catch (NullPointerException exception) {
         Logger.error();
         jp.evvetro.android.obfuscated.log.EventTracker.reportError(this.context, jp.evvetro.android.obfuscated.exception.ExceptionConverter.toException(exception));
      } catch (IllegalStateException exception) {
         Logger.error();
         jp.evvetro.android.obfuscated.log.EventTracker.reportError(this.context, jp.evvetro.android.obfuscated.exception.ExceptionConverter.toException(exception));
      } catch (SecurityException exception) {
         Logger.error();
         jp.evvetro.android.obfuscated.log.EventTracker.reportError(this.context, jp.evvetro.android.obfuscated.exception.ExceptionConverter.toException(exception));
      } catch (IllegalArgumentException exception) {
         Logger.error();
         jp.evvetro.android.obfuscated.log.EventTracker.reportError(this.context, jp.evvetro.android.obfuscated.exception.ExceptionConverter.toException(exception));
      } catch (Exception exception) {
         jp.evvetro.android.obfuscated.log.EventTracker.reportError(this.context, jp.evvetro.android.obfuscated.exception.ExceptionConverter.toException(exception));
      }

   }

   /**
    * Null or empty input sends nothing. All fences share the one PendingIntent from
    * getGeofencePendingIntent, and the returned result is not checked.
    */
   private void addGeofences(List<Geofence> geofenceList) {
      if(geofenceList != null && !geofenceList.isEmpty()) {
         try {
            LocationServices.GeofencingApi.addGeofences(this.apiClient, geofenceList, this.getGeofencePendingIntent());
         } catch (NullPointerException exception) {
            Logger.error();
            EventTracker.reportError(this.context, ExceptionConverter.toException(exception));
         } catch (SecurityException exception) {
            Logger.error();
            EventTracker.reportError(this.context, ExceptionConverter.toException(exception));
         } catch (IllegalArgumentException | IllegalStateException exception) {
            Logger.error();
            EventTracker.reportError(this.context, ExceptionConverter.toException(exception));
         } catch (Exception exception) {
            EventTracker.reportError(this.context, ExceptionConverter.toException(exception));
         }
      }
   }

   /**
    * Returns null only when no context was given. The client is built once with this instance as
    * both listeners, but it is never connected here.
    */
   private com.google.android.gms.common.api.GoogleApiClient getApiClient() {
      if(this.apiClient == null) {
         if(this.context == null) {
            return null;
         }

         this.apiClient = new com.google.android.gms.common.api.GoogleApiClient.Builder(this.context).addApi(com.google.android.gms.location.LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
      }

      return this.apiClient;
   }

   /**
    * Clears only the local list; fences already registered with Play services stay until they are
    * removed by id or by intent.
    */
   private void clearGeofences() {
      if(this.hasGeofences()) {
         this.geofences.clear();
      }
   }

   /**
    * Must produce exactly the seven ids that buildPolygonGeofences assigns, because removing by id
    * is the only way the ring is cleared without dropping the area fences.
    */
   private static java.util.List<String> getPolyGeoAreaIds() {
      ArrayList<String> ids = new ArrayList<>();

      for(int index = 0; index < 6; ++index) {
         ids.add("PolyGeoArea_" + index);
      }

      ids.add("PolyGeoAreaLarge");
      return ids;
   }

   /**
    * Request code 0 and the same explicit Intent give an equal PendingIntent on every call, which
    * lets stopTracking remove all added fences by intent. Without a context the result is null.
    */
   private android.app.PendingIntent getGeofencePendingIntent() {
      PendingIntent pendingIntent;
      if(this.context == null) {
         pendingIntent = null;
      } else {
         Intent intent = new Intent(this.context, PPGeoAreaService.class);
         pendingIntent = PendingIntent.getService(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
      }

      return pendingIntent;
   }

   /**
    * Priority 102 is the library's balanced power accuracy level, and 300000 ms sets both the
    * normal and fastest interval to five minutes. If the request throws, the flag stays false and
    * the next call tries again.
    */
   private void startLocationUpdates() {
      if(!this.locationUpdatesActive) {
         try {
            FusedLocationProviderApi locationApi = com.google.android.gms.location.LocationServices.FusedLocationApi;
            GoogleApiClient client = this.apiClient;
            if(this.locationRequest == null) {
               this.locationRequest = LocationRequest.create();
               this.locationRequest.setPriority(102);
               this.locationRequest.setInterval(300000L);
               this.locationRequest.setFastestInterval(300000L);
            }

            locationApi.requestLocationUpdates(client, this.locationRequest, this);
            this.locationUpdatesActive = true;
         } catch (NullPointerException exception) {
            Logger.error();
            jp.evvetro.android.obfuscated.log.EventTracker.reportError(this.context, jp.evvetro.android.obfuscated.exception.ExceptionConverter.toException(exception));
         } catch (IllegalStateException exception) {
            Logger.error();
            jp.evvetro.android.obfuscated.log.EventTracker.reportError(this.context, jp.evvetro.android.obfuscated.exception.ExceptionConverter.toException(exception));
         } catch (SecurityException exception) {
            Logger.error();
            jp.evvetro.android.obfuscated.log.EventTracker.reportError(this.context, jp.evvetro.android.obfuscated.exception.ExceptionConverter.toException(exception));
         } catch (Exception exception) {
            jp.evvetro.android.obfuscated.log.EventTracker.reportError(this.context, jp.evvetro.android.obfuscated.exception.ExceptionConverter.toException(exception));
         }
      }

   }

   /**
    * The flag is cleared only if removal does not throw; otherwise it stays true and
    * startLocationUpdates will not request again.
    */
   private void stopLocationUpdates() {
      try {
         com.google.android.gms.location.LocationServices.FusedLocationApi.removeLocationUpdates(this.apiClient, this);
         this.locationUpdatesActive = false;
      } catch (IllegalStateException exception) {
         Logger.error();
         jp.evvetro.android.obfuscated.log.EventTracker.reportError(this.context, jp.evvetro.android.obfuscated.exception.ExceptionConverter.toException(exception));
      } catch (SecurityException exception) {
         Logger.error();
         jp.evvetro.android.obfuscated.log.EventTracker.reportError(this.context, jp.evvetro.android.obfuscated.exception.ExceptionConverter.toException(exception));
      } catch (Exception exception) {
         jp.evvetro.android.obfuscated.log.EventTracker.reportError(this.context, jp.evvetro.android.obfuscated.exception.ExceptionConverter.toException(exception));
      }

   }

   /**
    * Null or empty input does nothing, so stored ids and fences are kept. Otherwise stored ids
    * missing from the new areas are queued as stale, and the fence list is rebuilt from each
    * area's first location. The area ids are then saved, and the list is sent now if connected or
    * by onConnected later.
    */
   public final void updateGeofences(final java.util.List<GeoArea> geoAreas) {
      if(geoAreas != null && geoAreas.size() != 0) {
         // stored ids that no longer belong to any of the given areas
         List<String> staleIds = new ArrayList<>();
         // Example: stored ids "7" and "9" with areas 7 and 12 queue "9" as stale; "12" is new and
         // is added with the rebuilt list.
         for(String storedId : GeofenceIdStore.getGeofenceIds(this.context)) {
            boolean found = false;
            for(GeoArea area : geoAreas) {
               if(area != null && storedId.equals(String.valueOf(area.areaId))) {
                  found = true;
                  break;
               }
            }

            if(!found) {
               staleIds.add(storedId);
            }
         }

         // Stale ids are removed from Play services before the local list is cleared and rebuilt;
         // when not connected, onConnected removes them once the connection is made.
         this.staleGeofenceIds.addAll(staleIds);
         // When not connected, the ids stay queued across calls and pile up until onConnected
         // removes them.
         if(this.apiClient != null && this.apiClient.isConnected()) {
            this.removeGeofences(this.staleGeofenceIds);
            this.staleGeofenceIds = new ArrayList<>();
         }
         this.clearGeofences();
         List<String> registeredIds = new ArrayList<>();
         for(GeoArea area : geoAreas) {
            if(area == null || area.locations == null || area.locations.size() == 0) {
               continue;
            }

            // at most 90 circle geofences are registered
            if(90 == this.geofences.size()) {
               break;
            }

            // Only the first location of an area is used, as a circle center with its radius in
            // meters.
            GeoAreaLocation center = area.locations.get(0);
            String areaId = String.valueOf(area.areaId);
            // Naming the Location with the area id makes that id the fence's request id.
            Location location = new Location(areaId);
            location.setLatitude(center.latitude);
            location.setLongitude(center.longitude);
            // The id is recorded before building, so it is saved even if building throws or the
            // fence is a duplicate; the next stale check treats it as current.
            registeredIds.add(areaId);
            try {
               Geofence geofence = buildGeofence(location, center.radius);
               // A second area with the same id is skipped, so the first one's center and radius
               // win.
               if(geofence.getRequestId() != null && !this.hasGeofence(geofence.getRequestId())) {
                  this.geofences.add(geofence);
               }
            } catch (IllegalArgumentException exception) {
               Logger.error();
               EventTracker.reportError(this.context, ExceptionConverter.toException(exception));
            }
         }

         // Replaces the stored ids with this call's ids, which the next call compares against.
         GeofenceIdStore.saveGeofenceIds(this.context, registeredIds);
         registeredIds.clear();
         if(this.apiClient != null && this.apiClient.isConnected()) {
            this.addGeofences(this.geofences);
         }
      }
   }

   /**
    * Does nothing unless connected. true adds the seven-fence ring around the last known location,
    * and nothing is added if there is none; false removes the ring by id and leaves the area
    * fences in place.
    */
   public final void refreshGeofences(boolean enabled) {
      if(this.getApiClient() != null && this.apiClient.isConnected()) {
         if(enabled) {
            Location location = LocationUtils.getLastLocation(this.context);
            if(location != null) {
               this.addGeofences(this.buildPolygonGeofences(location));
            }
         } else {
            this.removeGeofences(getPolyGeoAreaIds());
         }
      }
   }

   /**
    * When connected, updates are stopped and started again so the request is sent anew. Otherwise
    * stopPending is cleared, so that onConnected starts tracking instead of stopping, and
    * connect() is called.
    */
   public final void startTracking() {
      if(this.getApiClient() != null) {
         if(this.apiClient.isConnected()) {
            this.stopLocationUpdates();
            this.startLocationUpdates();
         } else {
            stopPending = false;
            this.apiClient.connect();
         }
      }
   }

   /**
    * When connected, this stops updates, removes every fence and the stored circle list, then
    * detaches and disconnects. When not connected, the stop is deferred to onConnected.
    */
   public final void stopTracking() {
      this.getApiClient();
      if(this.apiClient != null) {
         if(this.apiClient.isConnected()) {
            this.stopLocationUpdates();
            try {
               // Removing by PendingIntent drops every fence added through it: the area circles
               // and the polygon ring.
               LocationServices.GeofencingApi.removeGeofences(this.apiClient, this.getGeofencePendingIntent());
            } catch (NullPointerException exception) {
               Logger.error();
               EventTracker.reportError(this.context, ExceptionConverter.toException(exception));
            } catch (IllegalStateException exception) {
               Logger.error();
               EventTracker.reportError(this.context, ExceptionConverter.toException(exception));
            } catch (SecurityException exception) {
               Logger.error();
               EventTracker.reportError(this.context, ExceptionConverter.toException(exception));
            } catch (Exception exception) {
               EventTracker.reportError(this.context, ExceptionConverter.toException(exception));
            }

            // Local state is cleared before disconnecting, so the next updateGeofences starts from
            // an empty list.
            this.clearGeofences();
            PrefsHelper.removeKey(this.context, "pp_geo_data", "pp_circle_geo_list");
            // After these two calls this client no longer notifies this instance, so a later
            // connect() on it delivers no onConnected here.
            this.apiClient.unregisterConnectionCallbacks(this);
            this.apiClient.unregisterConnectionFailedListener(this);
            this.apiClient.disconnect();
         } else {
            // onConnected reads this flag and calls stopTracking again, now connected, on the
            // dispatcher thread.
            stopPending = true;
            this.apiClient.connect();
         }
      }
   }

   public final boolean hasGeofences() {
      return this.geofences != null && this.geofences.size() > 0;
   }

   /**
    * Follows the same steps as startTracking.
    */
   public final void restartTracking() {
      com.google.android.gms.common.api.GoogleApiClient client = this.getApiClient();
      if(client != null) {
         if(this.apiClient.isConnected()) {
            this.stopLocationUpdates();
            this.startLocationUpdates();
         } else {
            stopPending = false;
            this.apiClient.connect();
         }
      }

   }

   /**
    * The work runs on ThreadDispatcher, not in the callback. The stale geofences are removed and
    * the pending ones added before location updates start.
    */
   @Override
   public final void onConnected(Bundle bundle) {
      java.lang.Runnable task = new java.lang.Runnable() {
         @Override
         public final void run() {
            // stopPending is static and is set by stopTracking and cleared by the start calls, so
            // whichever of them ran last before the connection decides what happens.
            if(jp.evvetro.android.obfuscated.geo.GeofenceManager.stopPending) {
               jp.evvetro.android.obfuscated.geo.GeofenceManager.this.stopTracking();
            } else {
               com.google.android.gms.common.api.GoogleApiClient client = jp.evvetro.android.obfuscated.geo.GeofenceManager.this.getApiClient();
               if(client != null) {
                  jp.evvetro.android.obfuscated.geo.GeofenceManager manager = jp.evvetro.android.obfuscated.geo.GeofenceManager.this;
                  // Ids queued while disconnected are removed before the current list is added.
                  manager.removeGeofences(manager.staleGeofenceIds);
                  manager.staleGeofenceIds = new java.util.ArrayList<>();
                  manager.addGeofences(manager.geofences);
                  // Started last, so fences are requested before the first location fix arrives.
                  jp.evvetro.android.obfuscated.geo.GeofenceManager.this.startLocationUpdates();
               }
            }

         }
      };
      ThreadDispatcher.getInstance().postGeoArea(task);
   }

   @Override
   public final void onConnectionFailed(com.google.android.gms.common.ConnectionResult connectionResult) {
      // Only reports the failure and does not retry; queued ids and deferred work wait for the
      // next connect() from a public call.
      EventTracker.reportError(this.context, ExceptionConverter.toNamedException(null, "onConnectionFailed"));
   }

   @Override
   public final void onConnectionSuspended(int cause) {
      // Only reports the suspension code; no reconnect is made here.
      EventTracker.reportError(this.context, ExceptionConverter.toNamedException(null, "onConnectionSuspended: " + cause));
   }

   /**
    * Every fix is handed to the dispatcher thread and passed to PPLogger. It is appended to the
    * stored history at most once per 10 minutes. When connected, the ring is moved to the new
    * position, or GeoAreaMonitor gets the fix if polygons are disabled.
    */
   public final void onLocationChanged(final Location changedLocation) {
      Runnable task = new Runnable() {
         @Override
         public final void run() {
            GeofenceManager manager = GeofenceManager.this;
            PPLogger.getLogger(manager.context).sendCooperationLocation(changedLocation, 3);
            if(manager.context != null) {
               Context context = manager.context;
               Location location = changedLocation;
               Logger.debug();
               long time = location.getTime();
               // 600000 ms is 10 minutes: with a stored 500000 a fix at 1000000 is skipped, since
               // 500000 is below 600000, while one at 1100000 is logged and becomes the new
               // timestamp.
               if(time - PrefsHelper.getLong(context, "pp_logs_data", "latest_timestamp") >= 600000L) {
                  PrefsHelper.putLong(context, "pp_logs_data", "latest_timestamp", time);
                  double latitude = location.getLatitude();
                  double longitude = location.getLongitude();
                  StringBuilder history = new StringBuilder();
                  String previousHistory = LogData.getLocationHistoryKey(context);
                  // grid square (mesh) codes, one per level
                  String[] meshCodes = new String[6];
                  StringBuilder meshCode = new StringBuilder();
                  // Southern and western values get an S or W prefix and are made positive, so the
                  // same arithmetic applies.
                  if(latitude < 0.0) {
                     meshCode.append("S");
                     latitude *= -1.0;
                  }
                  if(longitude < 0.0) {
                     meshCode.append("W");
                     longitude *= -1.0;
                  }
                  // First level: latitude times 1.5 gives two digits, bracketed from 100 up, that
                  // is from latitude 66.67. Longitude from 100 has 100 taken off for two digits;
                  // below 100 it is bracketed and kept whole.
                  double firstLatitude = 1.5 * latitude;
                  int firstLatitudeCode = (int) firstLatitude;
                  if(firstLatitude < 100.0) {
                     meshCode.append(String.format(Locale.US, "%1$02d", Integer.valueOf(firstLatitudeCode)));
                  } else {
                     meshCode.append(String.format(Locale.US, "[%1$02d]", Integer.valueOf(firstLatitudeCode)));
                  }
                  int firstLongitudeCode;
                  if(longitude >= 100.0) {
                     longitude -= 100.0;
                     firstLongitudeCode = (int) longitude;
                     meshCode.append(String.format(Locale.US, "%1$02d", Integer.valueOf(firstLongitudeCode)));
                  } else {
                     firstLongitudeCode = (int) longitude;
                     meshCode.append(String.format(Locale.US, "[%1$02d]", Integer.valueOf(firstLongitudeCode)));
                  }
                  // meshCode keeps growing, so each entry of meshCodes is a prefix of the next.
                  meshCodes[0] = meshCode.toString();
                  // Each later level splits the remainder of the one before: eighths here, then
                  // tenths, then three halvings.
                  double secondLatitude = (firstLatitude - firstLatitudeCode) * 8.0;
                  double secondLongitude = (longitude - firstLongitudeCode) * 8.0;
                  int secondLatitudeCode = (int) secondLatitude;
                  int secondLongitudeCode = (int) secondLongitude;
                  meshCode.append(String.valueOf(secondLatitudeCode));
                  meshCode.append(String.valueOf(secondLongitudeCode));
                  meshCodes[1] = meshCode.toString();
                  double thirdLatitude = (secondLatitude - secondLatitudeCode) * 10.0;
                  double thirdLongitude = (secondLongitude - secondLongitudeCode) * 10.0;
                  int thirdLatitudeCode = (int) thirdLatitude;
                  int thirdLongitudeCode = (int) thirdLongitude;
                  meshCode.append(String.valueOf(thirdLatitudeCode));
                  meshCode.append(String.valueOf(thirdLongitudeCode));
                  meshCodes[2] = meshCode.toString();
                  double halfLatitude = (thirdLatitude - thirdLatitudeCode) * 2.0;
                  double halfLongitude = (thirdLongitude - thirdLongitudeCode) * 2.0;
                  int halfLatitudeCode = (int) halfLatitude;
                  int halfLongitudeCode = (int) halfLongitude;
                  // Each halving packs the two bits into one digit from 1 to 4: 1 is lower
                  // latitude and lower longitude, 2 lower latitude and upper longitude, 3 upper
                  // latitude and lower longitude, 4 both upper.
                  meshCode.append(String.valueOf(halfLatitudeCode * 2 + (halfLongitudeCode + 1)));
                  meshCodes[3] = meshCode.toString();
                  double quarterLatitude = (halfLatitude - halfLatitudeCode) * 2.0;
                  double quarterLongitude = (halfLongitude - halfLongitudeCode) * 2.0;
                  int quarterLatitudeCode = (int) quarterLatitude;
                  int quarterLongitudeCode = (int) quarterLongitude;
                  meshCode.append(String.valueOf(quarterLatitudeCode * 2 + (quarterLongitudeCode + 1)));
                  meshCodes[4] = meshCode.toString();
                  // Example: 35.6895, 139.6917 gives the levels 5339, 533945, 53394525, 533945253,
                  // 5339452532 and, here, 53394525323.
                  meshCodes[5] = meshCode.append(String.valueOf((int) ((quarterLongitude - quarterLongitudeCode) * 2.0) + 1
                          + (int) ((quarterLatitude - quarterLatitudeCode) * 2.0) * 2)).toString();
                  // Each entry is seconds then a comma then the finest code, and entries are
                  // joined by '_', as in 12345,53394525323_12945,53394525324.
                  if(TextUtils.isEmpty(previousHistory)) {
                     history.append(time / 1000L);
                     history.append(",");
                     history.append(meshCodes[5]);
                  } else {
                     history.append(previousHistory);
                     history.append("_");
                     history.append(time / 1000L);
                     history.append(",");
                     history.append(meshCodes[5]);
                  }
                  PrefsHelper.putString(context, "pp_logs_data", "location_history_key", history.toString());
                  // Raw latitude, longitude, accuracy and seconds are joined by '_', and entries
                  // by '|'. They are written only when detail location is on, and only on the same
                  // 10-minute schedule.
                  if(PassportSettings.isDetailLocationEnabled(context)) {
                     double detailLatitude = location.getLatitude();
                     double detailLongitude = location.getLongitude();
                     float accuracy = location.getAccuracy();
                     StringBuilder detailHistory = new StringBuilder();
                     String previousDetailHistory = LogData.getDetailLocationHistoryKey(context);
                     if(TextUtils.isEmpty(previousDetailHistory)) {
                        detailHistory.append(detailLatitude);
                        detailHistory.append("_");
                        detailHistory.append(detailLongitude);
                        detailHistory.append("_");
                        detailHistory.append(accuracy);
                        detailHistory.append("_");
                        detailHistory.append(time / 1000L);
                     } else {
                        detailHistory.append(previousDetailHistory);
                        detailHistory.append("|");
                        detailHistory.append(detailLatitude);
                        detailHistory.append("_");
                        detailHistory.append(detailLongitude);
                        detailHistory.append("_");
                        detailHistory.append(accuracy);
                        detailHistory.append("_");
                        detailHistory.append(time / 1000L);
                     }
                     PrefsHelper.putString(context, "pp_logs_data", "detail_location_history_key", detailHistory.toString());
                  }
               }
               // Runs on every fix, logged or not. The old seven ring ids are always removed
               // first, so a ring never stays at a stale position.
               if(manager.getApiClient() != null && manager.apiClient.isConnected()) {
                  try {
                     manager.removeGeofences(getPolyGeoAreaIds());
                     if(AppConfig.isGeoAreaPolygonEnabled(manager.context)) {
                        // This renames changedLocation's provider to PolyGeoAreaLarge, after it
                        // has already been logged.
                        List<Geofence> polygonGeofences = manager.buildPolygonGeofences(changedLocation);
                        manager.addGeofences(polygonGeofences);
                     } else {
                        GeoAreaMonitor.updateGeoAreas(manager.context, changedLocation, false, false);
                     }
                  } catch (NumberFormatException exception) {
                     EventTracker.reportError(manager.context, ExceptionConverter.toException(exception));
                  } catch (Exception exception) {
                     EventTracker.reportError(manager.context, ExceptionConverter.toException(exception));
                  }
               }
            }
         }
      };
      // Logging, preference writes and fence calls all run on the dispatcher thread rather than in
      // the listener callback.
      ThreadDispatcher.getInstance().postGeoArea(task);
   }
}
