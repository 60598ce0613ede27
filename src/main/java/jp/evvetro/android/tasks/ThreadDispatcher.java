/*
 * Runs work on named background HandlerThreads, one per concern. Each thread is created and
 * started the first time it is needed and then kept in a static field; none is quit in this class.
 * Each post method wraps the thread's Looper in a new Handler and queues the Runnable, ignoring
 * null runnables. Only the two log methods report whether the runnable was queued.
 */
package jp.evvetro.android.tasks;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public final class ThreadDispatcher {

  /**
   * Each thread field starts null and is filled lazily by its post method or getter.
   */
  private static HandlerThread mainThread;
  private static HandlerThread beaconThread;
  private static HandlerThread wifiThread;
  private static HandlerThread notificationThread;
  private static HandlerThread geoAreaThread;
  private static HandlerThread logThread;
  private static ThreadDispatcher instance;

  private ThreadDispatcher() {
  }

  /**
   * getInstance
   */
  public static synchronized ThreadDispatcher getInstance() {
    if (ThreadDispatcher.instance == null) {
      ThreadDispatcher.instance = new ThreadDispatcher();
    }
    return ThreadDispatcher.instance;
  }

  private static HandlerThread getWifiThread() {
    if (wifiThread == null) {
      wifiThread = new HandlerThread("ppsdk_wifi_thread");
      wifiThread.start();
    }

    return wifiThread;
  }

  private static HandlerThread getNotificationThread() {
    if (notificationThread == null) {
      notificationThread = new HandlerThread("pp_notification");
      notificationThread.start();
    }

    return notificationThread;
  }

  private static HandlerThread getLogThread() {
    if (logThread == null) {
      logThread = new HandlerThread("pp_log_create_thread");
      logThread.start();
    }

    return logThread;
  }

  /**
   * main thread
   */
  public void postMain(Runnable runnable) {
    if (mainThread == null) {
      mainThread = new HandlerThread("ppsdk_main_thread");
      mainThread.start();
    }

    // HandlerThread.getLooper waits for the newly started thread to prepare its looper, and
    // returns null only if the thread is not alive, in which case the runnable is dropped.
    Looper looper = mainThread.getLooper();
    if (runnable != null && looper != null) {
      final Handler handler = new Handler(looper);
      handler.post(runnable);
    }
  }

  /**
   * post delayed
   */
  public boolean postDelayedLog(Runnable runnable, int delay) {
    // Runs after delay ms. Returns false if the runnable is null or was not queued.
    Looper looper = getLogThread().getLooper();
    if (runnable != null && looper != null) {
      final Handler handler = new Handler(looper);
      // The delay is in milliseconds; postDelayed returns false when the looper is quitting.
      return handler.postDelayed(runnable, delay);
    }
    return false;
  }

  /**
   * beacon thread
   */
  public void postBeacon(Runnable runnable) {
    if (beaconThread == null) {
      beaconThread = new HandlerThread("ppsdk_beacon_thread");
      beaconThread.start();
    }

    Looper looper = beaconThread.getLooper();
    if (runnable != null && looper != null) {
      final Handler handler = new Handler(looper);
      handler.post(runnable);
    }
  }

  /**
   * post wifi
   */
  public void postWifi(Runnable runnable) {

    // The thread is fetched through the lazy getter, so it has been started before its looper is
    // read.
    Looper looper = getWifiThread().getLooper();
    if (runnable != null && looper != null) {
      final Handler handler = new Handler(getWifiThread().getLooper());
      handler.post(runnable);
    }
  }

  /**
   * post notification
   */
  public void postNotification(Runnable runnable) {

    Looper looper = getNotificationThread().getLooper();
    if (runnable != null && looper != null) {
      final Handler handler = new Handler(getNotificationThread().getLooper());
      handler.post(runnable);
    }

  }

  /**
   * geo area thread
   */
  public void postGeoArea(Runnable runnable) {
    if (geoAreaThread == null) {
      geoAreaThread = new HandlerThread("pp_geo_area_thread");
      geoAreaThread.start();
    }

    Looper looper = geoAreaThread.getLooper();
    if (runnable != null && looper != null) {
      final Handler handler = new Handler(geoAreaThread.getLooper());
      handler.post(runnable);
    }
  }

  /**
   * post log
   */
  public boolean postLog(Runnable runnable) {
    Looper looper = getLogThread().getLooper();
    if (runnable != null && looper != null) {
      final Handler handler = new Handler(getLogThread().getLooper());
      // Returns the Handler.post result, which is false when the queue is exiting; the non-log
      // post methods return nothing.
      return handler.post(runnable);
    }
    return false;
  }
}
