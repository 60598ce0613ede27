/*
 * Hands out partial wake locks, at most one per key at a time, and tracks held keys in a static
 * set guarded by the class lock.
 */
package jp.evvetro.android.obfuscated.util;

import android.content.Context;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import java.util.HashSet;
import java.util.Set;

public final class WakeLocks {

	/** キーの集約 */
	private static Set<Object> sKeySet = new HashSet<Object>();

	public static synchronized WakeLock acquireWakeLock(final Context pContext, final Object pKey) {
		WakeLock ret = null;
		if (null != pContext && null != pKey) {
			// A key that is already held returns null and acquires nothing, so callers must keep
			// the lock they got on the first call.
			if (! WakeLocks.sKeySet.contains(pKey)) {
				WakeLocks.sKeySet.add(pKey);

				PowerManager pm = (PowerManager)pContext.getSystemService(Context.POWER_SERVICE);
				ret = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PP WakeLock");
				ret.acquire();
			}
		}
		return ret;
	}

	public static synchronized void clearWakeLocks() {
		WakeLocks.sKeySet.clear();
	}

	/**
	 * Releases only when pKey is tracked, and the caller must pass the WakeLock that was returned
	 * for that key.
	 */
	public static synchronized void releaseWakeLock(final Object pKey, final WakeLock pWakeLock) {
		if (null != pKey) {
			if (WakeLocks.sKeySet.contains(pKey)) {
				WakeLocks.sKeySet.remove(pKey);

				if (null != pWakeLock) {
					pWakeLock.release();
				}
			}
		}
	}
}
