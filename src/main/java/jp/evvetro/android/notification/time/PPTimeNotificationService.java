/*
 * Turns a Cloud Messaging data message into a NotificationData and hands it to
 * NotificationDispatcher.deliverNotification with the code "time" and no uuid or session id.
 * PPTimeNotificationReceiver starts this service with the intent it received. The work runs in a
 * runnable posted to ThreadDispatcher, which ends by releasing the service's wake lock whether or
 * not a notification was sent.
 */
package jp.evvetro.android.notification.time;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import jp.evvetro.android.notification.NotificationData;
import jp.evvetro.android.notification.NotificationDispatcher;
import jp.evvetro.android.obfuscated.util.Logger;
import jp.evvetro.android.obfuscated.util.WakeLocks;
import jp.evvetro.android.tasks.ThreadDispatcher;

/**
 * GCM通知サービスクラス
 */
public final class PPTimeNotificationService extends IntentService {

    public PPTimeNotificationService() {
        super(PPTimeNotificationService.class.getName());
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        final Runnable r = new Runnable() {
            @Override
            public void run() {

                final Bundle extras = intent.getExtras();
                final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(getApplicationContext());

                // 受け取ったGoogleCloudMessagingメッセージタイプを取得する。
                final String messageType = gcm.getMessageType(intent);

                // Only intents that have all four keys and the message type MESSAGE are delivered.
                // Keys are checked for presence, not content, so an empty title or message is
                // still dropped later by deliverNotification.
                if (!extras.isEmpty() && checkExtra(extras)) {
                    // データメッセージを受信した場合のみ通知する。
                    if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

                        // 通知原型を作成する。
                        final NotificationData gcmData = createNotification(extras);

                        // 通知を送る。
                        NotificationDispatcher.deliverNotification(getApplicationContext(), gcmData, "time", null, null);

                    }
                }

                // ウェイクロックを開放する。
                WakeLocks.releaseWakeLock(PPTimeNotificationService.class, null);
            }
        };

        // スレッドを開始する。
        final ThreadDispatcher dispatcher = ThreadDispatcher.getInstance();
        dispatcher.postNotification(r);
    }

    private boolean checkExtra(final Bundle extras) {

        if (extras.containsKey("pp2_asns_notice_id")
                && extras.containsKey("title")
                && extras.containsKey("message")
                && extras.containsKey("url")) {
            return true;
        }
        return false;
    }

    private NotificationData createNotification(final Bundle extras) {

        // Only the id, title, message and url are set; other fields keep their defaults, so the
        // notice is not silent and its impression goes through sendImpression.
        final NotificationData newGcmData = new NotificationData();
        try {
            // バンドルから通知データを作成する。
            newGcmData.setNoticeId(extras.getString("pp2_asns_notice_id"));
            newGcmData.setTitle(extras.getString("title"));
            newGcmData.setMessage(extras.getString("message"));
            newGcmData.setUrl(extras.getString("url"));
        } catch (final Exception e) {
            e.getMessage();
            Logger.error();
        }

        return newGcmData;
    }

}
