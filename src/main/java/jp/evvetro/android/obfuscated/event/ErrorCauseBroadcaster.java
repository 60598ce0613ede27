/*
 * Sends an SDK error cause as a broadcast limited to the app's own package. It is sent only when
 * ManifestFlags reports the debug error-cause notification setting as on. Otherwise the cause is
 * dropped without any log or report.
 */
package jp.evvetro.android.obfuscated.event;

import android.content.Context;
import android.content.Intent;

import jp.evvetro.android.PPErrorCause;
import jp.evvetro.android.obfuscated.util.ManifestFlags;

/**
 * エラー発生時のブロードキャストを送信するためのユーティリティクラスです。
 * 本クラスは削除予定です。
 *
 */
@Deprecated
public final class ErrorCauseBroadcaster {

    public static void sendErrorCause(Context context, PPErrorCause errorCause) {

        if (ManifestFlags.isDebugErrorCauseNotification(context)) {
            Intent intent = new Intent();
            intent.setAction("jp.evvetro.android.ERROR_CAUSE");
            intent.putExtra("ppsdk_action_key_error_cause", errorCause);
            intent.setPackage(context.getPackageName());

            context.sendBroadcast(intent);
        }
    }
}
