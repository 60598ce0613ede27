/*
 * Registers and unregisters the app with Google Cloud Messaging and reports each result as an
 * ordered broadcast with the c2dm REGISTRATION action, limited to the app's own package. register
 * creates the client on first use and keeps it in a static field. unregister checks that field: it
 * broadcasts "unregistered" only after a register call has created the client, and otherwise
 * unregisters through a fresh instance without a broadcast. IO failures are logged and reported to
 * EventTracker.
 */
package jp.evvetro.android.obfuscated.gcm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.log.EventTracker;
import jp.evvetro.android.obfuscated.util.Logger;

public final class GcmRegistration {
    private static GoogleCloudMessaging gcmClient = null;

    public static void unregister(Context context) {
        try {
            if (gcmClient == null) {
                GoogleCloudMessaging.getInstance(context).unregister();
            } else {
                gcmClient.unregister();
                sendRegistrationBroadcast(context, "unregistered", "unregister");
            }
        } catch (IOException e) {
            Logger.d();
            EventTracker.reportError(context, ExceptionConverter.toException(e));
        }
    }

    public static void register(Context context, String senderId) {
        try {
            if (gcmClient == null) {
                gcmClient = GoogleCloudMessaging.getInstance(context);
            }

            // This is a blocking network call. An IOException here skips both broadcasts below and
            // goes to the catch block.
            String registrationId = gcmClient.register(senderId);
            // A null ID, an empty ID and a failed call all lead to the error broadcast instead of
            // a registration_id one.
            if (!TextUtils.isEmpty(registrationId)) {
                sendRegistrationBroadcast(context, "registration_id", registrationId);
            } else {
                sendRegistrationBroadcast(context, "error", "Couldn't Get registration ID.");
            }

        } catch (IOException e) {
            Logger.d();
            EventTracker.reportError(context, ExceptionConverter.toException(e));
            // The failure path sends the same error broadcast as an empty ID, so receivers hear of
            // every failed attempt.
            sendRegistrationBroadcast(context, "error", "Couldn't Get registration ID.");
        }
    }

    /**
     * Puts a single extra, named by key, on the intent. A failure while sending is reported here
     * and never rethrown to register or unregister.
     */
    private static void sendRegistrationBroadcast(Context context, String key, String value) {
        try {
            Intent intent = new Intent();
            intent.setAction("com.google.android.c2dm.intent.REGISTRATION");
            intent.putExtra(key, value);
            intent.setPackage(context.getPackageName());
            context.sendOrderedBroadcast(intent, null);
        } catch (Exception e) {
            Logger.d();
            EventTracker.reportError(context, ExceptionConverter.toException(e));
        }
    }
}
