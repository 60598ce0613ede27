/*
 * Logs a click on a notification: the shared query built by the base constructor gets cp_tccm, the
 * fixed action CLICK_APP and, when an id is given, cp_nid, and it is reported with cp_type
 * call_notification.
 */
package jp.evvetro.android.obfuscated.log;

import android.content.Context;

public final class ClickAppRequest extends BaseRequest {

    private final String notificationId;

    public ClickAppRequest(Context context, String nid) {
        super(context);
        this.notificationId = nid;
    }

    @Override
    protected final void addParameters() {
        uriBuilder.appendQueryParameter("cp_tccm", buildNumber());
        uriBuilder.appendQueryParameter("cp_act", "CLICK_APP");
        if (notificationId != null) {
            uriBuilder.appendQueryParameter("cp_nid", notificationId);
        }
    }

    @Override
    protected final String getEndpoint() {
        return "call_notification";
    }

}
