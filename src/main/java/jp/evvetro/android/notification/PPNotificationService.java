/*
 * Handles a tap on a notification posted by NotificationDispatcher, whose pending intent supplies
 * the url, id, title and message extras. onStartCommand opens the url in a viewing activity unless
 * custom open handling is configured. It then broadcasts the open action with the same values,
 * posts a click log through ThreadDispatcher and stops the service.
 */
package jp.evvetro.android.notification;

import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;

import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.log.EventTracker;
import jp.evvetro.android.obfuscated.util.Logger;
import jp.evvetro.android.obfuscated.util.ManifestFlags;
import jp.evvetro.android.tasks.ThreadDispatcher;

/**
 * 通知クリック処理サービス
 */
public final class PPNotificationService extends Service {

    @Override
    public IBinder onBind(final Intent intent) {

        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        if (intent == null) {
            return -1;
        }

        final String notificationUrl = intent.getStringExtra("notification_url");
        // A missing id extra reads as -1, which is then broadcast and logged as "-1".
        final long noticeId = intent.getLongExtra("notification_receiver", -1L);
        final String noticeTitle = intent.getStringExtra("notification_title");
        final String noticeMessage = intent.getStringExtra("notification_message");

        // カスタムイベント起動有効時は、URL起動しない。
        if (!ManifestFlags.isCustomOpenNotification(getApplicationContext())) {
            if (!TextUtils.isEmpty(notificationUrl)) {
                // Intent起動を試みる。
                transitionUriIntent(notificationUrl);
            }
        }

        // ブロードキャストを送信する。
        NotificationDispatcher.broadcastNotificationAction(this, NotificationDispatcher.IntentAction.PP_NOTIFICATION_OPEN_ACTION, String.valueOf(noticeId),
                noticeTitle, noticeMessage, notificationUrl, null, null, null);

        // The click log is handed to postLog, and stopSelf is called right after posting without
        // waiting for it.
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                EventTracker.sendLocalClick(getApplicationContext(), String.valueOf(noticeId), noticeTitle, noticeMessage);
            }
        };
        ThreadDispatcher.getInstance().postLog(runnable);

        stopSelf();

        return Service.START_STICKY_COMPATIBILITY;
    }

    private void transitionUriIntent(final String url) {
        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // FLAG_ACTIVITY_NEW_TASK is required when a Service rather than an Activity starts an
            // activity. If no app can handle the url, the ActivityNotFoundException is reported
            // and the service carries on.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            final String log = "Cannot start activity with url:" + url;
            Logger.error();
            EventTracker.reportError(getApplicationContext(), ExceptionConverter.toException(e));
        }
    }
}
