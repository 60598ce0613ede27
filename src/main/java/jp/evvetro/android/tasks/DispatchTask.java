/*
 * Runnable that reports one notification impression for app-data-only notices, built with the
 * notice and the tag and element ids that NotificationDispatcher gathered. In develop mode it also
 * appends the notice id to a log kept in preferences.
 */
package jp.evvetro.android.tasks;

import android.content.Context;

import jp.evvetro.android.notification.NotificationData;
import jp.evvetro.android.obfuscated.settings.PrefsHelper;
import jp.evvetro.android.obfuscated.log.EventTracker;
import jp.evvetro.android.obfuscated.util.ManifestFlags;

final class DispatchTask implements Runnable {
	private final Context context;
	private final NotificationData data;
	private final String kind;
	private final String tagId;
	private final String elementId;
	private final NotificationDispatcher dispatcher;

	DispatchTask(NotificationDispatcher dispatcher, Context context, NotificationData data, String kind, String tagId, String elementId) {
		this.dispatcher = dispatcher;
		this.context = context;
		this.data = data;
		this.kind = kind;
		this.tagId = tagId;
		this.elementId = elementId;
	}

	@Override
	public final void run() {
		String noticeId;
		String title;
		String message;
		// Each run appends one line with the notice id and a fixed marker to the stored log. A
		// missing earlier log counts as empty text, so the log only grows.
		if(ManifestFlags.isSdkDevelop(this.context)) {
			StringBuilder logBuilder = new StringBuilder();
			logBuilder.append("noticeId:")
				.append(this.data.getNoticeId())
				.append(" ")
				.append("(アプリデータのみ通知)")
				.append("\n");
			String log = logBuilder.toString();
			String pref = PrefsHelper.getString(this.context, "dummy_pref_data", "dummy_notify_log");
			if (pref == null) {
				pref = "";
			}
			pref = pref + log;
			PrefsHelper.putString(this.context, "dummy_pref_data", "dummy_notify_log", pref);
		}
		// Both branches send the same arguments with the source "app". Silent notices go through
		// sendImpressionChecked and the rest through sendImpression.
		if (!this.data.isSilent()) {
			noticeId = String.valueOf(this.data.getNoticeId());
			title = this.data.getTitle();
			message = this.data.getMessage();
			EventTracker.sendImpression(this.context, noticeId, title, message, "app", this.kind, this.tagId, this.elementId);
		} else {
			EventTracker.sendImpressionChecked(this.context, String.valueOf(this.data.getNoticeId()), this.data.getTitle(), this.data.getMessage(), "app", this.kind, this.tagId, this.elementId);
		}
	}
}
