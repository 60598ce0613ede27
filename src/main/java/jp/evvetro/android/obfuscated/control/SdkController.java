/*
 * Singleton facade that turns the SDK and its features on and off, registers push sender
 * receivers, and forwards notification clicks and tag requests. The enable and disable methods
 * first record the app's start-permission flags. They act only when neither the core remote stop
 * nor the feature's own remote stop is set. Enabling also needs the feature's connectivity state;
 * without it a "negative off" flag is recorded instead. The real work is wrapped in Runnables and
 * posted to ThreadDispatcher's main, Wi-Fi or notification queue, so these methods hand work off
 * rather than doing it inline.
 */
package jp.evvetro.android.obfuscated.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import java.util.HashMap;
import java.util.List;

import jp.evvetro.android.PPNotificationListener;
import jp.evvetro.android.PPSDKClickUserAppNotificationListener;
import jp.evvetro.android.PPSDKManagerListener;
import jp.evvetro.android.PPTagInf;
import jp.evvetro.android.logger.PPLogger;
import jp.evvetro.android.obfuscated.event.ClickNotificationDispatcher;
import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.settings.PassportSettings;
import jp.evvetro.android.obfuscated.settings.PermissionFlags;
import jp.evvetro.android.obfuscated.log.EventTracker;
import jp.evvetro.android.obfuscated.util.DeviceInfo;
import jp.evvetro.android.obfuscated.util.ManifestFlags;
import jp.evvetro.android.obfuscated.util.ParamValidator;
import jp.evvetro.android.obfuscated.util.PhoneNumbers;
import jp.evvetro.android.obfuscated.util.WakeLocks;
import jp.evvetro.android.tasks.AlarmScheduler;
import jp.evvetro.android.tasks.PushRegistrar;
import jp.evvetro.android.tasks.ThreadDispatcher;
import jp.evvetro.android.wifi.service.PPWifiScanService;

public final class SdkController {
   /**
    * Created lazily by getInstance. The class keeps no other state; every decision reads
    * PermissionFlags and settings helpers.
    */
   private static SdkController instance;

   private SdkController() {
   }

   /**
    * Beacon start is posted to the main queue, matching stopBackgroundTask, so start and stop
    * requests for the beacon share one queue.
    */
   private void startBackgroundTask(final Context context) {
      Runnable task = new Runnable() {
         public final void run() {
            BeaconController.getInstance().startBeacon(context);
         }
      };
      ThreadDispatcher.getInstance().postMain(task);
   }

   /**
    * Synchronized so concurrent first calls still create a single instance.
    */
   public static synchronized SdkController getInstance() {
      if(instance == null) {
         instance = new SdkController();
      }

      return instance;
   }

   /**
    * Returns false when the check throws, after reporting it, so every beacon method then silently
    * does nothing.
    */
   private static boolean isSdkAvailable(Context context) {
      boolean available = false;

      try {
         available = DeviceInfo.isVersionAtLeast443();
      } catch (Exception e) {
         EventTracker.reportError(context, ExceptionConverter.toException(e));
      }

      return available;
   }

   private void stopBackgroundTask(final Context context) {
      Runnable task = new Runnable() {
         public final void run() {
            BeaconController.getInstance().stopBeacon(context);
         }
      };
      ThreadDispatcher.getInstance().postMain(task);
   }

   /**
    * The permission flag is cleared in every case, so a later lift of a remote stop will not
    * restart the beacon. The beacon is stopped here only when neither the core nor the beacon
    * remote stop is set.
    */
   public final void disableBeacon(final Context context) {
      if(context != null && isSdkAvailable(context)) {
         PermissionFlags.setStartPermissionsBeaconFlag(context, false);
         if(!PermissionFlags.isRemoteStopPpsdk(context) && !PermissionFlags.isRemoteStopBeacon(context)) {
            this.stopBackgroundTask(context);
         }
      }

   }

   public final void disableWifi(final Context context) {
      if(context != null) {
         PermissionFlags.setStartPermissionsWifiFlag(context, false);
         if(!PermissionFlags.isRemoteStopPpsdk(context) && !PermissionFlags.isRemoteStopWifi(context)) {
            this.stopWifiTasks(context);
         }
      }

   }

   public final void disableGeoarea(final Context context) {
      if(context != null) {
         PermissionFlags.setStartPermissionsGeoareaFlag(context, false);
         if(!PermissionFlags.isRemoteStopPpsdk(context) && !PermissionFlags.isRemoteStopGeoarea(context)) {
            this.stopGeoareaTasks(context);
         }
      }

   }

   /**
    * Requires the core start permission. The beacon permission is recorded even while a remote
    * stop is set, so lifting that stop later starts the beacon. Connectivity state index 1 gates
    * the beacon; when it is false, the negative-off flag is set and nothing starts.
    */
   public final void enableBeacon(Context context) {
      if(context != null && isSdkAvailable(context)) {
         if(PermissionFlags.isStartPermissionsPpsdk(context)) {
            PermissionFlags.setStartPermissionsBeaconFlag(context, true);
            if(!PermissionFlags.isRemoteStopPpsdk(context) && !PermissionFlags.isRemoteStopBeacon(context)) {
               if(!DeviceInfo.getConnectivityStates(context)[1]) {
                  PermissionFlags.setNegativeOffBeaconFlag(context, true);
               } else {
                  this.startBackgroundTask(context);
               }
            }
         }
      }

   }

   /**
    * Same pattern as enableBeacon, except the Wi-Fi state is read at connectivity index 2 and no
    * version check applies.
    */
   public final void enableWifi(Context context) {
      if(context != null && PermissionFlags.isStartPermissionsPpsdk(context)) {
         PermissionFlags.setStartPermissionsWifiFlag(context, true);
         if(!PermissionFlags.isRemoteStopPpsdk(context) && !PermissionFlags.isRemoteStopWifi(context)) {
            if(!DeviceInfo.getConnectivityStates(context)[2]) {
               PermissionFlags.setNegativeOffWifiFlag(context, true);
            } else {
               this.startWifiTasks(context);
            }
         }
      }

   }

   /**
    * Geoarea reads connectivity index 0. When the alarm scheduler reports its detect limit
    * reached, nothing starts and no negative-off flag is set, unlike the no-connectivity case.
    */
   public final void enableGeoarea(Context context) {
      if(context != null && PermissionFlags.isStartPermissionsPpsdk(context)) {
         PermissionFlags.setStartPermissionsGeoareaFlag(context, true);
         if(!PermissionFlags.isRemoteStopPpsdk(context) && !PermissionFlags.isRemoteStopGeoarea(context)) {
            if(!DeviceInfo.getConnectivityStates(context)[0]) {
               PermissionFlags.setNegativeOffGeoareaFlag(context, true);
            } else if(!AlarmScheduler.getInstance(context).isGeoAreaDetectLimitReached()) {
               this.startGeoareaTasks(context);
            }
         }
      }

   }

   /**
    * A null context or list is reported and then rethrown to the caller. The removal itself runs
    * later on the notification queue.
    */
   public final void unregisterSenderIdList(final Context context, final List<String> senderIds) throws IllegalArgumentException {
      try {
         ParamValidator.checkNoNulls(new Object[]{context, senderIds});
      } catch (Exception e) {
         EventTracker.reportError(context, ExceptionConverter.toException(e));
         throw e;
      }

      Runnable task = new Runnable() {
         public final void run() {
            TagManager.getInstance().removeBroadcastReceivers(context, senderIds);
         }
      };
      ThreadDispatcher.getInstance().postNotification(task);
   }

   /**
    * All validation happens before anything is posted, so invalid input never reaches TagManager.
    * At most 90 receivers are accepted, and 91 throws. Each sender ID key must pass the non-empty
    * check.
    */
   public final void registerSenderIds(final Context context, final HashMap<String, Class<? extends BroadcastReceiver>> receivers) throws IllegalArgumentException {
      try {
         ParamValidator.checkNoNulls(new Object[]{context, receivers});
      } catch (Exception e) {
         EventTracker.reportError(context, ExceptionConverter.toException(e));
         throw e;
      }

      if(90 < receivers.size()) {
         IllegalArgumentException tooMany = new IllegalArgumentException("Exceed maximum number of SenderID");
         EventTracker.reportError(context, ExceptionConverter.toException(tooMany));
         throw tooMany;
      } else {
         try {
            ParamValidator.checkNoEmptyStrings(receivers.keySet());
         } catch (Exception e) {
            EventTracker.reportError(context, ExceptionConverter.toException(e));
            throw e;
         }

         Runnable task = new Runnable() {
            public final void run() {
               TagManager.getInstance().updateBroadcastReceivers(context, receivers);
            }
         };
         ThreadDispatcher.getInstance().postNotification(task);
      }
   }

   /**
    * Failure codes go to the listener: 1001 for a missing argument or an ID that fails
    * PhoneNumbers.isPhoneNumber, and 1007 when the service is not started or the core is
    * remote-stopped. On the accepted path the click is only posted, and this method tells the
    * listener nothing.
    */
   public final void sendAppNotificationClick(final Context context, final String notificationId, PPSDKClickUserAppNotificationListener listener) {
      if(context != null && notificationId != null && listener != null) {
         if(!PhoneNumbers.isPhoneNumber(notificationId)) {
            ClickNotificationDispatcher.postClickFailure(1001, listener);
         } else if(PermissionFlags.isServiceStarted(context) && !PermissionFlags.isRemoteStopPpsdk(context)) {
            Runnable task = new Runnable() {
               public final void run() {
                  EventTracker.sendClick(context, notificationId);
               }
            };
            ThreadDispatcher.getInstance().postNotification(task);
         } else {
            ClickNotificationDispatcher.postClickFailure(1007, listener);
         }
      } else {
         ClickNotificationDispatcher.postClickFailure(1001, listener);
      }

   }

   /**
    * When any condition fails, the request is dropped and the listener is never called. The Wi-Fi
    * started flag and both remote stops must all allow it.
    */
   public final void callNotificationForWifi(final Context context, final String bssid, final PPSDKManagerListener listener) {
      if(listener != null && PermissionFlags.isServiceStarted(context) && PermissionFlags.isWifiStarted(context) && !PermissionFlags.isRemoteStopPpsdk(context) && !PermissionFlags.isRemoteStopWifi(context)) {
         Runnable task = new Runnable() {
            public final void run() {
               TagManager.getInstance().findTagByMac(context, bssid, listener);
            }
         };
         ThreadDispatcher.getInstance().postNotification(task);
      }

   }

   /**
    * Also requires the active-notification setting. When it is off, the request is dropped without
    * calling the listener.
    */
   public final void sendTagNotification(final Context context, final PPTagInf tag, final PPNotificationListener listener) {
      if(listener != null && PermissionFlags.isServiceStarted(context) && !PermissionFlags.isRemoteStopPpsdk(context) && PassportSettings.isActiveNotification(context)) {
         Runnable task = new Runnable() {
            public final void run() {
               TagManager.getInstance().sendTagNotification(context, tag, listener);
            }
         };
         ThreadDispatcher.getInstance().postNotification(task);
      }

   }

   /**
    * Posts the start to the main queue. SdkStarter reports the outcome to the listener.
    */
   protected final void startServices(final Context context, final String authKey, final PPSDKManagerListener listener) {
      Runnable task = new Runnable() {
         public final void run() {
            SdkStarter.getInstance().startSdk(context, authKey, listener);
         }
      };
      ThreadDispatcher.getInstance().postMain(task);
   }

   /**
    * A null listener makes the call a no-op; the core start permission is not even recorded.
    */
   public final void start(final Context context, final String authKey, final PPSDKManagerListener listener) {
      ManifestFlags.isSdkDevelop(context);

      if(listener != null) {
         // Turn on the logger's location source once fine location has been granted
         if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && PPLogger.getDataSourceCfg(context, "location")) {
            PPLogger logger = PPLogger.getLogger(context);
            // The source is only ever switched on here, never off.
            if(ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && !logger.getDataSource("location")) {
               logger.setDataSource("location", true);
            }
         }

         // The core permission is set before the start is posted, so RemoteStopController's lift
         // path can restart the services later, even if this start fails.
         PermissionFlags.setStartPermissionsPpsdkFlag(context, true);
         this.startServices(context, authKey, listener);
      }

   }

   /**
    * Applies no checks of its own; callers gate it. The start goes to the Wi-Fi queue, while
    * stopWifiTasks posts to the main queue.
    */
   public final void startWifiTasks(final Context context) {
      Runnable task = new Runnable() {
         public final void run() {
            WifiStartManager.getInstance().start(context);
         }
      };
      ThreadDispatcher.getInstance().postWifi(task);
   }

   protected final void startBeaconTasks(final Context context) {
      if(context != null && isSdkAvailable(context)) {
         this.startBackgroundTask(context);
      }

   }

   /**
    * Public null-guarded entry to the private stopWifiTasks, used by RemoteStopController.
    */
   public final void stopWifiScan(final Context context) {
      if(context != null) {
         this.stopWifiTasks(context);
      }

   }

   /**
    * Applies no checks; enableGeoarea and RemoteStopController gate it.
    */
   public final void startGeoareaTasks(final Context context) {
      Runnable task = new Runnable() {
         public final void run() {
            GeoAreaController.getInstance().startGeoArea(context);
         }
      };
      ThreadDispatcher.getInstance().postMain(task);
   }

   /**
    * Clears the core start permission before stopping, so lifting a core remote stop afterwards
    * does not restart the services.
    */
   public final void stop(Context context) {
      if(context != null) {
         PermissionFlags.setStartPermissionsPpsdkFlag(context, false);
         this.stopServices(context);
      }

   }

   protected final void stopBeaconTasks(final Context context) {
      if(context != null && isSdkAvailable(context)) {
         this.stopBackgroundTask(context);
      }

   }

   /**
    * The GeoAreaController wake lock is released after stopping, inside the same posted task.
    */
   public final void stopGeoareaTasks(final Context context) {
      Runnable task = new Runnable() {
         public final void run() {
            GeoAreaController.getInstance();
            GeoAreaController.stopGeoArea(context);
            WakeLocks.releaseWakeLock(GeoAreaController.class, null);
         }
      };
      ThreadDispatcher.getInstance().postMain(task);
   }

   /**
    * The service stop goes to the main queue and the push re-registration to the notification
    * queue. Their relative order across the two queues is not fixed here.
    */
   protected final void stopServices(final Context context) {
      Runnable stopTask = new Runnable() {
         public final void run() {
            SdkStarter.getInstance().stopAll(context);
         }
      };
      ThreadDispatcher.getInstance().postMain(stopTask);
      Runnable pushTask = new Runnable() {
         public final void run() {
            PushRegistrar.unregisterPush(context);
            PushRegistrar.registerPush(context);
         }
      };
      ThreadDispatcher.getInstance().postNotification(pushTask);
   }

   /**
    * The Wi-Fi scan service's wake lock is released after the Wi-Fi stop, in the same task.
    */
   private void stopWifiTasks(final Context context) {
      Runnable task = new Runnable() {
         public final void run() {
            WifiStartManager.getInstance().stop(context);
            WakeLocks.releaseWakeLock(PPWifiScanService.class, null);
         }
      };
      ThreadDispatcher.getInstance().postMain(task);
   }
}
