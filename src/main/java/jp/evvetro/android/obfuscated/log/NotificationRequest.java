/*
 * Logs a notification or beacon action. The endpoint is call_notification when a send was
 * requested for a notification id, and ibeacon_act otherwise. The build number, the action and any
 * non-null details are appended the first time the URL is built.
 */
package jp.evvetro.android.obfuscated.log;

import android.content.Context;
import android.net.Uri;

public final class NotificationRequest extends BaseRequest {

    private final String notificationId;
    private final String title;
    private final String message;
    private final String action;
    private boolean notificationMode = false;
    private String pushType;
    private String detectKind;
    private String detectTagId;
    private String detectId;

    public NotificationRequest(Context context, String nid, String title,
    		String msg, String action, boolean isSend, String notificationType, String detectKind, String detectTagId, String detectId) {
        super(context);
        this.notificationId = nid;
        this.title = title;
        this.message = msg;
        this.action = action;
        // The base constructor already appended the common parameters while notificationMode was
        // still false, so cp_type read ibeacon_act. For a sent notification the builder is
        // replaced and the common parameters are appended again, so cp_type becomes
        // call_notification, with fresh rnd and time values.
        if (this.notificationId != null) {
            if (isSend) {
                notificationMode = isSend;
                uriBuilder = new Uri.Builder();
                appendCommonParams();
            }
            // These four fields are stored only when a notification id is present, so with a null
            // id they stay null and addParameters leaves them out.
            this.pushType = notificationType;
            this.detectKind = detectKind;
            this.detectTagId = detectTagId;
            this.detectId = detectId;
        }
    }

    @Override
    protected final void addParameters() {

        uriBuilder.appendQueryParameter("cp_tccm", buildNumber());
        uriBuilder.appendQueryParameter("cp_act", action);

        if (notificationId != null) {
            uriBuilder.appendQueryParameter("cp_nid", notificationId);
        }
        if (title != null) {
            uriBuilder.appendQueryParameter("cp_title", title);
        }
        if (message != null) {
            uriBuilder.appendQueryParameter("cp_msg", message);
        }
        if (pushType != null) {
        	uriBuilder.appendQueryParameter("cp_push_type", pushType);
        }
        if (detectKind != null) {
        	uriBuilder.appendQueryParameter("detect_kind", detectKind);
        }
        if (detectTagId != null) {
        	uriBuilder.appendQueryParameter("detect_tag_id", detectTagId);
        }
        if (detectId != null) {
        	uriBuilder.appendQueryParameter("detect_id", detectId);
        }
    }

    @Override
    protected final String getEndpoint() {
        return notificationMode ? "call_notification" : "ibeacon_act";
    }

}
