/*
 * Receives Cloud Messaging broadcasts and routes them between this SDK and other Cloud Messaging
 * receivers configured in the same app. onReceive posts a runnable to ThreadDispatcher that
 * branches on the intent action. Registration results update the stored registration id and are
 * copied to every receiver listed by MultiGcmConfig. Incoming messages go to
 * PPTimeNotificationService when the sender id matches this SDK's, and otherwise to the receiver
 * that MultiGcmConfig maps to that sender. Registration handling and the service start each hold a
 * wake lock that a finally block releases.
 */
package jp.evvetro.android.notification.time;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;

import java.util.Collection;
import java.util.HashMap;

import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.gcm.MultiGcmConfig;
import jp.evvetro.android.obfuscated.log.EventTracker;
import jp.evvetro.android.obfuscated.remote.AsnsInputTask;
import jp.evvetro.android.obfuscated.settings.CommonData;
import jp.evvetro.android.obfuscated.settings.PassportSettings;
import jp.evvetro.android.obfuscated.settings.PermissionFlags;
import jp.evvetro.android.obfuscated.util.Logger;
import jp.evvetro.android.obfuscated.util.WakeLocks;
import jp.evvetro.android.tasks.ThreadDispatcher;

/**
 * GCM通知レシーバークラス
 */
public class PPTimeNotificationReceiver extends BroadcastReceiver {

    /**
     * Extra keys of a registration result intent; at most one key and its value are forwarded to
     * external receivers, under the same key.
     */
    public static final String PP_GCM_INTENT_REGISTRATION_KEY = "registration_id";
    public static final String PP_GCM_INTENT_UNREGISTRATION_KEY = "unregistered";
    public static final String PP_GCM_INTENT_ERROR_KEY = "error";

    /**
     * Extra holding the sender id that decides which handler gets an incoming message.
     */
    private static final String PP_GCM_INTENT_FROM_KEY = "from";

    /** Intentアクション(プッシュ通知受信) */
    private static final String PP_GCM_ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    /** Intentアクション（プッシュ通知登録完了） */
    public static final String PP_GCM_ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

    @Override
    public void onReceive(final Context context, final Intent intent) {

        if (intent == null || context == null) {
            return;
        }
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {

                final String action = intent.getAction();

                // プッシュ通知登録。
                if (PP_GCM_ACTION_REGISTRATION.equals(action)) {
                    // The release in finally also runs when acquiring failed, passing a null lock
                    // to WakeLocks.releaseWakeLock. Any exception from registration is logged and
                    // reported rather than thrown.
                    PowerManager.WakeLock wakeLock = null;
                    try {
                        // ウェイクロックを取得する。
                        wakeLock = WakeLocks.acquireWakeLock(context, PPTimeNotificationService.class);
                        handleRegistration(context, intent);
                    } catch (final Exception e) {
                        e.getMessage();
                        Logger.error();
                        EventTracker.reportError(context, ExceptionConverter.toException(e));
                    } finally {
                        WakeLocks.releaseWakeLock(PPTimeNotificationService.class, wakeLock);
                    }
                }
                // プッシュ通知受信。
                else if (PP_GCM_ACTION_RECEIVE.equals(action)) {
                    // Actions other than registration and receive are ignored.
                    handleMessage(context, intent);
                }
            }
        };

        final ThreadDispatcher dispatcher = ThreadDispatcher.getInstance();
        dispatcher.postMain(runnable);
    }

    private void handleMessage(final Context context, final Intent intent) {
        final Bundle extras = intent.getExtras();
        // Messages with an empty or missing sender are dropped; only an exact match with this
        // SDK's sender id reaches handleEvveTroMessage.
        final String from = extras.getString(PP_GCM_INTENT_FROM_KEY);
        // 送信元が空でない場合のみ処理する。
        if (!TextUtils.isEmpty(from)) {
            // 受信したGCMのfrom文字列が自社の場合
            if (from.equals("YOUR_GCM_SENDER_ID")) {
                handleEvveTroMessage(context, intent);
            }
            // 受信したGCMのfrom文字列が外部の場合
            else {
                handleMultiGCMMessage(context, intent.getExtras(), from);
            }
        }
    }

    private void handleRegistration(final Context context, final Intent intent) {
        // PPSDKの設定。
        final String[] extra = handleEvveTroRegistration(context, intent);
        // Null means the intent carried no error, unregistration or id, so nothing is forwarded;
        // otherwise the pair goes to every configured receiver.
        if (extra != null) {
            // 外部のGCMが存在した場合のみ処理する。
            final HashMap<String, Class<? extends BroadcastReceiver>> options = MultiGcmConfig.load(context);
            if (options != null && options.size() > 0) {
                handleMultiGCMRegistration(context, extra, options.values());
            }
        }
    }

    private void handleEvveTroMessage(final Context context, final Intent intent) {
        // プッシュ通信が有効な場合のみ、処理する。
        if (PassportSettings.isActiveNotification(context) && PermissionFlags.isServiceStarted(context)) {

            PowerManager.WakeLock wakeLock = null;
            try {
                // ウェイクロックを取得する。
                wakeLock = WakeLocks.acquireWakeLock(context, PPTimeNotificationService.class);
                // The same intent, with its extras, is retargeted to PPTimeNotificationService,
                // which reads them in onHandleIntent.
                context.startService(
                    intent.setComponent(new ComponentName(context.getPackageName(),
                        PPTimeNotificationService.class.getName())));
            } catch (final Exception e) {
                e.getMessage();
                Logger.error();
                EventTracker.reportError(context, ExceptionConverter.toException(e));
            } finally {
                // ウェイクロックを開放する。
                WakeLocks.releaseWakeLock(PPTimeNotificationService.class, wakeLock);
            }
        }
    }

    private void handleMultiGCMMessage(final Context context, final Bundle extras, final String from) {
        // 外部GCMの設定を読み込む。
        final HashMap<String, Class<? extends BroadcastReceiver>> options = MultiGcmConfig.load(context);
        // A null map, or a sender missing from the MultiGcmConfig map, means the message is
        // dropped.
        if (options != null && options.containsKey(from)) {

            // 設定してあるGCMのレシーバを起動する。
            final Intent newIntent = new Intent(context, options.get(from));
            // The copy keeps the receive action and all extras, is limited to this package and is
            // sent as an ordered broadcast with no receiver permission.
            newIntent.setAction(PP_GCM_ACTION_RECEIVE);
            newIntent.putExtras(extras);
            newIntent.setPackage(context.getPackageName());
            context.sendOrderedBroadcast(newIntent, null);
        }
    }

    private String[] handleEvveTroRegistration(final Context context, final Intent intent) {

        final String id = intent.getStringExtra(PP_GCM_INTENT_REGISTRATION_KEY);
        final String error = intent.getStringExtra(PP_GCM_INTENT_ERROR_KEY);
        final String unregistered = intent.getStringExtra(PP_GCM_INTENT_UNREGISTRATION_KEY);
        String[] extra = null;
        // The checks run in the order error, unregistered, id, so an error wins even when an id is
        // also present; both error and unregistration clear the stored id.
        if (error != null) {
            // 登録エラー。
            extra = new String[] {
                PP_GCM_INTENT_ERROR_KEY, error };

            // 登録削除。
            CommonData.setGcmRegistrationId(context, null);
        } else if (unregistered != null) {
            // GCM登録削除。
            CommonData.setGcmRegistrationId(context, null);

            extra = new String[] {
                PP_GCM_INTENT_UNREGISTRATION_KEY, unregistered };
        } else if (id != null) {
            // GCM登録。

            // IDが変わった場合のみ、サーバー通信する。
            final String savedId = CommonData.getGcmRegistrationId(context);
            // Only a changed id is stored and sent to the server through AsnsInputTask; a repeated
            // id still returns the pair but sends nothing.
            if (!id.equals(savedId)) {

                // 保存しているIDを更新する。
                CommonData.setGcmRegistrationId(context, id);

                // AsnsInput通信する。
                final AsnsInputTask task = new AsnsInputTask(context);
                task.sendAsnsInput();
            }

            extra = new String[] {
                PP_GCM_INTENT_REGISTRATION_KEY, id };
        }

        // The result is a key and a value, e.g. {"registration_id", id}, or null when none of the
        // three extras was present.
        return extra;
    }

    private void handleMultiGCMRegistration(final Context context, final String[] extra,
        final Collection<Class<? extends BroadcastReceiver>> values) {

        // 外部で設定してあったGCMのレシーバを取得する。
        if (values == null || values.size() == 0) {
            return;
        }

        // 設定したクラスごとにRegistrationを送る。
        for (final Class<? extends BroadcastReceiver> receiverClass : values) {
            // GCMレシーバを起動する。
            final Intent newIntent = new Intent(context, receiverClass);
            newIntent.setAction(PP_GCM_ACTION_REGISTRATION);
            // Each configured receiver gets its own explicit intent carrying the single key and
            // value, e.g. "error" with the error text.
            newIntent.putExtra(extra[0], extra[1]);
            newIntent.setPackage(context.getPackageName());
            context.sendOrderedBroadcast(newIntent, null);
        }
    }
}
