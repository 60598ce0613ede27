/*
 * Keeps per-tag visit sessions in step with beacon scan events, using the tag-session and
 * beacon-session file lists and parsers inherited from SessionStore. The enter, depart and
 * sighting handlers load the stored tag sessions before doing anything else. When no tag sessions
 * are stored, enter and sighting treat every tag on the beacon as a new arrival, while depart
 * returns. Each tag session stores a comma-separated list of beacon ids, and the helpers add the
 * current id, drop it, or close the session when it held only that id. Whole-session departures
 * from batches and retries pass through reportTagVisit.
 */
package jp.evvetro.android.tasks;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import jp.evvetro.android.PPAppleiBeacon;
import jp.evvetro.android.PPPPBeacon;
import jp.evvetro.android.PPiBeaconTag;
import jp.evvetro.android.PPiBeaconTagVisit;
import jp.evvetro.android.PPiBeaconVisit;
import jp.evvetro.android.obfuscated.event.BeaconBroadcasts;
import jp.evvetro.android.obfuscated.database.BeaconRepository;
import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.model.AppleBeaconData;
import jp.evvetro.android.obfuscated.model.BeaconTag;
import jp.evvetro.android.obfuscated.session.BeaconIdentity;
import jp.evvetro.android.obfuscated.session.SessionInfo;
import jp.evvetro.android.obfuscated.log.EventTracker;
import jp.evvetro.android.obfuscated.util.DateHelper;
import jp.evvetro.android.obfuscated.util.FileUtils;
import jp.evvetro.android.obfuscated.visitsession.BeaconDepartRecorder;
import jp.evvetro.android.obfuscated.visitsession.BeaconRecordBase;
import jp.evvetro.android.obfuscated.visitsession.TagArrivalRecorder;
import jp.evvetro.android.obfuscated.visitsession.TagDepartRecorder;
import jp.evvetro.android.obfuscated.visitsession.TagSightingRecorder;

/**
 * Routes beacon enter, sighting and depart events to per-tag sessions. A tag with no stored session
 * gets an arrival, and one with a session gets a sighting update. A session whose only beacon is
 * leaving gets a departure. Each outcome is broadcast, then persisted or removed, then logged.
 */
public final class BeaconVisitDispatcher extends SessionStore {

	/**
	 * str is the beacon's id, compared against and stored in the sessions' comma-separated id
	 * lists. Each tag of the beacon is looked up by tag id among the stored session files. The
	 * lookup result decides between a fresh arrival and an update of the existing session.
	 */
	public static void handleVisitEnter(Context context, String str, PPiBeaconVisit pPiBeaconVisit) {
		List tagSessionFiles = loadTagSessionFiles(context);
		// A null list and an empty list both mean no tag has a session yet, so the per-tag lookup
		// is skipped.
		if (tagSessionFiles == null || tagSessionFiles.size() == 0) {
			processAllTags(context, str, pPiBeaconVisit);
		}
		else {
			Iterator it = pPiBeaconVisit.getPPiBeacon().getTags().iterator();
			while (it.hasNext()) {
				PPiBeaconTag pPiBeaconTag = (PPiBeaconTag) it.next();
				String findBeaconTagSession = findBeaconTagSession(tagSessionFiles, pPiBeaconTag.getTagId());
				// TextUtils.isEmpty treats both a null and an empty lookup result as no session
				// for this tag.
				if (TextUtils.isEmpty(findBeaconTagSession)) {
					processTagVisit(context, str, pPiBeaconTag, pPiBeaconVisit);
				}
				else {
					updateTagSession(context, parseTagSession(context, findBeaconTagSession), pPiBeaconVisit, str, pPiBeaconTag);
				}
			}
		}
	}

	private static void processAllTags(Context context, String str, PPiBeaconVisit pPiBeaconVisit) {
		Iterator it = pPiBeaconVisit.getPPiBeacon().getTags().iterator();
		while (it.hasNext()) {
			processTagVisit(context, str, (PPiBeaconTag) it.next(), pPiBeaconVisit);
		}
	}

	/**
	 * Builds an arrival visit for one tag and broadcasts it. It then stores a new session holding
	 * this beacon id, the visit's session id and its start time. The enter log comes last, with
	 * the start and last-update times as milliseconds.
	 */
	private static void processTagVisit(Context context, String str, PPiBeaconTag pPiBeaconTag, PPiBeaconVisit pPiBeaconVisit) {
		PPiBeaconTagVisit createTagArrivalVisit = TagArrivalRecorder.createTagArrivalVisit(pPiBeaconVisit, pPiBeaconTag);
		BeaconBroadcasts.onTagArrive(context, createTagArrivalVisit);
		TagArrivalRecorder.recordTagArrivalSession(context,
				pPiBeaconTag.getTagId(), str, createTagArrivalVisit.getBeaconTagSessionID(), createTagArrivalVisit.getStartTime());
		long toMillis = DateHelper.toMillis(createTagArrivalVisit.getStartTime());
		long toMillis2 = DateHelper.toMillis(createTagArrivalVisit.getLastUpdateTime());
		// A PPPPBeacon visit goes to the PP enter log. Any other beacon, or a null visit, goes to
		// the plain enter log.
		if (pPiBeaconVisit == null || !(pPiBeaconVisit.getPPiBeacon() instanceof PPPPBeacon)) {
			EventTracker.logTagEnter(context, pPiBeaconTag.getTagId(), createTagArrivalVisit.getBeaconTagSessionID(),
					String.valueOf(toMillis), String.valueOf(toMillis2), String.valueOf(createTagArrivalVisit.getDwellTime()));
		}
		else {
			EventTracker.logPPTagEnter(context, pPiBeaconTag.getTagId(), createTagArrivalVisit.getBeaconTagSessionID(),
					String.valueOf(toMillis), String.valueOf(toMillis2), String.valueOf(createTagArrivalVisit.getDwellTime()));
		}
	}

	/**
	 * A session is updated only when it belongs to this tag, so a null session or another tag's
	 * session is left alone. That is what lets handleVisitSighting offer every stored session to
	 * this method. The sighting visit combines this beacon's visit with pending visits for the
	 * tag's other beacons. The session is then rewritten with its session id and start timestamp
	 * kept and the current time stamped.
	 */
	private static void updateTagSession(Context context, SessionInfo sessionInfo,
			PPiBeaconVisit pPiBeaconVisit, String str, PPiBeaconTag pPiBeaconTag) {
		if (sessionInfo != null && sessionInfo.getTagId().equals(pPiBeaconTag.getTagId())) {
			String beaconIds = sessionInfo.getBeaconIds();
			ArrayList arrayList = new ArrayList();
			// The stored ids become a mutable list, e.g. "a,b" gives [a, b]; this list is what
			// gets saved back below.
			arrayList.addAll(Arrays.asList(beaconIds.split(",")));
			ArrayList arrayList2 = new ArrayList();
			arrayList2.add(pPiBeaconVisit);
			// Other beacons' visits are gathered only when beacon sessions exist and the
			// repository lists beacons for this tag.
			List beaconSessionFiles = loadSessionFiles(context);
			if (beaconSessionFiles != null && beaconSessionFiles.size() > 0) {
				List beaconTags = BeaconRepository.getBeaconTags(context, pPiBeaconTag.getTagId());
				if (beaconTags != null && beaconTags.size() > 0) {
					List pendingVisits = collectPendingVisits(context, beaconTags, beaconSessionFiles, str);
					if (pendingVisits != null && pendingVisits.size() > 0) {
						arrayList2.addAll(pendingVisits);
					}
				}
			}
			PPiBeaconTagVisit createTagSightingVisit = TagSightingRecorder.createTagSightingVisit(
					context, pPiBeaconTag, pPiBeaconVisit, arrayList2, sessionInfo);
			BeaconBroadcasts.onTagVisit(context, createTagSightingVisit);
			// The id is appended only when the session does not list it yet.
			if (!arrayList.contains(str)) {
				arrayList.add(str);
			}
			if (arrayList != null && arrayList.size() != 0) {
				// For example, a session holding "a" sighted by beacon b is saved as [a, b];
				// sighted again by a it stays [a].
				TagSightingRecorder.recordTagSightingSession(context,
						sessionInfo.getTagId(), arrayList, sessionInfo.getSessionId(), sessionInfo.getTimeStamp(), new Date());
				long toMillis = DateHelper.toMillis(createTagSightingVisit.getStartTime());
				long toMillis2 = DateHelper.toMillis(createTagSightingVisit.getLastUpdateTime());
				// Same PP-or-plain choice as in processTagVisit, here for the stay log.
				if (pPiBeaconVisit == null || !(pPiBeaconVisit.getPPiBeacon() instanceof PPPPBeacon)) {
					EventTracker.logTagStay(context, pPiBeaconTag.getTagId(), createTagSightingVisit.getBeaconTagSessionID(),
							String.valueOf(toMillis), String.valueOf(toMillis2),
							String.valueOf(createTagSightingVisit.getDwellTime()));
				}
				else {
					EventTracker.logPPTagStay(context, pPiBeaconTag.getTagId(), createTagSightingVisit.getBeaconTagSessionID(),
							String.valueOf(toMillis), String.valueOf(toMillis2),
							String.valueOf(createTagSightingVisit.getDwellTime()));
				}
			}
		}
	}

	/**
	 * Handles a beacon leaving range (IBeaconScanTasks calls it on a departure). Does nothing when
	 * no tag session exists, because a departure never starts an arrival here.
	 */
	public static void handleVisitDepart(Context context, String str, PPiBeaconVisit pPiBeaconVisit) {
		List<String> tagSessionFiles = loadTagSessionFiles(context);
		if (tagSessionFiles == null || tagSessionFiles.size() == 0) {
			return;
		}
		// A beacon with tags is handled tag by tag. An untagged beacon, with a null or empty tag
		// list, is checked against every stored session instead.
		if (pPiBeaconVisit.getPPiBeacon() != null && pPiBeaconVisit.getPPiBeacon().getTags() != null
				&& pPiBeaconVisit.getPPiBeacon().getTags().size() != 0) {
			for (PPiBeaconTag pPiBeaconTag : pPiBeaconVisit.getPPiBeacon().getTags()) {
				String findBeaconTagSession = findBeaconTagSession(tagSessionFiles, pPiBeaconTag.getTagId());
				if (findBeaconTagSession != null) {
					// Tags with no stored session are skipped, since a departure never opens one.
					SessionInfo parseTagSession = parseTagSession(context, findBeaconTagSession);
					// the session held only this beacon, so the tag is departed
					if (TextUtils.equals(parseTagSession.getBeaconIds(), str)) {
						// The depart visit is built from this visit plus departure visits that
						// collectVisitsForBeacons makes for the session's other ids.
						PPiBeaconTagVisit createTagDepartVisit = TagDepartRecorder.createTagDepartVisit(context, pPiBeaconTag,
								pPiBeaconVisit, collectVisitsForBeacons(context, parseTagSession, str), parseTagSession);
						BeaconBroadcasts.onTagDepart(context, createTagDepartVisit);
						// Removing the session after the broadcast means the next enter for this
						// tag finds no session and starts a fresh arrival.
						TagDepartRecorder.removeTagSession(context, createTagDepartVisit.getBeaconTagSessionID());
						long toMillis = DateHelper.toMillis(createTagDepartVisit.getStartTime());
						long toMillis2 = DateHelper.toMillis(createTagDepartVisit.getLastUpdateTime());
						if (pPiBeaconVisit != null && pPiBeaconVisit.getPPiBeacon() instanceof PPPPBeacon) {
							EventTracker.logPPTagExit(context, pPiBeaconTag.getTagId(),
									createTagDepartVisit.getBeaconTagSessionID(), String.valueOf(toMillis),
									String.valueOf(toMillis2), String.valueOf(createTagDepartVisit.getDwellTime()));
						}
						else {
							EventTracker.logTagExit(context, pPiBeaconTag.getTagId(),
									createTagDepartVisit.getBeaconTagSessionID(), String.valueOf(toMillis),
									String.valueOf(toMillis2), String.valueOf(createTagDepartVisit.getDwellTime()));
						}
					}
					else {
						// Other beacons still hold the tag, so only this id is dropped and the
						// session stays open.
						removeSessionBeacon(context, parseTagSession, str);
					}
				}
			}
		}
		else {
			// For an untagged beacon, a session holding exactly this id is settled by
			// sendVisitsForSession with this visit alone. A session that merely lists the id has
			// it removed.
			for (String str2 : tagSessionFiles) {
				SessionInfo parseTagSession = parseTagSession(context, str2);
				if (TextUtils.equals(parseTagSession.getBeaconIds(), str)) {
					ArrayList arrayList = new ArrayList();
					arrayList.add(pPiBeaconVisit);
					sendVisitsForSession(context, arrayList, str2);
				}
				else if (Arrays.asList(parseTagSession.getBeaconIds().split(",")).contains(str)) {
					// The match is on whole elements, so for ids "ab,c" a departing "a" removes
					// nothing.
					removeSessionBeacon(context, parseTagSession, str);
				}
			}
		}
	}

	/**
	 * Handles a beacon sighted again in range (IBeaconScanTasks calls it on a sighting). A null
	 * context or visit is ignored.
	 */
	public static void handleVisitSighting(Context context, String str, PPiBeaconVisit pPiBeaconVisit) {
		if (context == null || pPiBeaconVisit == null) {
			return;
		}
		// With no stored sessions every tag on the beacon arrives, as on enter.
		List<String> tagSessionFiles = loadTagSessionFiles(context);
		if (tagSessionFiles == null || tagSessionFiles.size() == 0) {
			processAllTags(context, str, pPiBeaconVisit);
			return;
		}
		// First pass: each tag that no stored session belongs to starts an arrival. Sessions are
		// matched by the tag id parsed from each file.
		List tags = pPiBeaconVisit.getPPiBeacon().getTags();
		if (tags != null) {
			Iterator it = tags.iterator();
			while (it.hasNext()) {
				PPiBeaconTag pPiBeaconTag = (PPiBeaconTag) it.next();
				Iterator it2 = tagSessionFiles.iterator();
				// hasSession marks whether any stored session already belongs to this tag. Session
				// files are parsed one by one until a match is found.
				boolean hasSession = false;
				while (true) {
					if (it2.hasNext()) {
						if (TextUtils.equals(pPiBeaconTag.getTagId(),
								parseTagSession(context, (String) it2.next()).getTagId())) {
							hasSession = true;
							break;
						}
					}
					else {
						break;
					}
				}
				if (!hasSession) {
					processTagVisit(context, str, pPiBeaconTag, pPiBeaconVisit);
				}
			}
		}
		// Second pass: every stored session is offered to updateTagSession once per tag of the
		// beacon, and that method ignores sessions of other tags.
		for (String str2 : tagSessionFiles) {
			SessionInfo parseTagSession = parseTagSession(context, str2);
			// An untagged beacon follows the same close-or-trim rule as in handleVisitDepart.
			if (pPiBeaconVisit.getPPiBeacon().getTags() == null || pPiBeaconVisit.getPPiBeacon().getTags().size() == 0) {
				String beaconIds = parseTagSession.getBeaconIds();
				if (TextUtils.equals(beaconIds, str)) {
					ArrayList arrayList = new ArrayList();
					arrayList.add(pPiBeaconVisit);
					sendVisitsForSession(context, arrayList, str2);
				}
				else if (Arrays.asList(beaconIds.split(",")).contains(str)) {
					removeSessionBeacon(context, parseTagSession, str);
				}
			}
			else {
				for (PPiBeaconTag pPiBeaconTag2 : pPiBeaconVisit.getPPiBeacon().getTags()) {
					updateTagSession(context, parseTagSession, pPiBeaconVisit, str, pPiBeaconTag2);
				}
			}
		}
	}

	/**
	 * Each stored tag session is settled against the given visits through sendVisitsForSession.
	 * The pp_t_session.txt file in the session directory is deleted afterwards, even when the list
	 * is null or empty or no sessions exist.
	 */
	public static void sendPendingVisits(Context context, List<PPiBeaconVisit> list) {
		if (list != null && list.size() > 0) {
			List tagSessionFiles = loadTagSessionFiles(context);
			if (tagSessionFiles != null && tagSessionFiles.size() != 0) {
				Iterator it = tagSessionFiles.iterator();
				while (it.hasNext()) {
					sendVisitsForSession(context, list, (String) it.next());
				}
			}
		}
		FileUtils.deleteFile(context, "pp_t_session.txt", FileUtils.getFilePath(context, "/files/ppsdk2/session/"));
	}

	/**
	 * When visits are given, each stored session is settled through sendVisitsForSession as in
	 * sendPendingVisits, but no file is deleted. Without visits, a session whose tag has no
	 * beacons in the repository is closed with a depart visit. That visit is built from departure
	 * visits for its beacon ids.
	 */
	public static void retryPendingVisits(Context context, List<PPiBeaconVisit> list) {
		List<String> tagSessionFiles = loadTagSessionFiles(context);
		if (tagSessionFiles == null || tagSessionFiles.size() == 0) {
			return;
		}
		for (String str : tagSessionFiles) {
			if (list != null && list.size() != 0) {
				sendVisitsForSession(context, list, str);
			}
			else {
				SessionInfo parseTagSession = parseTagSession(context, str);
				List beaconTags = BeaconRepository.getBeaconTags(context, parseTagSession.getTagId());
				if (beaconTags == null || beaconTags.size() == 0) {
					List asList = Arrays.asList(parseTagSession.getBeaconIds().split(","));
					if (asList != null && asList.size() != 0) {
						Iterator it = asList.iterator();
						List<PPiBeaconVisit> list2 = null;
						while (it.hasNext()) {
							String str2 = (String) it.next();
							// Only ids that splitSessionKey can split are used. list2 keeps the
							// result for the last such id, each call leaving that id itself out,
							// and stays null when no id splits.
							if (splitSessionKey(str2) != null) {
								list2 = collectVisitsForBeacons(context, parseTagSession, str2);
							}
						}
						// Because the repository has no beacons for this tag, the tag is rebuilt
						// from the session's tag id with empty name and kind. The empty kind makes
						// reportTagVisit write the plain exit log.
						reportTagVisit(TagDepartRecorder.createTagDepartVisit(context, new PPiBeaconTag(parseTagSession.getTagId(), "", ""), null, list2, parseTagSession), context);
					}
				}
			}
		}
	}

	/**
	 * Builds sighting visits for the tag's other beacons. For each repository entry whose key is
	 * not str, every beacon session with the same key is found, and the key is split into its
	 * first three parts. When the repository holds Apple beacon data for those parts, a sighting
	 * visit is added with 0 as the last argument. A key matched by several session files therefore
	 * yields several visits.
	 */
	private static List<PPiBeaconVisit> collectPendingVisits(Context context, List<BeaconTag> list, List<String> list2, String str) {
		ArrayList arrayList = new ArrayList();
		for (BeaconTag beaconTag : list) {
			if (beaconTag != null && !beaconTag.key.equals(str)) {
				for (String str2 : list2) {
					if (!TextUtils.isEmpty(str2)) {
						BeaconIdentity parseSession = parseSession(context, str2);
						if (beaconTag.key.equals(parseSession.getBeaconKey())) {
							String[] splitSessionKey = splitSessionKey(beaconTag.key);
							if (splitSessionKey != null) {
								AppleBeaconData beaconData = BeaconRepository.getBeaconData(context,
										splitSessionKey[0], splitSessionKey[1], splitSessionKey[2], beaconTag.key);
								if (beaconData != null) {
									arrayList.add(TagSightingRecorder.createAppleBeaconSightingVisit(context, beaconData, parseSession, 0));
								}
							}
						}
					}
				}
			}
		}
		return arrayList;
	}

	/**
	 * Builds departure visits for every id in the session except str. Each id that splits and has
	 * repository data becomes a PPAppleiBeacon using the second and third key parts as major and
	 * minor. Its beacon session comes from findSessionContaining. An empty list comes back when no
	 * beacon sessions are stored.
	 */
	private static List<PPiBeaconVisit> collectVisitsForBeacons(Context context, SessionInfo sessionInfo, String str) {
		String[] split = sessionInfo.getBeaconIds().split(",");
		ArrayList arrayList = new ArrayList();
		if (split == null || split.length == 0) {
			return arrayList;
		}
		List beaconSessionFiles = loadSessionFiles(context);
		if (beaconSessionFiles == null || beaconSessionFiles.size() == 0) {
			return arrayList;
		}
		for (String str2 : split) {
			if (!TextUtils.isEmpty(str2) && !str2.equals(str)) {
				String[] splitSessionKey = splitSessionKey(str2);
				if (splitSessionKey != null) {
					AppleBeaconData beaconData = BeaconRepository.getBeaconData(
							context, splitSessionKey[0], splitSessionKey[1], splitSessionKey[2], str2);
					if (beaconData != null) {
						BeaconIdentity parseSession = parseSession(context, findSessionContaining(beaconSessionFiles, str2));
						List<PPiBeaconTag> arrayList2 = BeaconRecordBase.toBeaconTags(beaconData.tags);
						int minor = 0;
						int major = 0;
						// A part that is not a number is reported and its value stays 0. Because
						// major parses first, parts "u","12","x" give major 12 and minor 0.
						try {
							major = Integer.valueOf(splitSessionKey[1]).intValue();
							minor = Integer.valueOf(splitSessionKey[2]).intValue();
						}
						catch (NumberFormatException e) {
							EventTracker.reportError(context, ExceptionConverter.toException(e));
						}
						PPAppleiBeacon pPAppleiBeacon = new PPAppleiBeacon(splitSessionKey[0], major, minor, beaconData.beaconName, arrayList2);
						arrayList.add(BeaconDepartRecorder.createDepartVisit(context, pPAppleiBeacon, 0, parseSession));
					}
				}
			}
		}
		return arrayList;
	}

	/**
	 * Settles one stored tag session against a batch of visits. If the repository lists no beacons
	 * for the session's tag, the session is closed at once. The depart visit then holds the
	 * batch's visits whose beacon id is in the session, under a tag carrying only the tag id.
	 * Otherwise the session is closed or trimmed below.
	 */
	private static void sendVisitsForSession(Context context, List<PPiBeaconVisit> list, String str) {
		SessionInfo parseTagSession = parseTagSession(context, str);
		List<BeaconTag> beaconTags = BeaconRepository.getBeaconTags(context, parseTagSession.getTagId());
		if (beaconTags == null || beaconTags.size() == 0) {
			ArrayList arrayList = new ArrayList();
			for (PPiBeaconVisit pPiBeaconVisit : list) {
				if (pPiBeaconVisit != null) {
					String beaconID = pPiBeaconVisit.getPPiBeacon().getBeaconID();
					if (Arrays.asList(parseTagSession.getBeaconIds().split(",")).contains(beaconID)) {
						arrayList.add(pPiBeaconVisit);
					}
				}
			}
			// This branch always reports, so the session is closed even when no visit in the batch
			// matched.
			PPiBeaconTagVisit createTagDepartVisit = TagDepartRecorder.createTagDepartVisit(
					context, new PPiBeaconTag(parseTagSession.getTagId(), "", ""), null, arrayList, parseTagSession);
			reportTagVisit(createTagDepartVisit, context);
			return;
		}
		// Otherwise each visit is sorted against the session's ids. A matching visit goes to
		// arrayList2, and the session's ids without a visit stay in arrayList3.
		String[] split = parseTagSession.getBeaconIds().split(",");
		if (split == null || split.length == 0) {
			return;
		}
		ArrayList arrayList2 = new ArrayList();
		ArrayList arrayList3 = new ArrayList(Arrays.asList(split));
		for (PPiBeaconVisit pPiBeaconVisit2 : list) {
			// Null visits and visits without a beacon are skipped.
			if (pPiBeaconVisit2 != null && pPiBeaconVisit2.getPPiBeacon() != null) {
				// a tagged beacon only counts when one of its tags is the session's tag
				if (pPiBeaconVisit2.getPPiBeacon().getTags() != null && pPiBeaconVisit2.getPPiBeacon().getTags().size() != 0) {
					boolean hasSessionTag = false;
					Iterator it = pPiBeaconVisit2.getPPiBeacon().getTags().iterator();
					while (it.hasNext()) {
						if (((PPiBeaconTag) it.next()).getTagId().equals(parseTagSession.getTagId())) {
							hasSessionTag = true;
							break;
						}
					}
					if (!hasSessionTag) {
						continue;
					}
				}
				// For example, session "a,b" with a visit for a gives arrayList2 [a] and
				// arrayList3 [b].
				if (arrayList3.remove(pPiBeaconVisit2.getPPiBeacon().getBeaconID())) {
					// remove succeeds once per id, so a second visit for the same beacon is not
					// added again, and a visit for an id outside the session is dropped.
					arrayList2.add(pPiBeaconVisit2);
				}
			}
		}
		// The tag's name and kind come from the repository entry with the session's tag id.
		BeaconTag findCacheByTagId = findCacheByTagId(beaconTags, parseTagSession.getTagId());
		PPiBeaconTag pPiBeaconTag = new PPiBeaconTag(findCacheByTagId.tagId, findCacheByTagId.tagName, findCacheByTagId.beaconKind);
		PPiBeaconTagVisit createTagDepartVisit2 = TagDepartRecorder.createTagDepartVisit(
				context, pPiBeaconTag, null, arrayList2, parseTagSession);
		// When every session beacon had a visit in the batch, the whole tag departs. Otherwise the
		// session that the batch touched is rewritten with the leftover ids and logged as a stay. For
		// example, session "a,b" with only a visit for a keeps the session holding [b].
		if (split.length == arrayList2.size()) {
			reportTagVisit(createTagDepartVisit2, context);
		}
		else if (arrayList2.size() > 0) {
			// This runs only when some but not all session beacons matched. With no matching visit
			// neither branch runs and the session stays as stored.
			TagSightingRecorder.recordTagSightingSession(context,
					parseTagSession.getTagId(), arrayList3, parseTagSession.getSessionId(), parseTagSession.getTimeStamp(), new Date());
			long toMillis = DateHelper.toMillis(createTagDepartVisit2.getStartTime());
			long toMillis2 = DateHelper.toMillis(createTagDepartVisit2.getLastUpdateTime());
			// Tag kind "p" selects the PP stay log, as in reportTagVisit.
			if (!TextUtils.equals(pPiBeaconTag.getTagKind(), "p")) {
				EventTracker.logTagStay(
						context, pPiBeaconTag.getTagId(), createTagDepartVisit2.getBeaconTagSessionID(),
						String.valueOf(toMillis), String.valueOf(toMillis2), String.valueOf(createTagDepartVisit2.getDwellTime()));
			}
			else {
				EventTracker.logPPTagStay(
						context, pPiBeaconTag.getTagId(), createTagDepartVisit2.getBeaconTagSessionID(),
						String.valueOf(toMillis), String.valueOf(toMillis2), String.valueOf(createTagDepartVisit2.getDwellTime()));
			}
		}
	}

	/**
	 * Returns the first entry whose tagId equals str, or null when none does. equals is called on
	 * str, so str must be non-null.
	 */
	private static BeaconTag findCacheByTagId(List<BeaconTag> list, String str) {
		for (BeaconTag next : list) {
			if (str.equals(next.tagId)) {
				return next;
			}
		}
		return null;
	}

	/**
	 * Rewrites the session without str, keeping its tag, session id and start timestamp, and
	 * stamping the current time. "a,b" minus a saves [b], while "a" minus a writes nothing and
	 * leaves the stored session as it was.
	 */
	private static void removeSessionBeacon(Context context, SessionInfo sessionInfo, String str) {
		String[] split = sessionInfo.getBeaconIds().split(",");
		ArrayList arrayList = new ArrayList();
		for (String str2 : split) {
			if (!str2.equals(str)) {
				arrayList.add(str2);
			}
		}
		if (arrayList.size() != 0) {
			TagSightingRecorder.recordTagSightingSession(context,
					sessionInfo.getTagId(), arrayList, sessionInfo.getSessionId(), sessionInfo.getTimeStamp(), new Date());
		}
	}

	/**
	 * Closes a tag session: the departure is broadcast, the session is removed by the visit's
	 * session id, then the exit log is written. A visit without a tag logs a null tag id on the
	 * plain exit log, and tag kind "p" selects the PP exit log.
	 */
	private static void reportTagVisit(PPiBeaconTagVisit pPiBeaconTagVisit, Context context) {
		BeaconBroadcasts.onTagDepart(context, pPiBeaconTagVisit);
		TagDepartRecorder.removeTagSession(context, pPiBeaconTagVisit.getBeaconTagSessionID());
		long toMillis = DateHelper.toMillis(pPiBeaconTagVisit.getStartTime());
		long toMillis2 = DateHelper.toMillis(pPiBeaconTagVisit.getLastUpdateTime());
		String str = null;
		PPiBeaconTag pPiBeaconTag = pPiBeaconTagVisit.getPPiBeaconTag();
		if (pPiBeaconTag != null) {
			str = pPiBeaconTag.getTagId();
		}
		if (pPiBeaconTag == null || !TextUtils.equals(pPiBeaconTag.getTagKind(), "p")) {
			EventTracker.logTagExit(
					context, str, pPiBeaconTagVisit.getBeaconTagSessionID(), String.valueOf(toMillis), String.valueOf(toMillis2),
					String.valueOf(pPiBeaconTagVisit.getDwellTime()));
		}
		else {
			EventTracker.logPPTagExit(
					context, str, pPiBeaconTagVisit.getBeaconTagSessionID(), String.valueOf(toMillis), String.valueOf(toMillis2),
					String.valueOf(pPiBeaconTagVisit.getDwellTime()));
		}
	}
}
