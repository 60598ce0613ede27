/*
 * Reports the result of starting the service to the app's PPSDKManagerListener on the main thread.
 * The listener is static and replaced by each constructor call, so every instance shares the one
 * set last. Each callback checks it for null only when it runs.
 */
package jp.evvetro.android.obfuscated.event;

import jp.evvetro.android.PPSDKManagerListener;
import jp.evvetro.android.tasks.MainThreadHelper;

/**
 * サービスの起動に関するイベントをユーザアプリに通知するためのユーティリティ クラスです。
 *
 */
public final class ServiceStartDispatcher {

	private static PPSDKManagerListener listener = null;

	public ServiceStartDispatcher(PPSDKManagerListener newListener) {
		listener = newListener;
	}

	public final void notifySuccess() {
		Runnable callbackRunnable = new Runnable() {
			@Override
			public final void run() {
				if (listener != null) {
					listener.onSuccessServiceStart();
				}
			}
		};

		MainThreadHelper.runOnMainThread(callbackRunnable);
	}

	public final void notifyFailure(final int errorCode) {
		Runnable callbackRunnable = new Runnable() {
			@Override
			public final void run() {
				if (listener != null) {
					listener.onFailureServiceStart(errorCode);
				}
			}
		};

		MainThreadHelper.runOnMainThread(callbackRunnable);
	}

}
