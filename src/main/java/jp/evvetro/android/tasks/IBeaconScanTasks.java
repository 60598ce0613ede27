/*
 * Turns raw BLE scan records into visit dispatches. Records that don't match the PP frame
 * signature are parsed as iBeacons and looked up in the repository. PP frames are resolved through
 * a per-key cache, the local data store, an hourly beacon list sync and a throttled auth request,
 * with the battery level read from the decoded payload. dispatchVisit either ends stale sessions
 * for unnamed Apple beacons, or reports the visit and routes it by status. reportExpiredVisits and
 * reportEndedVisits close out stored sessions in bulk.
 */
package jp.evvetro.android.tasks;

import android.content.Context;
import android.text.TextUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jp.evvetro.android.PPAppleiBeacon;
import jp.evvetro.android.PPPPBeacon;
import jp.evvetro.android.PPiBeacon;
import jp.evvetro.android.PPiBeaconVisit;
import jp.evvetro.android.obfuscated.remote.BeaconAuthRequest;
import jp.evvetro.android.obfuscated.remote.BeaconListTask;
import jp.evvetro.android.obfuscated.model.WifiData;
import jp.evvetro.android.obfuscated.ble.AdvertisementParser;
import jp.evvetro.android.obfuscated.settings.PrefsHelper;
import jp.evvetro.android.obfuscated.database.BeaconDataStore;
import jp.evvetro.android.obfuscated.database.BeaconRepository;
import jp.evvetro.android.obfuscated.throttle.RequestThrottle;

public final class IBeaconScanTasks {
	/**
	 * Maps a beacon key to when its payload was last decoded and the battery level read at that
	 * time. The map is created lazily and is static, so it lives as long as the process.
	 */
	private static HashMap<String, CachedSession> cache = null;
	/**
	 * A cache entry older than ten minutes is discarded, and the beacon is resolved afresh.
	 */
	private static final long LOOKUP_COOLDOWN_MS = 600000L;

	private static HashMap<String, CachedSession> getCache() {
		if(cache == null) {
			cache = new HashMap<String, CachedSession>();
		}

		return cache;
	}

	public static void reportExpiredVisits(Context context) {
		List<PPiBeaconVisit> visits = BeaconVisitTasks.collectExpiredVisits(context);
		BeaconVisitDispatcher.retryPendingVisits(context, visits);
	}

	/**
	 * Being synchronized, only one thread at a time reports visits through this class. An Apple
	 * beacon without a name can only end sessions, never arrive. Visit statuses are routed only
	 * when the beacon has non-null tags.
	 */
	private static synchronized void dispatchVisit(Context context, PPiBeacon beacon, int rssi) {
		PPiBeaconVisit visit;
		if(beacon instanceof PPAppleiBeacon && beacon.getName() == null) {
			List<PPiBeaconVisit> visits = BeaconVisitTasks.collectVisits(context, beacon.getBeaconID(), rssi, beacon);
			if(visits != null) {
				BeaconVisitDispatcher.retryPendingVisits(context, visits);
			}
		} else {
			visit = BeaconVisitTasks.reportVisit(context, beacon.getBeaconID(), rssi, beacon);
			if(visit != null && visit.getPPiBeaconVisitStatus() != null && beacon.getTags() != null) {
				String beaconId = beacon.getBeaconID();
				switch(visit.getPPiBeaconVisitStatus()) {
					case PP_IBEACON_VISIT_STATUS_ARRIVE:
						BeaconVisitDispatcher.handleVisitEnter(context, beaconId, visit);
						break;
					case PP_IBEACON_VISIT_STATUS_SIGHTING:
						BeaconVisitDispatcher.handleVisitSighting(context, beaconId, visit);
						break;
					case PP_IBEACON_VISIT_STATUS_DEPART:
						BeaconVisitDispatcher.handleVisitDepart(context, beaconId, visit);
						break;
				}
			}
		}
	}

	public static void handleScanResult(Context context, byte[] scanRecord, int rssi) {
		WifiData matchedData = null;
		if(!isPPBeaconFrame(scanRecord)) {
			List<String> beaconIds = AdvertisementParser.parseBeaconIds(scanRecord);
			if(beaconIds != null && beaconIds.size() != 0) {
				// The first three parsed ids are passed to the repository lookup.
				dispatchVisit(context, BeaconRepository.getBeacon(context, beaconIds.get(0), beaconIds.get(1), beaconIds.get(2)), rssi);
			}
		} else {
			String beaconKey = AdvertisementParser.extractBeaconKey(scanRecord);
			CachedSession cached = getCache().get(beaconKey);
			Date cachedAt;
			if(cached != null) {
				cachedAt = cached.cachedAt;
			} else {
				cachedAt = null;
			}

			if(cachedAt == null) {
				cached = null;
			} else {
				long cachedTime = cachedAt.getTime();
				long now = (new Date()).getTime();
				// Example: an entry cached 11 minutes ago gives 660000 > 600000, so it is removed
				// and the beacon is looked up again.
				if(now - cachedTime > LOOKUP_COOLDOWN_MS) {
					getCache().remove(beaconKey);
					cached = null;
				}
			}

			// A fresh cache hit skips payload decoding and auth, and reuses the cached battery
			// level.
			if(cached != null) {
				WifiData cachedData = BeaconDataStore.findBeaconDataByKey(context, beaconKey);
				if(cachedData != null) {
					PPPPBeacon ppBeacon = new PPPPBeacon(cachedData.wifiId, cachedData.wifiUuid, cachedData.tags, cached.batteryLevel);
					dispatchVisit(context, ppBeacon, rssi);
				}
			} else {
				String lookupKey = AdvertisementParser.extractBeaconKey(scanRecord);
				WifiData data = BeaconDataStore.findBeaconDataByKey(context, lookupKey);
				if(data == null) {
					BeaconListTask listTask = new BeaconListTask(context);
					long lastListDate = PrefsHelper.getLong(context,
							"pp_logs_data", "ppbeacon_list_client_date");
					long sinceLastList = (new Date()).getTime() - lastListDate;
					// Refresh the beacon list at most once an hour before looking the beacon up again
					if(3600000L <= sinceLastList && listTask.syncBeaconList()) {
						data = BeaconDataStore.findBeaconDataByKey(context, lookupKey);
						if(data != null) {
							if(data.tagName == null || data.tagName.length() == 0) {
								// Synced data without a tag name triggers an auth request only if
								// the throttle allows one for this key; otherwise the data is
								// dropped.
								if(RequestThrottle.tryAcquire(lookupKey, System.currentTimeMillis(), true)) {
									BeaconAuthRequest authRequest = new BeaconAuthRequest(context);
									data = authRequest.requestBeaconAuth(scanRecord);
								} else {
									data = null;
								}
							}
						}
					}
				}

				if(data != null) {
					byte[] payload;
					// The payload is decoded only when the data carries a tag name.
					if(!TextUtils.isEmpty(data.tagName)) {
						payload = AdvertisementParser.decodePayload(context, scanRecord, data);
					} else {
						payload = null;
					}

					int batteryLevel;
					// A successful decode caches the current time and battery level. Otherwise a
					// throttled auth request is tried, and the battery level stays 0.
					if(payload != null && payload.length != 0) {
						batteryLevel = AdvertisementParser.readBatteryLevel(payload);
						Date now = new Date();
						CachedSession session = new CachedSession(now, batteryLevel);
						getCache().put(beaconKey, session);
						matchedData = data;
					} else if(RequestThrottle.tryAcquire(beaconKey, System.currentTimeMillis(), true)) {
						BeaconAuthRequest authRequest = new BeaconAuthRequest(context);
						matchedData = authRequest.requestBeaconAuth(scanRecord);
						batteryLevel = 0;
					} else {
						batteryLevel = 0;
					}

					if(matchedData != null) {
						PPPPBeacon ppBeacon = new PPPPBeacon(matchedData.wifiId, matchedData.wifiUuid, matchedData.tags, batteryLevel);
						dispatchVisit(context, ppBeacon, rssi);
					}
				}
			}
		}
	}

	/**
	 * Compares the bytes at indexes 3 through 10 of the scan record with a fixed signature.
	 */
	public static boolean isPPBeaconFrame(byte[] scanRecord) {
		return scanRecord[3] == 3 && scanRecord[4] == 3 && scanRecord[5] == 15 && scanRecord[6] == 24 && scanRecord[7] == 23 && scanRecord[8] == 22 && scanRecord[9] == 15 && scanRecord[10] == 24;
	}

	/**
	 * Ends every stored session and hands the resulting depart visits to the dispatcher.
	 */
	public static void reportEndedVisits(Context context) {
		List<PPiBeaconVisit> visits = BeaconVisitTasks.endAllVisits(context);
		BeaconVisitDispatcher.sendPendingVisits(context, visits);
	}
}
