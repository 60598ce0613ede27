/*
 * Runs the SDK start and stop sequences that SdkController posts. startSdk checks the key and
 * connectivity, stores the auth key and fetches a token. On success it marks the service started
 * and brings up logging, push registration, a daily user-statistics send and the alarm. Results
 * reach the caller through a ServiceStartDispatcher kept in a static field. stopAll shuts down
 * requests, stops each feature whose started flag is set, sends segment input, stops the logger,
 * runs batch prepare tasks, and finally clears the started flag and all wake locks.
 */
package jp.evvetro.android.obfuscated.control;

import android.content.Context;
import android.text.TextUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;

import jp.evvetro.android.PPSDKManagerListener;
import jp.evvetro.android.logger.PPLogger;
import jp.evvetro.android.obfuscated.remote.AsnsInputTask;
import jp.evvetro.android.obfuscated.remote.TokenFetcher;
import jp.evvetro.android.obfuscated.event.ServiceStartDispatcher;
import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.device.DeviceIdentity;
import jp.evvetro.android.obfuscated.network.RequestManager;
import jp.evvetro.android.obfuscated.settings.CommonData;
import jp.evvetro.android.obfuscated.settings.LogData;
import jp.evvetro.android.obfuscated.settings.PassportSettings;
import jp.evvetro.android.obfuscated.settings.PermissionFlags;
import jp.evvetro.android.obfuscated.log.EventTracker;
import jp.evvetro.android.obfuscated.util.ConnectivityChecker;
import jp.evvetro.android.obfuscated.util.DateHelper;
import jp.evvetro.android.obfuscated.util.WakeLocks;
import jp.evvetro.android.tasks.AlarmScheduler;
import jp.evvetro.android.tasks.BatchScheduler;
import jp.evvetro.android.tasks.PushRegistrar;
import jp.evvetro.android.tasks.ThreadDispatcher;

public final class SdkStarter {
   private static SdkStarter instance = null;
   /**
    * Only startSdk assigns this, replacing it on each call, so only the latest start's caller is
    * notified. It is never cleared.
    */
   private static ServiceStartDispatcher listener = null;

   private SdkStarter() {
   }

   public static synchronized SdkStarter getInstance() {
      if(instance == null) {
         instance = new SdkStarter();
      }

      return instance;
   }

   private static void notifyListener(int errorCode) {
      if(listener != null) {
         listener.notifyFailure(errorCode);
      }

   }

   public final void startSdk(Context context, String authKey, PPSDKManagerListener managerListener) {
      listener = new ServiceStartDispatcher(managerListener);
      boolean started = false;
      // Failure codes: 1001 for a missing key or context, 1002 for no connection, 1008 for a
      // start while remotely stopped (also when the fetched token applied the stop), and 1003
      // for any other failed fetch.
      if(TextUtils.isEmpty(authKey) || context == null) {
         notifyListener(1001);
      } else if(!ConnectivityChecker.isConnected(context)) {
         notifyListener(1002);
      } else {
         CommonData.setCommonValue(context, "app_auth_key", authKey);
         DeviceIdentity identity = DeviceIdentity.getInstance(context);
         identity.appAuthKey = authKey;
         // When the core is remote-stopped, the cached session token and access keys are dropped,
         // so the fetch below runs without them.
         if(PermissionFlags.isRemoteStopPpsdk(context)) {
            identity.sessionToken = null;
            identity.secretAccessKey = null;
            identity.accessKeyId = null;
         }

         // Success needs both a fetched token and no remote stop. The listener hears success
         // before the started flag is written.
         if(new TokenFetcher(context).fetchToken() && !PermissionFlags.isRemoteStopPpsdk(context)) {
            if(listener != null) {
               listener.notifySuccess();
            }

            PermissionFlags.setServiceStartFlag(context, true);
            started = true;
         } else if(PermissionFlags.isRemoteStopPpsdk(context)) {
            notifyListener(1008);
         } else {
            notifyListener(1003);
         }
      }

      // Everything below runs only after a successful start. BatchScheduler at the end runs on
      // every call.
      if(started) {
         // A standalone PPLogger and the push library are optional; stop that logger if present
         if(context != null) {
            try {
               Class loggerClass = Class.forName("jp.pplogger.android.PPLogger");
               Method getLogger = loggerClass.getDeclaredMethod("getLogger", new Class[]{Context.class});
               getLogger.setAccessible(true);
               Object logger = getLogger.invoke(null, new Object[]{context});
               loggerClass.getMethod("stop", new Class[0]).invoke(logger, new Object[0]);
               // The push-manager lookup sits in the same try block, so when the standalone logger
               // class is absent the push flag is left untouched too. Reflection failures are
               // ignored; any other exception is reported.
               Class pushManagerClass = Class.forName("jp.pp.android.push.PPPushManager");
               Method setStartFlag = pushManagerClass.getMethod("setPPLoggerStartFlag", new Class[]{Context.class, Boolean.TYPE});
               Object[] arguments = new Object[]{context, Boolean.valueOf(false)};
               setStartFlag.invoke((Object)null, arguments);
            } catch (ClassNotFoundException e) {
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (IllegalArgumentException e) {
            } catch (InvocationTargetException e) {
            } catch (Exception e) {
               EventTracker.reportError(context, ExceptionConverter.toException(e));
            }
         }

         // Only IllegalStateException is caught here; other exceptions from the logger start
         // propagate out of startSdk.
         if(context != null) {
            try {
               PPLogger.getLogger(context).start();
            } catch (IllegalStateException e) {
               EventTracker.reportError(context, ExceptionConverter.toException(e));
            }
         }

         if(context != null && PassportSettings.isActiveNotification(context)) {
            // The anonymous Runnable needs a final local, because the context parameter is not
            // declared final.
            final Context pushContext = context;
            Runnable task = new Runnable() {
               public final void run() {
                  PushRegistrar.registerPush(pushContext);
               }
            };
            ThreadDispatcher.getInstance().postNotification(task);
         }

         // Send user info and location at most once a day
         long now = DateHelper.toMillis(new Date());
         long lastSent = LogData.getUserStatisticsLogStarted(context);
         // 86400000 ms is 24 hours. For example, a gap of 3600000 (one hour) skips the send. A
         // negative gap, such as -5000 after the clock moved back, sends again and resets the
         // timestamp.
         if(now - lastSent >= 86400000L || now - lastSent < 0L) {
            LogData.setUserStatisticsLogStarted(context, DateHelper.toMillis(new Date()));
            EventTracker.sendUserInfo(context);
            EventTracker.sendLocation(context);
         }

         AlarmScheduler.getInstance(context).refreshAlarm();
      }

      // Runs on every call, failed starts included, and even with a null context.
      BatchScheduler.getInstance(context);
   }

   /**
    * Each feature is stopped only if its started flag is set. The service started flag is cleared
    * last, so it stays true while the stop steps run.
    */
   public final void stopAll(Context context) {
      RequestManager.getInstance(context);
      RequestManager.shutdown();
      if(PermissionFlags.isBeaconStarted(context)) {
         BeaconController.getInstance().stopBeacon(context);
      }

      if(PermissionFlags.isGeoareaStarted(context)) {
         GeoAreaController.getInstance();
         GeoAreaController.stopGeoArea(context);
      }

      if(PermissionFlags.isWifiStarted(context)) {
         WifiStartManager.getInstance().stop(context);
      }

      (new AsnsInputTask(context)).sendAsnsInput();
      if(context != null) {
         try {
            // Logger stop failures are reported and do not abort the remaining stop steps.
            PPLogger.getLogger(context).stop();
         } catch (Exception e) {
            EventTracker.reportError(context, ExceptionConverter.toException(e));
         }
      }

      BatchScheduler.runPrepareTasks(context);
      PermissionFlags.setServiceStartFlag(context, false);
      WakeLocks.clearWakeLocks();
   }
}
