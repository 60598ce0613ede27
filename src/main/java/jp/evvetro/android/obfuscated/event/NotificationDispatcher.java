/*
 * Hands notification events to the app's PPNotificationListener on the main thread. The listener
 * sits in a static field that each constructor call overwrites, so every instance shares whichever
 * listener was set last. Posted callbacks read the field when they run, not when they are posted.
 */
package jp.evvetro.android.obfuscated.event;

import java.util.ArrayList;
import java.util.List;

import jp.evvetro.android.PPNotification;
import jp.evvetro.android.PPNotificationListener;
import jp.evvetro.android.notification.NotificationData;
import jp.evvetro.android.tasks.MainThreadHelper;

/**
 * 通知に関するイベントをユーザアプリに通知するためのユーティリティ クラスです。
 *
 */
public final class NotificationDispatcher {

	private static PPNotificationListener listener = null;

	public NotificationDispatcher(PPNotificationListener newListener) {
		listener = newListener;
	}

	public final void notifyFailure(final int errorCode) {
		Runnable callbackRunnable = new Runnable() {
			@Override
			public final void run() {
				if (listener != null) {
					listener.onFailureNotice(errorCode);
				}
			}
		};

		MainThreadHelper.runOnMainThread(callbackRunnable);
	}

	/**
	 * Only notifications whose display type is APPDATA_ONLY are converted. For example, three
	 * notifications with one APPDATA_ONLY give a one-element list. If none match, an empty list is
	 * still delivered. A null listener, a null list or an empty list sends nothing.
	 */
	public final void dispatchExtraData(List<NotificationData> notifications) {
		if (listener != null && notifications != null && !notifications.isEmpty()) {

			// Built on the calling thread and handed whole to the main-thread callback.
			List<PPNotification> extras = new ArrayList<>();


			for (NotificationData noticeData : notifications) {
				if (noticeData != null && noticeData.getDisplayType() != null && NotificationData.DisplayType.APPDATA_ONLY.equals(noticeData.getDisplayType())) {
					PPNotification ppNotice = new PPNotification(
							noticeData.getNoticeId(),
							noticeData.getExtraData(),
							noticeData.getStartDate(),
							noticeData.getEndDate()
					);
					// Title, message and URL are set after construction, since the constructor
					// takes only the id, the extra data and the start and end dates.
					ppNotice.setTitle(noticeData.getTitle());
					ppNotice.setMessage(noticeData.getMessage());
					ppNotice.setUrl(noticeData.getUrl());
					extras.add(ppNotice);
				}
			}

			Runnable callbackRunnable = new Runnable() {
				@Override
				public final void run() {
					if (listener != null) {
						listener.didReceiveExtraDataNotifications(extras);
					}
				}
			};

			MainThreadHelper.runOnMainThread(callbackRunnable);
		}
	}
}
