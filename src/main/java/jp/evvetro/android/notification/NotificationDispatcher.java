/*
 * Turns a NotificationData into a status-bar notification and announces notice events to the app
 * through broadcasts. deliverNotification checks the title and message, then posts a runnable to
 * ThreadDispatcher. That runnable parses the notice id, appends a development log to preferences
 * when enabled, and builds and shows the notification unless custom push handling is on. It then
 * broadcasts the push action and sends an impression log. Tapping the notification starts
 * PPNotificationService, which calls broadcastNotificationAction with the open action, so both
 * events reach receivers through one action string and one set of extra keys.
 */
package jp.evvetro.android.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.log.EventTracker;
import jp.evvetro.android.obfuscated.settings.PassportSettings;
import jp.evvetro.android.obfuscated.settings.PrefsHelper;
import jp.evvetro.android.obfuscated.util.Logger;
import jp.evvetro.android.obfuscated.util.ManifestFlags;
import jp.evvetro.android.obfuscated.util.PhoneNumbers;
import jp.evvetro.android.tasks.ThreadDispatcher;

/**
 * Noticeデータを通知バーに通知するクラス
 */
public final class NotificationDispatcher {

    /**
     * The receive action is the broadcast Intent action itself, while open and push travel in the
     * notification_action_type extra so that receivers can tell the two events apart.
     */
    public static final class IntentAction {
        /**  通知受信アクション */
        public static final String PP_NOTIFICATION_RECEIVE_ACTION = "jp.evvetro.android.notification.PP_NOTIFICATION_ACTION";

        /** 通知バーアクション */
        public static final String PP_NOTIFICATION_OPEN_ACTION = "OPEN_NOTIFICATION";

        /** プッシュ通知アクション */
        public static final String PP_NOTIFICATION_PUSH_ACTION = "PUSH_NOTIFICATION";
    }

    private static final class DummyNoticeKey {
        /**
         * Preference key under which development builds collect one line per received notice.
         */
        public static final String NOTIFICATION_LOG = "dummy_notify_log";
    }

    /**
     * 通知アクションをブロードキャストします。
     */
    public static void broadcastNotificationAction(
        final Context context,
        final String actionName,
        final String noticeKey,
        final String title,
        final String message,
        final String url,
        final String startDate,
        final String endtDate,
        final String extraData) {

        if (context == null) {
            return;
        }
        // Every broadcast uses the same receive action and is limited to this app's package, so
        // only receivers inside the app get it. String.valueOf turns a null key into the text
        // "null".
        final Intent intent = new Intent(IntentAction.PP_NOTIFICATION_RECEIVE_ACTION);
        intent.setPackage(context.getPackageName());
        intent.putExtra("notification_action_type", actionName);
        intent.putExtra("notification_id", String.valueOf(noticeKey));
        intent.putExtra("notification_title", title);
        intent.putExtra("notification_message", message);
        intent.putExtra("notification_url", url);

        // Dates and extra data are added only when non-null, so a receiver can use hasExtra to
        // tell a missing value from an empty one. The open broadcast from PPNotificationService
        // passes null for all three.
        if (startDate != null) {
            intent.putExtra("notification_start_date", startDate);
        }
        if (endtDate != null) {
            intent.putExtra("notification_end_date", endtDate);
        }
        if (extraData != null) {
            intent.putExtra("notification_extra_data", extraData);
        }

        final String log = "PPNotificationService#onStartCommand runnable sendBroadcast. action:" + actionName + " notice_id:" + noticeKey;
        Logger.trace();
        context.sendBroadcast(intent);
    }

    /**
     * 通知データを通知バーに通知します。
     */
    public static void deliverNotification(final Context context, final NotificationData data, final String code, final String uuid, final String sessionId) {

        // Nothing is queued without a context and data, and a notice missing either its title or
        // its message is dropped before any work is posted.
        if (context == null || data == null) {
            return;
        }
        // 通知の必須要素の無い場合は無視
        if (TextUtils.isEmpty(data.getTitle()) || TextUtils.isEmpty(data.getMessage())) {
            return;
        }

        final Runnable runnable = new Runnable() {

            @Override
            public void run() {

                // 通知IDの形式が不正な場合は処理しない
                if (!PhoneNumbers.isPhoneNumber(data.getNoticeId())) {
                    return;
                }

                // 通知IDを数値に変換する
                long gcmNoticeId = 0L;
                // Ids that pass the isPhoneNumber check but still fail Long.parseLong are reported
                // through EventTracker and dropped, so every later step works with a parsed
                // number.
                try {
                    gcmNoticeId = Long.parseLong(data.getNoticeId());
                } catch (NumberFormatException e) {
                    EventTracker.reportError(context, ExceptionConverter.toException(e));
                    return;
                }

                // 通知受信データをログとして保存する。（開発時のみ）
                if (ManifestFlags.isSdkDevelop(context)) {

                    final String logSeparator = "\n";
                    final String logs =
                        "noticeId:" + data.getNoticeId() + " message:" + data.getMessage() + " url:" + data.getUrl() + logSeparator;

                    // The log grows by one line per notice, e.g. "noticeId:42 message:Hi
                    // url:null\n" appended to what was stored before; a missing stored value
                    // starts from an empty string.
                    String noticeLogs = PrefsHelper.getString(context, "dummy_pref_data", DummyNoticeKey.NOTIFICATION_LOG);
                    if (null == noticeLogs) {
                        noticeLogs = "";
                    }
                    PrefsHelper.putString(context, "dummy_pref_data", DummyNoticeKey.NOTIFICATION_LOG, noticeLogs + logs);
                }

                // カスタム起動用拡張時は通知バーに表示しない。
                if (!ManifestFlags.isCustomPushNotification(context)) {
                    // 通知のクリックイベント用Intentを作成する。
                    final Intent intent = new Intent(context.getApplicationContext(), PPNotificationService.class);
                    // PPNotificationService.onStartCommand reads these extras back under the same
                    // keys, with the id as a long. The pending intent's request code is the id
                    // cast to int, so different notices get separate pending intents, and
                    // FLAG_ONE_SHOT lets each one be sent only once.
                    intent.putExtra("notification_receiver", gcmNoticeId);
                    intent.putExtra("notification_url", data.getUrl());
                    intent.putExtra("notification_title", data.getTitle());
                    intent.putExtra("notification_message", data.getMessage());

                    // Intentをラップする。
                    PendingIntent pendingIntent = PendingIntent.getService(
                        context,
                        (int) gcmNoticeId,
                        intent,
                        PendingIntent.FLAG_ONE_SHOT);

                    // 通知のビルダーを作成する。
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                    builder.setTicker(data.getTitle());

                    // 開発中は(PP2)を付ける。
                    if (ManifestFlags.isSdkDevelop(context)) {
                        // Development builds prefix the shown title with "(PP2)"; the ticker keeps
                        // the plain title.
                        builder.setContentTitle("(PP2)" + data.getTitle());
                    } else {
                        builder.setContentTitle(data.getTitle());
                    }

                    // 通知内容
                    builder.setContentText(data.getMessage());

                    // 通知時の音と振動を鳴らす。
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        // Sound and vibration defaults are set only on API 17 and later.
                        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
                    }

                    // 通知した時のIntent
                    builder.setContentIntent(pendingIntent);

                    // アイコン
                    builder.setSmallIcon(PassportSettings.getNotificationSmallIcon(context));
                    builder.setLargeIcon(
                        BitmapFactory.decodeResource(context.getResources(), PassportSettings.getNotificationLargeIcon(context)));

                    // 通知をクリックした時に通知を消す。
                    builder.setAutoCancel(true);

                    // 通知を作成する。
                    Notification notification = builder.build();

                    // 通知する。
                    NotificationManager notificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // The notification id is the low 32 bits of the notice id plus 777777, e.g.
                    // notice 12 is posted as 777789, so a later notice with the same id replaces
                    // the shown one.
                    notificationManager.notify((int) gcmNoticeId + 777777, notification);
                }

                // 通知を受信したブロードキャストを投げる。
                NotificationDispatcher.broadcastNotificationAction(
                    context, IntentAction.PP_NOTIFICATION_PUSH_ACTION, String.valueOf(gcmNoticeId), data.getTitle(), data.getMessage(),
                    data.getUrl(), data.getStartDate(), data.getEndDate(), data.getExtraData());

                // インプレッションログを投げる。
                if (!data.isSilent()) {
                    // The push broadcast above is sent whether or not a bar notification was shown
                    // and carries the parsed id ("0042" becomes "42"), while the impression log
                    // keeps the raw id string. Silent notices go through sendImpressionChecked
                    // instead of sendImpression.
                    EventTracker.sendImpression(context, String.valueOf(data.getNoticeId()), data.getTitle(), data.getMessage(),
                        "local", code, uuid, sessionId);
                } else {
                    EventTracker.sendImpressionChecked(context, String.valueOf(data.getNoticeId()), data.getTitle(),
                        data.getMessage(), "local", code, uuid, sessionId);
                }
            }
        };

        final ThreadDispatcher dispatcher = ThreadDispatcher.getInstance();
        dispatcher.postNotification(runnable);
    }
}
