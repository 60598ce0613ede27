package jp.evvetro.android.tasks;

import java.util.Date;

/**
 * A PP beacon's last decoded payload: when it was decoded and the battery level it gave.
 */
final class CachedSession {
	final Date cachedAt;
	final int batteryLevel;

	CachedSession(Date cachedAt, int batteryLevel) {
		this.cachedAt = cachedAt;
		this.batteryLevel = batteryLevel;
	}
}
