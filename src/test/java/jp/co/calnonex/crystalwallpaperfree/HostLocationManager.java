package jp.co.calnonex.crystalwallpaperfree;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The Android host's location service, in place of Robolectric's (robolectric.properties names
 * it). Robolectric 4.18.1 refuses the GpsStatus API on SDK 31 and later whatever the app targets;
 * a device refuses it only to apps that target a later SDK than R (compat change
 * BLOCK_GPS_STATUS_USAGE), so this app, which targets 23, has it. As a device does, each GNSS status
 * that the host reports (simulateGnssStatus) also reaches the GpsStatus listeners, on the thread
 * that added them, as a satellite status event, and getGpsStatus gives that status.
 */
@Implements(LocationManager.class)
public class HostLocationManager extends ShadowLocationManager {

    /**
     * A LinkedHashMap so that the events posted by one simulateGnssStatus reach the listeners in
     * the order they were added. Adding a listener again keeps its place and takes the new
     * thread's handler.
     */
    private final Map<GpsStatus.Listener, Handler> gpsStatusListeners = new LinkedHashMap<>();
    /**
     * Until the host reports a status, getGpsStatus gives one built from an empty GnssStatus.
     */
    private GnssStatus gnssStatus = new GnssStatus.Builder().build();

    private static void checkGpsStatusAllowed() {
        // This is the device's rule: only an app that targets a later SDK than R is refused.
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > Build.VERSION_CODES.R) {
            throw new UnsupportedOperationException("GpsStatus APIs not supported, please use GnssStatus APIs instead");
        }
    }

    @Implementation
    @Override
    protected synchronized boolean addGpsStatusListener(GpsStatus.Listener listener) {
        checkGpsStatusAllowed();
        // new Handler() binds to the calling thread's Looper, so the events arrive on that thread.
        // A thread without a Looper cannot add a listener.
        gpsStatusListeners.put(listener, new Handler());
        return true;
    }

    @Implementation
    @Override
    protected synchronized void removeGpsStatusListener(GpsStatus.Listener listener) {
        checkGpsStatusAllowed();
        gpsStatusListeners.remove(listener);
    }

    @Implementation
    protected synchronized GpsStatus getGpsStatus(GpsStatus status) {
        checkGpsStatusAllowed();
        return GpsStatus.create(gnssStatus, 0);
    }

    @Override
    public synchronized void simulateGnssStatus(GnssStatus status) {
        // The super call comes first so that the GnssStatus callbacks kept by
        // ShadowLocationManager still get the status.
        super.simulateGnssStatus(status);
        // Stored before posting, so a listener that calls getGpsStatus from its event reads this
        // status or a later one.
        gnssStatus = status;
        for (Map.Entry<GpsStatus.Listener, Handler> listener : gpsStatusListeners.entrySet()) {
            // This is posted, not called, so it runs when the adder's looper next runs. A listener
            // added after this call gets no event for it.
            listener.getValue().post(() -> listener.getKey().onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS));
        }
    }
}
