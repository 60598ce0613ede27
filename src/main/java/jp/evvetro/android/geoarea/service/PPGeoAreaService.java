package jp.evvetro.android.geoarea.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.log.EventTracker;
import jp.evvetro.android.tasks.GeoAreaEnterHandler;
import jp.evvetro.android.tasks.GeoAreaGeofenceHandler;
import jp.evvetro.android.tasks.GeoAreaMonitor;
import jp.evvetro.android.tasks.ThreadDispatcher;

/**
 * Started by GeofenceManager's geofence PendingIntent. On the geo area thread, each circle area
 * that was entered or left goes to GeoAreaEnterHandler, and any of the polygon ring's geofences
 * has GeoAreaGeofenceHandler test the polygons once and GeoAreaMonitor refresh the areas.
 */
public class PPGeoAreaService extends Service {

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        final Context context = getApplicationContext();
        // The event is handled on the geo area thread, not the main thread. The intent and startId
        // are captured for the posted task.
        ThreadDispatcher.getInstance().postGeoArea(new Runnable() {
            @Override
            public void run() {
                try {
                    handleEvent(context, GeofencingEvent.fromIntent(intent));
                } catch (Exception e) {
                    EventTracker.reportError(context, ExceptionConverter.toException(e));
                } finally {
                    // stopSelf(startId) stops the service only if no later start has come in, so a
                    // newer event still waiting to run is not cut off.
                    stopSelf(startId);
                }
            }
        });
        // A killed service is not restarted, and an event lost that way is not redelivered.
        return START_NOT_STICKY;
    }

    private static void handleEvent(Context context, GeofencingEvent event) {
        // fromIntent gives null for an intent without geofencing data. Such an intent, like an
        // error event, is dropped.
        if (event == null || event.hasError()) {
            return;
        }

        boolean polygon = false;
        for (Geofence geofence : event.getTriggeringGeofences()) {
            String id = geofence.getRequestId();
            // Ids with this prefix belong to the polygon ring, and every other id is a circle
            // area. For circle areas, transitions other than enter and exit are ignored.
            if (id.startsWith("PolyGeoArea")) {
                polygon = true;
            } else if (event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_ENTER) {
                GeoAreaEnterHandler.handleEnter(context, id);
            } else if (event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_EXIT) {
                GeoAreaEnterHandler.handleLeave(context, id);
            }
        }

        // The polygon ring moves with the device: its event also refreshes the circle areas
        // around where it fired, which nothing else does while polygons are on.
        if (polygon) {
            // Runs once per event, however many ring geofences fired in it.
            GeoAreaGeofenceHandler.handleGeofenceEvent(context, event);
            GeoAreaMonitor.updateGeoAreas(context, event.getTriggeringLocation(), false, false);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
