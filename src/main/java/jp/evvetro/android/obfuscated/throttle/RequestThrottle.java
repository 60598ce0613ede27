/*
 * Rate limiter keyed by string. tryAcquire lets a key through only when its last accepted time is
 * not within 60 seconds before the given time, and records that time when it does. The map is
 * static and every access goes through the synchronized tryAcquire, so checks and updates from
 * different threads do not interleave.
 */
package jp.evvetro.android.obfuscated.throttle;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 短い周期の連続リクエストを抑制するレートリミッター。
 * キーごとに最終送信時刻を記録し、一定時間内は送信を拒否する。
 */
public final class RequestThrottle {

	// ========================================
	// フィールド
	// ========================================

	/** キーごとの最終送信時刻（ミリ秒） */
	private static HashMap<String, Long> sLastRequestMap = new HashMap<String, Long>();

	// ========================================
	// 定数
	// ========================================

	/** 前回の送信から60秒以内のリクエストは送信させない */
	private static final int THROTTLE_WINDOW_MILLIS = 2 * 30000;

	// ========================================
	// メソッド
	// ========================================

	/** 
	 * レートリミットチェックとタイムスタンプ記録をアトミックに行う
	 * @param key キー
	 * @param millis 現在時刻ミリ秒
	 * @return true=送信可, false=スロットル中
	 */
	public static synchronized boolean tryAcquire(final String key, final Long millis,
			final boolean logEnabled) {
		
		// A null key is always refused, and nothing is recorded.
		if (null == key) {
			return false;
		}
		
		// 範囲外になったキーは削除する
		final ArrayList<String> keys = new ArrayList<String>(sLastRequestMap.keySet());
		// Each call first drops entries outside the window relative to millis, so the map holds
		// only keys that are still throttled.
		for (final String aChecking : keys) {
			if (null == aChecking) {
				continue;
			}
			final Long last = sLastRequestMap.get(aChecking);
			if (!isWithinWindow(last, millis)) {
				sLastRequestMap.remove(aChecking);
			}
		}
		
		// 前回登録時から一定時間内か確認
		final Long last = sLastRequestMap.get(key);
		if (isWithinWindow(last, millis)) {
			return false;
		}
		// Only accepted calls record a time, so a refused call does not extend the window.
		sLastRequestMap.put(key, millis);
		return true;
	}

	/**
	 * 指定時刻が前回から 特定のミリ秒の範囲内か判定する
	 * @param last 前回登録があった時刻 (ミリ秒)
	 * @param millis 現在時刻ミリ秒
	 * @return true=範囲内, false=範囲外
	 */
	private static boolean isWithinWindow(final Long last, final Long millis) {
		
		if (null == last) {
			return false;
		}
		if (null == millis) {
			return false;
		}
		// A last time later than millis counts as outside, so a clock value earlier than the
		// recorded one lets the key through.
		if (last > millis) {
			return false;
		}
		// The window is inclusive: a last time of 1000 blocks until millis 61000 and allows 61001.
		if (millis > last + THROTTLE_WINDOW_MILLIS) {
			return false;
		}
		return true;
	}

}
