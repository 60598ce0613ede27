/*
 * Applies remotely sent stop flags to the SDK's core service, beacon, geoarea, Wi-Fi and error
 * logging. applyStopFlags either lifts every stop when given 0, or decodes the value through
 * StopFlags.toStateMap and routes each named entry to a per-feature handler. Each handler acts
 * only when the stored remote-stop flag in the "pp_permission_data" preferences differs from the
 * requested state. It writes the new flag first. It then stops the feature through SdkController
 * if that feature is running, or restarts it if the app's start permission for it is set.
 */
package jp.evvetro.android.obfuscated.control;

import android.content.Context;

import java.util.Map;

import jp.evvetro.android.logger.PPLogger;
import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.model.StopFlags;
import jp.evvetro.android.obfuscated.settings.PermissionFlags;
import jp.evvetro.android.obfuscated.settings.PrefsHelper;
import jp.evvetro.android.obfuscated.log.EventTracker;

public final class RemoteStopController {
   /**
    * Does nothing when the stored error-log flag already equals the requested state, so repeated
    * identical pushes never touch the logger. The preference is written before the logger call, so
    * a logger failure still leaves the stored flag updated; that failure is reported, not thrown.
    */
   private static void applyErrorLogStop(final Context context, final boolean stopped) {
      if(PermissionFlags.isErrorLogged(context) != stopped) {
         PrefsHelper.putBoolean(context, "pp_permission_data", "pp_error_log", stopped);

         try {
            PPLogger.getLogger(context).setStopFlagOfErrorLog(stopped);
         } catch (Exception e) {
            EventTracker.reportError(context, ExceptionConverter.toException(e));
         }
      }

   }

   /**
    * Stopping acts only if geoarea tasks are running. Lifting restarts them only when the app
    * holds both the geoarea and the core start permissions. For example, if geoarea is permitted
    * but the app has stopped the core SDK, lifting the flag leaves the tasks off.
    */
   private void applyGeoareaStop(Context context, boolean stopped) {
      if(PermissionFlags.isRemoteStopGeoarea(context) != stopped) {
         PrefsHelper.putBoolean(context, "pp_permission_data", "pp_remote_stop_geoarea_flag", stopped);
         SdkController controller;
         if(stopped) {
            if(PermissionFlags.isGeoareaStarted(context)) {
               controller = SdkController.getInstance();
               if(context != null) {
                  controller.stopGeoareaTasks(context);
               }
            }
         } else if(PermissionFlags.isStartPermissionsGeoarea(context)) {
            controller = SdkController.getInstance();
            if(context != null && PermissionFlags.isStartPermissionsPpsdk(context)) {
               controller.startGeoareaTasks(context);
            }
         }
      }

   }

   /**
    * Lifting the core stop restarts the services with the auth key stored in "pp_common_data" and
    * a null listener. If no key was stored, SdkStarter.startSdk rejects the start with failure
    * 1001.
    */
   private void applyPpsdkStop(Context context, boolean stopped) {
      if(PermissionFlags.isRemoteStopPpsdk(context) != stopped) {
         PrefsHelper.putBoolean(context, "pp_permission_data", "pp_remote_stop_ppsdk_flag", stopped);
         SdkController controller;
         if(stopped) {
            if(PermissionFlags.isServiceStarted(context)) {
               controller = SdkController.getInstance();
               controller.stopServices(context);
            }
         } else if(PermissionFlags.isStartPermissionsPpsdk(context)) {
            // The key is read back from the common data that SdkStarter.startSdk saved on an
            // earlier start.
            String authKey = PrefsHelper.getString(context, "pp_common_data", "app_auth_key");
            controller = SdkController.getInstance();
            controller.startServices(context, authKey, null);
         }
      }

   }

   /**
    * Unlike geoarea, lifting the Wi-Fi stop checks only the Wi-Fi start permission, not the core
    * one.
    */
   private void applyWifiStop(Context context, boolean stopped) {
      if(PermissionFlags.isRemoteStopWifi(context) != stopped) {
         PrefsHelper.putBoolean(context, "pp_permission_data", "pp_remote_stop_wifi_flag", stopped);
         SdkController controller;
         if(stopped) {
            if(PermissionFlags.isWifiStarted(context)) {
               controller = SdkController.getInstance();
               controller.stopWifiScan(context);
            }
         } else if(PermissionFlags.isStartPermissionsWifi(context)) {
            controller = SdkController.getInstance();
            if(context != null) {
               controller.startWifiTasks(context);
            }
         }
      }

   }

   /**
    * Ignores a null context and any value below -1. A value of 0 lifts all five stops in a fixed
    * order, core first. Any other value, including -1, is decoded by StopFlags.toStateMap, and its
    * entries are handled in the map's iteration order.
    */
   public final void applyStopFlags(Context context, int flags) {
      if(context != null && -1 <= flags) {
         // 0 lifts every remote stop
         if(flags == 0) {
            this.applyPpsdkStop(context, false);
            this.applyBeaconStop(context, false);
            this.applyGeoareaStop(context, false);
            this.applyWifiStop(context, false);
            applyErrorLogStop(context, false);
         } else {
            // Keys are matched against the StopFlags constant names. Entries with a null key or
            // value are skipped, and keys naming none of the five features are ignored.
            for (Map.Entry<String, Boolean> entry : StopFlags.toStateMap(flags).entrySet()) {
               if(entry != null && entry.getKey() != null && entry.getValue() != null) {
                  String key = entry.getKey();
                  boolean stopped = entry.getValue().booleanValue();
                  if(key.equals(StopFlags.PPSDK_STOP.name())) {
                     this.applyPpsdkStop(context, stopped);
                  } else if(key.equals(StopFlags.BEACON_STOP.name())) {
                     this.applyBeaconStop(context, stopped);
                  } else if(key.equals(StopFlags.GEOAREA_STOP.name())) {
                     this.applyGeoareaStop(context, stopped);
                  } else if(key.equals(StopFlags.WIFI_STOP.name())) {
                     this.applyWifiStop(context, stopped);
                  } else if(key.equals(StopFlags.ERROR_LOG_STOP.name())) {
                     applyErrorLogStop(context, stopped);
                  }
               }
            }
         }
      }

   }

   /**
    * Both the stop and start calls below go through SdkController's version check, so on a device
    * that fails it only the stored flag changes.
    */
   private void applyBeaconStop(final Context context, final boolean stopped) {
      if(PermissionFlags.isRemoteStopBeacon(context) != stopped) {
         PrefsHelper.putBoolean(context, "pp_permission_data", "pp_remote_stop_beacon_flag", stopped);
         SdkController controller;
         if(stopped) {
            if(PermissionFlags.isBeaconStarted(context)) {
               controller = SdkController.getInstance();
               controller.stopBeaconTasks(context);
            }
         } else if(PermissionFlags.isStartPermissionsBeacon(context)) {
            controller = SdkController.getInstance();
            controller.startBeaconTasks(context);
         }
      }

   }
}
