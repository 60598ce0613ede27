/*
 * Turns beacon readings into arrive, sighting and depart visits, and closes out stored sessions.
 * reportVisit looks up the stored session line for a beacon. With no line it records an arrival if
 * the RSSI passes the arrive threshold; otherwise it chooses between a depart and a continued
 * sighting. collectVisits, collectExpiredVisits and endAllVisits walk the stored session lines,
 * build depart visits for sessions that have timed out or lost their beacon data, and then remove
 * the ended lines or delete the session file. Each visit built here is broadcast first and then
 * sent to the event tracker, with the battery string added for PPPPBeacon beacons.
 */
package jp.evvetro.android.tasks;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.evvetro.android.PPAppleiBeacon;
import jp.evvetro.android.PPPPBeacon;
import jp.evvetro.android.PPiBeacon;
import jp.evvetro.android.PPiBeaconTag;
import jp.evvetro.android.PPiBeaconVisit;
import jp.evvetro.android.obfuscated.event.BeaconBroadcasts;
import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.model.AppleBeaconData;
import jp.evvetro.android.obfuscated.model.WifiData;
import jp.evvetro.android.obfuscated.session.BeaconIdentity;
import jp.evvetro.android.obfuscated.settings.PassportSettings;
import jp.evvetro.android.obfuscated.database.BeaconDataStore;
import jp.evvetro.android.obfuscated.database.BeaconRepository;
import jp.evvetro.android.obfuscated.log.EventTracker;
import jp.evvetro.android.obfuscated.util.DateHelper;
import jp.evvetro.android.obfuscated.util.FileUtils;
import jp.evvetro.android.obfuscated.visitsession.BeaconArrivalRecorder;
import jp.evvetro.android.obfuscated.visitsession.BeaconDepartRecorder;
import jp.evvetro.android.obfuscated.visitsession.BeaconRecordBase;
import jp.evvetro.android.obfuscated.visitsession.BeaconSightingRecorder;

public final class BeaconVisitTasks extends SessionStore {
	/**
	 * Builds a sighting visit for an existing session and broadcasts it. The stored session is
	 * refreshed only when the RSSI clears the depart threshold.
	 */
	private static PPiBeaconVisit createVisit(Context context, String beaconId, BeaconIdentity session, int rssi, PPiBeacon beacon) {
		PPiBeaconVisit visit = BeaconSightingRecorder.createSightingVisit(context, beacon, rssi, session);

        BeaconBroadcasts.onBeaconVisit(context, visit);

		int departRssi = PassportSettings.getDepartRssi(context);
		// Example: with a depart RSSI of -80, a reading of -70 passes because -80 <= -70, while
		// -85 does not; a setting of 1 lets every reading pass.
		if(1 == departRssi || departRssi <= rssi) {
			BeaconSightingRecorder.recordSightingSession(context, beaconId, visit.getBeaconSessionID(), visit.getStartTime(), visit.getLastUpdateTime());
		}

		long startMillis = DateHelper.toMillis(visit.getStartTime());
		long lastUpdateMillis = DateHelper.toMillis(visit.getLastUpdateTime());
		if(beacon instanceof PPPPBeacon) {
			PPPPBeacon ppBeacon = (PPPPBeacon) beacon;
			EventTracker.sendVisitWithExtra(context, beaconId, visit.getBeaconSessionID(), String.valueOf(rssi), String.valueOf(startMillis), String.valueOf(lastUpdateMillis), String.valueOf(visit.getDwellTime()), ppBeacon.getBatteryStr());
		} else {
			EventTracker.sendVisit(context, beaconId, visit.getBeaconSessionID(), String.valueOf(rssi), String.valueOf(startMillis), String.valueOf(lastUpdateMillis), String.valueOf(visit.getDwellTime()));
		}

		return visit;
	}

	/**
	 * Ends the given beacon's sessions that have gone quiet or whose beacon record is gone.
	 * Returns null when the session file yields no lines or when no session ended; otherwise
	 * returns the depart visits.
	 */
	public static List<PPiBeaconVisit> collectVisits(Context context, String beaconId, int rssi, PPiBeacon beacon) {
		List<PPiBeaconVisit> visits = null;
		List<String> sessionLines = loadSessionFiles(context);
		if(sessionLines != null && sessionLines.size() != 0) {
			// endedIndexes holds positions within sessionLines, so removeSessions depends on the
			// lines keeping the order in which they were read.
			List<Integer> endedIndexes = new ArrayList<Integer>();
			visits = new ArrayList<PPiBeaconVisit>();

			for(int index = 0; index < sessionLines.size(); ++index) {
				String line = sessionLines.get(index);
				BeaconIdentity session = parseSession(context, line);
				if(session != null && session.getBeaconKey().equals(beaconId)) {
					String lastUpdate = session.getLastUpdateTime();

                    // If the timestamp can't be parsed, elapsedMillis stays 0, so the session ends
                    // only when isSessionActive returns false.
                    long elapsedMillis = 0L;
					try {
                        elapsedMillis = DateHelper.millisSinceStamp(lastUpdate);
                    } catch (Exception e) {
						EventTracker.reportError(context, ExceptionConverter.toException(e));
					}

					// Decision time is in seconds: a setting of 30 becomes 30000 ms, so a session
					// last updated 45 s ago ends. An inactive session ends at once, whatever its
					// age.
					if(TimeUnit.SECONDS.toMillis(PassportSettings.getDecisionTime(context)) <= elapsedMillis || !isSessionActive(context, session)) {
						endedIndexes.add(index);
						PPiBeaconVisit visit = BeaconDepartRecorder.createDepartVisitDefault(context, beacon, session);

						BeaconBroadcasts.onBeaconDepart(context, visit);

						long startMillis = DateHelper.toMillis(visit.getStartTime());
						long lastUpdateMillis = DateHelper.toMillis(visit.getLastUpdateTime());
						if(beacon instanceof PPPPBeacon) {
							PPPPBeacon ppBeacon = (PPPPBeacon) beacon;
							EventTracker.sendDepartWithExtra(context, beaconId, visit.getBeaconSessionID(), String.valueOf(startMillis), String.valueOf(lastUpdateMillis), String.valueOf(visit.getDwellTime()), ppBeacon.getBatteryStr());
						} else {
							EventTracker.sendDepart(context, beaconId, visit.getBeaconSessionID(), String.valueOf(startMillis), String.valueOf(lastUpdateMillis), String.valueOf(visit.getDwellTime()));
						}
						if(visit != null) {
							visits.add(visit);
						}
					}
				}
			}
			// When nothing ended, the result is null rather than an empty list, even if some lines
			// matched this beacon.
			if(endedIndexes != null && endedIndexes.size() != 0) {
				BeaconDepartRecorder.removeSessions(context, endedIndexes);
			} else {
				visits = null;
			}
		}

		return visits;
	}

	/**
	 * Departs every session line that parses, whatever its age. The session file is then deleted
	 * whether or not any lines were read. Returns null when the file gave no lines.
	 */
	public static List<PPiBeaconVisit> endAllVisits(Context context) {
		List<String> sessionLines = loadSessionFiles(context);
		List<PPiBeaconVisit> visits = null;
		if(sessionLines != null && sessionLines.size() != 0) {
			visits = new ArrayList<PPiBeaconVisit>();

			for (String line : sessionLines) {
				BeaconIdentity session = parseSession(context, line);
				if (session != null) {
					PPiBeaconVisit visit = restoreVisit(context, session);
					visits.add(visit);
				}
			}
		}

		FileUtils.deleteFile(context, "pp_session.txt", FileUtils.getFilePath(context, "/files/ppsdk2/session/"));
		return visits;
	}

	/**
	 * Works like collectVisits but across all beacons. A session still within decision time and
	 * still active is kept, unless its key has three underscore parts and the Apple beacon lookup
	 * finds nothing. Any other session is ended. An index is recorded only when restoreVisit
	 * returns a visit.
	 */
	public static List<PPiBeaconVisit> collectExpiredVisits(Context context) {
		List<PPiBeaconVisit> visits = null;
		List<String> sessionLines = loadSessionFiles(context);
		if(sessionLines != null && sessionLines.size() != 0) {
			List<Integer> endedIndexes = new ArrayList<Integer>();
			visits = new ArrayList<PPiBeaconVisit>();

			for(int index = 0; index < sessionLines.size(); ++index) {
				String line = sessionLines.get(index);
				BeaconIdentity session = parseSession(context, line);
				if(session != null) {
					String lastUpdate = session.getLastUpdateTime();
                    long elapsedMillis = 0L;
                    try {
                        elapsedMillis = DateHelper.millisSinceStamp(lastUpdate);
                    } catch (Exception e) {
                        EventTracker.reportError(context, ExceptionConverter.toException(e));
                    }

					if(TimeUnit.SECONDS.toMillis(PassportSettings.getDecisionTime(context)) > elapsedMillis && isSessionActive(context, session)) {
						// Only a key with exactly three parts is looked up, as first part, major
						// and minor plus the full key.
						String[] keyParts = session.getBeaconKey().split("_");
						if(keyParts != null && 3 == keyParts.length) {
							AppleBeaconData beaconData = BeaconRepository.getBeaconData(context, keyParts[0], keyParts[1], keyParts[2], session.getBeaconKey());
							if(beaconData == null) {
								PPiBeaconVisit visit = restoreVisit(context, session);
								if(visit != null) {
									endedIndexes.add(index);
									visits.add(visit);
								}
							}
						}
					} else {
						PPiBeaconVisit visit = restoreVisit(context, session);
						if(visit != null) {
							visits.add(visit);
							endedIndexes.add(index);
						}
					}
				}
			}

			if(endedIndexes != null && endedIndexes.size() != 0) {
				BeaconDepartRecorder.removeSessions(context, endedIndexes);
			} else {
				visits = null;
			}
		}

		return visits;
	}

	/**
	 * Returns true only when a stored record exists for the session key. Keys that splitSessionKey
	 * breaks into parts are checked against Apple beacon data; all other keys are looked up as PP
	 * beacon records.
	 */
	private static boolean isSessionActive(Context context, BeaconIdentity session) {
		String[] keyParts = splitSessionKey(session.getBeaconKey());
		if(keyParts != null) {
			AppleBeaconData beaconData = BeaconRepository.getBeaconData(context, keyParts[0], keyParts[1], keyParts[2], session.getBeaconKey());
			return beaconData != null;
		} else {
			WifiData wifiData = BeaconDataStore.findBeaconData(context, session.getBeaconKey());
			return wifiData != null;
		}
	}

	/**
	 * Subtracts the interval time from the seconds since the last update, and is true only when
	 * the result reaches the decision time. Example: 50 s since the update, an interval of 10 and
	 * a decision time of 30 give 40, so the result is true.
	 */
	private static boolean isDwellInRange(Context context, BeaconIdentity session) {
		boolean inRange = false;
		long dwellSeconds = 0L;
		String lastUpdate = session.getLastUpdateTime();

        try {
            long elapsedSeconds;
            // An empty timestamp gives 0 minus the interval, which is negative for any positive
            // interval and so yields false. A parse failure leaves dwellSeconds at 0.
            if (TextUtils.isEmpty(lastUpdate)) {
                elapsedSeconds = 0L;
            } else {
                Date lastUpdateDate = DateHelper.parseDate(lastUpdate, "yyyy/MM/dd HH:mm:ss.SSS");
                elapsedSeconds = DateHelper.diffSeconds(new Date(), lastUpdateDate);
            }

            dwellSeconds = elapsedSeconds - PassportSettings.getIntervalTime(context);
        } catch (Exception e) {
            EventTracker.reportError(context, ExceptionConverter.toException(e));
        }

		if(0L <= dwellSeconds && dwellSeconds >= PassportSettings.getDecisionTime(context)) {
			inRange = true;
		}

		return inRange;
	}

	/**
	 * Builds a depart visit that carries the current RSSI and broadcasts it. Every session-file
	 * line containing the session id is removed before the depart event is sent.
	 */
	private static PPiBeaconVisit departVisit(Context context, String beaconId, BeaconIdentity session, int rssi, PPiBeacon beacon) {
		PPiBeaconVisit visit = BeaconDepartRecorder.createDepartVisit(context, beacon, rssi, session);

        BeaconBroadcasts.onBeaconDepart(context, visit);

		String sessionId = session.getSessionId();
		FileUtils.removeLinesContaining(context, "pp_session.txt", FileUtils.getFilePath(context, "/files/ppsdk2/session/"), sessionId);
		long startMillis = DateHelper.toMillis(visit.getStartTime());
		long lastUpdateMillis = DateHelper.toMillis(visit.getLastUpdateTime());
		if(beacon instanceof PPPPBeacon) {
			PPPPBeacon ppBeacon = (PPPPBeacon) beacon;
			EventTracker.sendDepartWithExtra(context, beaconId, visit.getBeaconSessionID(), String.valueOf(startMillis), String.valueOf(lastUpdateMillis), String.valueOf(visit.getDwellTime()), ppBeacon.getBatteryStr());
		} else {
			EventTracker.sendDepart(context, beaconId, visit.getBeaconSessionID(), String.valueOf(startMillis), String.valueOf(lastUpdateMillis), String.valueOf(visit.getDwellTime()));
		}
		return visit;
	}

	/**
	 * Rebuilds a beacon from the session key alone and makes a depart visit from it. Keys that
	 * don't split become PPPPBeacon with the stored UUID and tags, or with null values when no
	 * record exists. Apple keys take major and minor from the second and third parts.
	 */
	private static PPiBeaconVisit restoreVisit(Context context, BeaconIdentity session) {
		String beaconKey = session.getBeaconKey();
		int major = 0;
		int minor = 0;
		PPiBeaconVisit visit;
		String[] keyParts = splitSessionKey(beaconKey);
		if(keyParts == null) {
			WifiData wifiData = BeaconDataStore.findBeaconData(context, beaconKey);
			PPPPBeacon ppBeacon = null;
			if(wifiData != null) {
				ppBeacon = new PPPPBeacon(beaconKey, wifiData.wifiUuid, wifiData.tags, 0);
			} else {
				ppBeacon = new PPPPBeacon(beaconKey, null, null, 0);
			}

			visit = BeaconDepartRecorder.createDepartVisitDefault(context, ppBeacon, session);
		} else {
			AppleBeaconData beaconData = BeaconRepository.getBeaconData(context, keyParts[0], keyParts[1], keyParts[2], beaconKey);

            // A non-numeric major or minor is reported and left at 0, so the visit is still built.
            try {
                major = Integer.valueOf(keyParts[1]);
                minor = Integer.valueOf(keyParts[2]);
            } catch (NumberFormatException e) {
                EventTracker.reportError(context, ExceptionConverter.toException(e));
            }

            // Without stored data, the beacon gets no name or tags and the default depart recorder
            // is used. With stored data, it gets the stored name and tags, and RSSI 0 is passed.
            if(beaconData == null) {
				visit = BeaconDepartRecorder.createDepartVisitDefault(context, new PPAppleiBeacon(keyParts[0], major, minor, null, null), session);
			} else {
				List<PPiBeaconTag> tags = BeaconRecordBase.toBeaconTags(beaconData.tags);
				visit = BeaconDepartRecorder.createDepartVisit(context, new PPAppleiBeacon(keyParts[0], major, minor, beaconData.beaconName, tags), 0, session);
			}
		}

        BeaconBroadcasts.onBeaconDepart(context, visit);

		long startMillis = DateHelper.toMillis(visit.getStartTime());
		long lastUpdateMillis = DateHelper.toMillis(visit.getLastUpdateTime());
		// The type is checked on the rebuilt beacon held by the visit, since no scanned beacon is
		// passed in.
		if(visit.getPPiBeacon() instanceof PPPPBeacon) {
			PPPPBeacon ppBeacon = (PPPPBeacon) visit.getPPiBeacon();
			EventTracker.sendDepartWithExtra(context, beaconKey, visit.getBeaconSessionID(), String.valueOf(startMillis), String.valueOf(lastUpdateMillis), String.valueOf(visit.getDwellTime()), ppBeacon.getBatteryStr());
		} else {
			EventTracker.sendDepart(context, beaconKey, visit.getBeaconSessionID(), String.valueOf(startMillis), String.valueOf(lastUpdateMillis), String.valueOf(visit.getDwellTime()));
		}

		return visit;
	}

	/**
	 * Finds the beacon's session by matching the quoted "beacon_id" JSON fragment in the session
	 * file. Returns null when there is no session and the RSSI is below the arrive threshold, or
	 * when the stored line fails to parse.
	 */
	public static PPiBeaconVisit reportVisit(Context context, String beaconId, int rssi, PPiBeacon beacon) {
		PPiBeaconVisit visit = null;
		String sessionLine = FileUtils.readMatchingLine(context, "pp_session.txt", FileUtils.getFilePath(context, "/files/ppsdk2/session/"), "\"beacon_id\":\"" + beaconId + "\"");
		if(TextUtils.isEmpty(sessionLine)) {
			int arriveRssi = PassportSettings.getArriveRssi(context);
			// Example: with an arrive RSSI of -75, a reading of -70 arrives and -80 does not; a
			// setting of 1 lets any reading arrive.
			boolean canArrive = 1 == arriveRssi || rssi >= arriveRssi;
			if(canArrive) {
				visit = BeaconArrivalRecorder.createArrivalVisit(beacon, rssi);

                BeaconBroadcasts.onBeaconArrive(context, visit);

				// Storing the arrival session makes the next reading of this beacon take the else
				// branch below.
				BeaconArrivalRecorder.recordArrivalSession(context, beaconId, visit.getBeaconSessionID(), visit.getStartTime());
				long startMillis = DateHelper.toMillis(visit.getStartTime());
				long lastUpdateMillis = DateHelper.toMillis(visit.getLastUpdateTime());
				if(beacon instanceof PPPPBeacon) {
					PPPPBeacon ppBeacon = (PPPPBeacon) beacon;
					EventTracker.sendArriveWithExtra(context, beaconId, visit.getBeaconSessionID(), String.valueOf(rssi), String.valueOf(startMillis), String.valueOf(lastUpdateMillis), String.valueOf(visit.getDwellTime()), ppBeacon.getBatteryStr());
				} else {
					EventTracker.sendArrive(context, beaconId, visit.getBeaconSessionID(), String.valueOf(rssi), String.valueOf(startMillis), String.valueOf(lastUpdateMillis), String.valueOf(visit.getDwellTime()));
				}
			}
		} else {
			BeaconIdentity session = parseSession(context, sessionLine);
			if(session != null) {
				int departRssi = PassportSettings.getDepartRssi(context);
				// With a depart RSSI of 1, signal is ignored and only dwell decides. Otherwise a
				// depart needs both a weak reading and enough dwell: with a threshold of -80, a
				// reading of -85 departs, while -70 stays a sighting.
				if(1 == departRssi) {
					if(isDwellInRange(context, session)) {
						visit = departVisit(context, beaconId, session, rssi, beacon);
					} else {
						visit = createVisit(context, beaconId, session, rssi, beacon);
					}
				} else if(rssi < departRssi && isDwellInRange(context, session)) {
					visit = departVisit(context, beaconId, session, rssi, beacon);
				} else {
					visit = createVisit(context, beaconId, session, rssi, beacon);
				}
			}
		}

		return visit;
	}
}
