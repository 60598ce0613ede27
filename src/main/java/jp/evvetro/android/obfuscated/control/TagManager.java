/*
 * Runs tag notifications through the tasks package's NotificationDispatcher and reports the
 * outcome to the app's listener. The last listener is kept in a static event-package dispatcher,
 * and later notification lists go to it. Extra GCM sender receivers are merged into or removed
 * from MultiGcmConfig, and push is re-registered after every change. findTagByMac gathers the tags
 * of the BSSID's spot records, runs each one, then posts a success or an error code to the
 * listener on the main thread.
 */
package jp.evvetro.android.obfuscated.control;

import android.content.BroadcastReceiver;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import jp.evvetro.android.PPNotificationListener;
import jp.evvetro.android.PPSDKManagerListener;
import jp.evvetro.android.PPTagInf;
import jp.evvetro.android.PPWifiTag;
import jp.evvetro.android.notification.NotificationData;
import jp.evvetro.android.obfuscated.database.TileQueries;
import jp.evvetro.android.obfuscated.event.NotificationDispatcher;
import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.gcm.MultiGcmConfig;
import jp.evvetro.android.obfuscated.log.EventTracker;
import jp.evvetro.android.obfuscated.model.BeaconTag2;
import jp.evvetro.android.obfuscated.model.SpotRecord;
import jp.evvetro.android.tasks.MainThreadHelper;
import jp.evvetro.android.tasks.PushRegistrar;

/**
 * Runs tag notifications (on the notification thread) and keeps the extra GCM senders.
 */
public final class TagManager {
   private static TagManager instance;
   /** The app's listener of the latest tag notification; gets the app-data notices. */
   private static NotificationDispatcher dispatcher;

   private TagManager() {
   }

   public static synchronized TagManager getInstance() {
      if(instance == null) {
         instance = new TagManager();
      }

      return instance;
   }

   /**
    * Loads the tag's notices and shows those that pass. A failure (no token, a bad notice id, no
    * user info) is reported and given to the listener as 1003.
    */
   public final void sendTagNotification(Context context, PPTagInf tag, PPNotificationListener listener) {
      // Replaced on every call, so notifyNotificationList reaches only the listener of the most
      // recent sendTagNotification.
      dispatcher = new NotificationDispatcher(listener);
      if(!dispatch(context, tag)) {
         dispatcher.notifyFailure(1003);
      }
   }

   /**
    * Runs one tag's notification synchronously; a RuntimeException is reported through
    * EventTracker and turned into false, so callers can choose the error code.
    */
   private static boolean dispatch(Context context, PPTagInf tag) {
      try {
         // Fully qualified because the imported NotificationDispatcher is the event-package class
         // held in the static field, not this one.
         new jp.evvetro.android.tasks.NotificationDispatcher().dispatch(context, tag, false);
         return true;
      } catch (RuntimeException e) {
         EventTracker.reportError(context, ExceptionConverter.toException(e));
         return false;
      }
   }

   public static void notifyNotificationList(List<NotificationData> notifications) {
      // Until the first sendTagNotification the dispatcher is null, and notification lists are
      // dropped.
      if(dispatcher != null) {
         dispatcher.dispatchExtraData(notifications);
      }
   }

   public final void updateBroadcastReceivers(Context context, HashMap<String, Class<? extends BroadcastReceiver>> receivers) {
      HashMap<String, Class<? extends BroadcastReceiver>> config = MultiGcmConfig.load(context);
      // A null load is treated as an empty map, so the first call still saves the given receivers.
      if(config == null) {
         config = new HashMap<>();
      }
      // A given receiver replaces a stored one with the same sender id.
      config.putAll(receivers);
      MultiGcmConfig.save(context, config);
      // Unregistering and then registering runs after the save, so the new registration follows
      // the sender map just written.
      PushRegistrar.unregisterPush(context);
      PushRegistrar.registerPush(context);
   }

   public final void removeBroadcastReceivers(Context context, List<String> senderIds) {
      HashMap<String, Class<? extends BroadcastReceiver>> config = MultiGcmConfig.load(context);
      if(config != null) {
         config.keySet().removeAll(senderIds);
         // A map emptied by the removal is saved as null rather than empty; push is re-registered
         // even when no map was stored.
         MultiGcmConfig.save(context, config.isEmpty() ? null : config);
      }
      PushRegistrar.unregisterPush(context);
      PushRegistrar.registerPush(context);
   }

   /**
    * Runs the tag notification of each tag of the Wi-Fi with this BSSID. The listener gets
    * onSuccessServiceStart, or onFailureServiceStart with 1001 for an unknown BSSID and 1003 when
    * a notification run failed.
    */
   public final void findTagByMac(Context context, String bssid, final PPSDKManagerListener listener) {
      List<PPWifiTag> tags = new ArrayList<>();
      HashMap<String, SpotRecord> records = TileQueries.loadRecordsByKeys(context, Collections.singletonList(bssid));
      if(records != null) {
         for(SpotRecord record : records.values()) {
            if(record.tags != null) {
               for(BeaconTag2 tag : record.tags) {
                  if(tag != null && tag.tagId != null) {
                     tags.add(new PPWifiTag(tag.tagId, tag.tagName));
                  }
               }
            }
         }
      }

      // Example: a BSSID with no records, or whose tags all lack an id, leaves the list empty and
      // gives 1001; two tags where the second run fails give 1003; all runs succeeding give 0.
      // Every tag is run even after a failure.
      int failure = tags.isEmpty() ? 1001 : 0;
      for(PPWifiTag tag : tags) {
         if(!dispatch(context, tag)) {
            failure = 1003;
         }
      }

      // Copied into a final local for the anonymous Runnable, which calls the listener on the main
      // thread.
      final int errorCode = failure;
      MainThreadHelper.runOnMainThread(new Runnable() {
         public final void run() {
            if(errorCode == 0) {
               listener.onSuccessServiceStart();
            } else {
               listener.onFailureServiceStart(errorCode);
            }
         }
      });
   }
}
