/*
 * Stores the app user ID and user segments, which are key/value pairs in the "pp_user_segments"
 * preferences. After a change it uploads them through AsnsInputTask, but only when the service is
 * started and the core is not remote-stopped. The setters validate input, throwing
 * IllegalArgumentException, and upload only when the stored value actually changes.
 * setActiveNotification stores the flag and posts a push unregister and re-register.
 */
package jp.evvetro.android.obfuscated.control;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import jp.evvetro.android.obfuscated.remote.AsnsInputTask;
import jp.evvetro.android.obfuscated.settings.PassportSettings;
import jp.evvetro.android.obfuscated.settings.PermissionFlags;
import jp.evvetro.android.obfuscated.settings.PrefsHelper;
import jp.evvetro.android.tasks.PushRegistrar;
import jp.evvetro.android.tasks.ThreadDispatcher;

public final class UserSegmentManager {
   /**
    * commit writes synchronously, so the upload sees the emptied set. The upload runs even if no
    * segments were stored. A null context skips the wipe, but the started checks still run.
    */
   public static void clearSegments(Context context) {
      SharedPreferences.Editor editor;
      if(context != null) {
         editor = context.getSharedPreferences("pp_user_segments", Context.MODE_PRIVATE).edit();
         editor.clear();
         editor.commit();
      }

      if(PermissionFlags.isServiceStarted(context) && !PermissionFlags.isRemoteStopPpsdk(context)) {
         uploadSegments(context);
      }

   }

   /**
    * The re-registration is posted whether or not the value changed.
    */
   public static void setActiveNotification(final Context context, boolean enabled) {
      PassportSettings.setActiveNotification(context, enabled);
      Runnable task = new Runnable() {
         public final void run() {
            if(context != null) {
               PushRegistrar.unregisterPush(context);
               PushRegistrar.registerPush(context);
            }

         }
      };
      ThreadDispatcher.getInstance().postNotification(task);
   }

   private static void uploadSegments(Context context) {
      (new AsnsInputTask(context)).sendAsnsInput();
   }

   /**
    * A null value is allowed and stores null. The pattern also accepts an empty string. Length is
    * capped at 128 characters: 128 passes, 129 throws.
    */
   public static void setUserId(Context context, String value) throws IllegalArgumentException {
      if(context == null) {
         throw new IllegalArgumentException("Context is null.");
      } else {
         if(value != null) {
            if(!value.matches("^[0-9A-Za-z]*$")) {
               throw new IllegalArgumentException("Value can only use alphanumeric character.");
            }

            if(128 < value.length()) {
               throw new IllegalArgumentException("Value is longer than 128.");
            }
         }

         String current = PassportSettings.getAppValue(context);
         // Both null: nothing happens. Current null and value "": written. Current "a" and value
         // null: null is written. Equal non-null strings: skipped, with no upload.
         if (value != null || current != null) {
            if (current==null || !current.equals(value)) {
               PassportSettings.setAppValue(context, value);
               if (PermissionFlags.isServiceStarted(context) && !PermissionFlags.isRemoteStopPpsdk(context)) {
                  uploadSegments(context);
               }

            }
         }
      }
   }

   /**
    * Keys must be 1 to 9 alphanumeric characters. Values must be 0 to 9 alphanumeric characters,
    * or null. A null value removes the key instead of storing it.
    */
   public static void setUserSegment(Context context, String key, String value) throws IllegalArgumentException {
      if(context == null) {
         throw new IllegalArgumentException("Context is null.");
      } else {
         if(TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("User segment key is null or empty.");
         }

         if(!key.matches("^[0-9A-Za-z]*$")) {
            throw new IllegalArgumentException("User segment key can only use alphanumeric character.");
         }

         if(9 < key.length()) {
            throw new IllegalArgumentException("The length of user segment key is longer than 9.");
         }

         if(value != null) {
            if(!value.matches("^[0-9A-Za-z]*$")) {
               throw new IllegalArgumentException("User segment value can only use alphanumeric character.");
            }

            if(9 < value.length()) {
               throw new IllegalArgumentException("The length of user segment value is longer than 9.");
            }
         }

         // Change detection matches setUserId. For example, a null value for a key that is already
         // absent does nothing and uploads nothing.
         String current = PrefsHelper.getString(context, "pp_user_segments", key);
         if (value != null || current != null) {
            if (current==null || !current.equals(value)) {
               if(value == null) {
                  PrefsHelper.removeKey(context, "pp_user_segments", key);
               } else {
                  PrefsHelper.putString(context, "pp_user_segments", key, value);
               }

               if (PermissionFlags.isServiceStarted(context) && !PermissionFlags.isRemoteStopPpsdk(context)) {
                  uploadSegments(context);
               }

            }
         }
      }
   }
}
