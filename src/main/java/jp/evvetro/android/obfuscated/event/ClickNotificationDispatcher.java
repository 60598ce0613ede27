/*
 * Delivers a failed notification click to the app's listener on the main thread. The null check
 * runs inside the posted Runnable, so a null listener makes the post a no-op.
 */
package jp.evvetro.android.obfuscated.event;

import jp.evvetro.android.PPSDKClickUserAppNotificationListener;
import jp.evvetro.android.tasks.MainThreadHelper;

/**
 * 通知クリックのイベントを通知するためのユーティリティクラスです。
 */
public final class ClickNotificationDispatcher {

	public static void postClickFailure(final int errorCode, final PPSDKClickUserAppNotificationListener listener) {
		Runnable callbackRunnable = new Runnable() {
			@Override
			public final void run() {
				if (listener != null) {
					listener.onFailure(errorCode);
				}
			}
		};

		MainThreadHelper.runOnMainThread(callbackRunnable);
	}
}
