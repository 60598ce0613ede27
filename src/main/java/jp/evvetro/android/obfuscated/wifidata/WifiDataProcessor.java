/*
 * Tracks which known Wi-Fi networks are in range and turns each scan result into arrive, sighting
 * and depart events. The constructor rebuilds the entry map from open WIFI sessions; processWifis
 * then registers the networks seen in a scan, which updates sessions through SessionManager, and
 * afterwards expires networks unseen for long enough. Each session transition becomes a
 * PPWifiVisit or, for tag sessions, a PPWifiTagVisit, which is broadcast through WifiBroadcasts
 * and sent to EventTracker. The entries map, keyed by Wi-Fi id, is the state every step reads or
 * updates.
 */
package jp.evvetro.android.obfuscated.wifidata;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.evvetro.android.PPWifi;
import jp.evvetro.android.PPWifiTag;
import jp.evvetro.android.PPWifiTagVisit;
import jp.evvetro.android.PPWifiVisit;
import jp.evvetro.android.obfuscated.database.TileQueries;
import jp.evvetro.android.obfuscated.event.WifiBroadcasts;
import jp.evvetro.android.obfuscated.log.EventTracker;
import jp.evvetro.android.obfuscated.model.BeaconTag2;
import jp.evvetro.android.obfuscated.model.SpotRecord;
import jp.evvetro.android.obfuscated.session.BeaconType;
import jp.evvetro.android.obfuscated.session.SessionManager;
import jp.evvetro.android.obfuscated.session.TransitionType;
import jp.evvetro.android.obfuscated.util.DateHelper;
import jp.evvetro.android.obfuscated.util.Logger;
import jp.evvetro.android.obfuscated.wifiscan.ScanManager;
import jp.evvetro.android.obfuscated.wifiscan.WifiScanSettings;

public final class WifiDataProcessor {
    /**
     * A network must have an entry here before its transitions can be reported: processEvents
     * skips ids missing from this map and buildVisit returns null for them.
     */
    private final HashMap<String, WifiEntry> entries;

    /**
     * Restores an entry for each open WIFI session whose record can be loaded by id. Restored
     * entries get type 0 and lastSeen 0, so one absent from the next scan passes the timeout test
     * in expireWifis at once.
     */
    public WifiDataProcessor(Context context) {
        this.entries = new HashMap<>();
        HashMap<String, SessionManager.Session> sessionsOfType = SessionManager.getInstance().getSessionsByType(context, BeaconType.WIFI);
        if (sessionsOfType != null) {
            if (sessionsOfType.size() > 0) {
                List<String> targetIdList = new ArrayList<>(sessionsOfType.keySet());
                HashMap<String, SpotRecord> recordMap = TileQueries.loadRecordsByIds(context, targetIdList);

                if (recordMap == null) {
                    // A null lookup result counts as no records found, so every open session is
                    // departed below.
                    recordMap = new HashMap<>();
                }
                List<SessionManager.Session> illegalSessions = new ArrayList<>();

                for (String wifiId : targetIdList) {
                    if (recordMap.containsKey(wifiId)) {
                        SpotRecord record = recordMap.get(wifiId);
                        this.entries.put(wifiId, new WifiEntry(wifiId, record, 0));
                    } else {
                        // A session with no stored record cannot be turned into a visit, so it is
                        // departed right away and the transitions from that call are not reported.
                        illegalSessions.add(sessionsOfType.get(wifiId));
                    }
                }

                SessionManager.getInstance().departSessions(context, illegalSessions);
            }
        }
    }

    /**
     * Copies id and name of each tag; a null or empty list yields an empty list, never null.
     */
    private static List<PPWifiTag>  toTags(List<BeaconTag2> beaconTags) {
        List<PPWifiTag> ret = new ArrayList<>();
        if(beaconTags != null) {
            if(beaconTags.size() > 0) {
                for(BeaconTag2 next : beaconTags) {
                    ret.add(new PPWifiTag(next.tagId, next.tagName));
                }
            }
        }
        
        return ret;
    }
    
    /**
     * Prefers the tag name stored on the anchor network's own record; when that record has no tag
     * with this id, the value is looked up by tag id, and an unknown id gives an empty name rather
     * than null.
     */
    private PPWifiTag findTag(Context context, String anchorWifiId, String targetTagId) {
        SpotRecord anchorRecord = entries.get(anchorWifiId).info;

        if (anchorRecord != null && anchorRecord.tags != null) {
            for (BeaconTag2 tag : anchorRecord.tags) {
                if (tag != null && tag.tagId != null && tag.tagId.equals(targetTagId)) {
                    return new PPWifiTag(targetTagId, tag.tagName);
                }
            }
        }

        // タグが見つからないときは、タグIDで値を検索する
        String targetTagValue = TileQueries.findValue(context, targetTagId);
        if(targetTagValue == null) {
            targetTagValue = "";
        }
        return new PPWifiTag(targetTagId, targetTagValue);
    }

    /**
     * Maps the three handled transition types to visit statuses; any other type yields a null
     * status.
     */
    private static PPWifiVisit.PPWifiVisitStatus toVisitStatus(TransitionType type) {
        PPWifiVisit.PPWifiVisitStatus ret = null;
        switch(type) {
            case ARRIVE:
                ret = PPWifiVisit.PPWifiVisitStatus.PP_WIFI_VISIT_STATUS_ARRIVE;
                break;

            case SIGHT:
                ret = PPWifiVisit.PPWifiVisitStatus.PP_WIFI_VISIT_STATUS_SIGHTING;
                break;

            case DEPART:
                ret = PPWifiVisit.PPWifiVisitStatus.PP_WIFI_VISIT_STATUS_DEPART;
                break;

            default:
                break;
        }
        return ret;
    }

    /**
     * Builds a visit from the stored entry and returns null when the id has no entry. Time spent
     * is last sight minus arrival in milliseconds: arrival at 1,000 and last sight at 61,000 gives
     * 60,000; it stays null if either date is missing.
     */
    private PPWifiVisit buildVisit(String currentWifiId, Date arrivedAt, Date lastSightAt, String sessionId, TransitionType type) {
        PPWifiVisit  ret = null;
        WifiEntry entry = entries.get(currentWifiId);
        if(entry != null) {
            SpotRecord wifiInfo = entry.info;
            List<PPWifiTag> wifiTags = toTags(wifiInfo.tags);
            PPWifi wifi = new PPWifi(currentWifiId, wifiInfo.wifiName, wifiInfo.bssid, wifiInfo.wifiUuid, wifiTags);
            Long timeSpent = null;
            if(arrivedAt != null && lastSightAt != null) {
                timeSpent = lastSightAt.getTime() - arrivedAt.getTime();
            }
            PPWifiVisit.PPWifiVisitStatus status = toVisitStatus(type);
            ret = new PPWifiVisit(wifi,
                                entry.type,
                                arrivedAt,
                                lastSightAt,
                                timeSpent,
                                sessionId,
                                status);
        }
        return ret;
    }

    /**
     * Untagged sessions are plain network visits reported here, tagged ones go to processTagEvent.
     * Settings are read once for the whole batch, and null transitions are skipped.
     */
    private void processEvents(Context context, List<SessionManager.SessionTransition> transitions) {
        if(context != null && transitions != null) {
            WifiScanSettings scanSettings = ScanManager.getInstance().getSettings(context);
            for (SessionManager.SessionTransition transition: transitions) {
                if (transition == null) {
                    continue;
                }
                if (!transition.session.tagged) {
                    String reportedWifiId = transition.session.key;
                    WifiEntry entry = entries.get(reportedWifiId);
                    if (entry != null) {
                        SpotRecord wifiInfo = entry.info;
                        int wifiType = entry.type;

                        List<PPWifiTag> wifiTags = toTags(wifiInfo.tags);
                        PPWifi wifi = new PPWifi(transition.session.key,
                                wifiInfo.wifiName,
                                wifiInfo.bssid,
                                wifiInfo.wifiUuid,
                                wifiTags);

                        PPWifiVisit.PPWifiVisitStatus status = toVisitStatus(transition.type);

                        // ログに出力する情報へ変換
                        String arrivedAtLong = transition.session.arrivedAt != null ? String.valueOf(DateHelper.toMillis(transition.session.arrivedAt)) : "";
                        String lastSightAtLong = transition.session.lastSightAt != null ? String.valueOf(DateHelper.toMillis(transition.session.lastSightAt)) : "";
                        // Unknown times are sent to the tracker as empty strings, while the visit
                        // object gets a null time spent.
                        String timeSpent = "";
                        Long timeSpentLong = null;
                        if (transition.session.arrivedAt != null && transition.session.lastSightAt != null) {
                            timeSpent = String.valueOf(transition.session.lastSightAt.getTime() - transition.session.arrivedAt.getTime());
                            timeSpentLong = transition.session.lastSightAt.getTime() - transition.session.arrivedAt.getTime();
                        }
                        // The network type is sent to the tracker as its decimal string.
                        String visitTypeString = String.valueOf(wifiType);

                        PPWifiVisit visit = new PPWifiVisit(wifi,
                                wifiType,
                                transition.session.arrivedAt,
                                transition.session.lastSightAt,
                                timeSpentLong,
                                transition.session.id,
                                status);

                        String logMessage;
                        // Listeners are told about every status, but a sighting reaches the
                        // tracker only when noCreateVisit is false; arrivals and departures are
                        // always sent.
                        switch (transition.type) {
                            case ARRIVE:
                                // wifiArrive
                                logMessage = "PPwifiDataProcessor#processWifiEvent arrive onWifiArriveCallback noCreateVistiFlag:" + scanSettings.noCreateVisit;
                                Logger.b();
                                WifiBroadcasts.onWifiArrive(context, visit);
                                EventTracker.sendArriveWifi(context, wifiInfo.bssid, visitTypeString, transition.session.id, arrivedAtLong, lastSightAtLong, timeSpent);
                                break;
                            case SIGHT:
                                // wifiVisit
                                logMessage = "PPwifiDataProcessor#processWifiEvent SIGHT onWifiSightingCallback noCreateVistiFlag:" + scanSettings.noCreateVisit;
                                Logger.b();
                                WifiBroadcasts.onWifiVisit(context, visit);
                                if(scanSettings.noCreateVisit == false) {
                                    EventTracker.sendVisitWifi(context, wifiInfo.bssid, visitTypeString, transition.session.id, arrivedAtLong, lastSightAtLong, timeSpent);
                                }
                                break;
                            case DEPART:
                                // wifiDepart
                                logMessage = "PPwifiDataProcessor#processWifiEvent DEPART onWifiDepartCallback noCreateVistiFlag:" + scanSettings.noCreateVisit;
                                Logger.b();
                                WifiBroadcasts.onWifiDepart(context, visit);
                                EventTracker.sendDepartWifi(context, wifiInfo.bssid, visitTypeString, transition.session.id, arrivedAtLong, lastSightAtLong, timeSpent);
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    processTagEvent(context, scanSettings, transition);
                }
            }
        }
    }

    /**
     * The tag session holds the tag id and its linked network ids; relatedSession is the network
     * session behind the transition, and its own visit is built with relatedType.
     */
    private void processTagEvent(Context context, WifiScanSettings scanSettings, SessionManager.SessionTransition transition) {
        if (transition != null &&
                transition.session != null &&
                transition.session.key != null) {
            String logMessage = "PPWifiDataProcessor#processWifiTagEvent wifiId:" + transition.relatedSession.key + " tagId:" + transition.session.key;
            Logger.b();
            SessionManager.Session tagSession = transition.session;
            String targetTagId = tagSession.key;
            SessionManager.Session actionSession = transition.relatedSession;
            String wifiId = actionSession.key;
            logMessage = "PPWifiDataProcessor#processWifiTagEvent actionSession:" + actionSession + " sessionTypeKeyHash:" + SessionManager.getInstance().getSessionsByType(context, tagSession.beaconType);
            Logger.b();

            PPWifiVisit currentVisit = buildVisit(wifiId,
                                actionSession.arrivedAt,
                                actionSession.lastSightAt,
                                actionSession.id,
                                transition.relatedType);
            // Nothing is reported when the triggering network has no entry.
            if (currentVisit != null) {
                List<String> linkedWiFiIdList = new ArrayList<>(tagSession.linkedKeys);
                List<PPWifiVisit> linkedVisits = new ArrayList<>();
                // Collects a visit for each linked network that still has an open session and an
                // entry, reusing the current visit for the triggering network; null ids and
                // networks without a session are skipped, and the others are built with sighting
                // status.
                for (String wifiIdStr : linkedWiFiIdList) {
                    if (wifiIdStr != null) {
                        if (wifiIdStr.equals(wifiId)) {
                            // implies SIGHTING
                            linkedVisits.add(currentVisit);
                        } else {
                            SessionManager.Session networkSession = SessionManager.getInstance().getSession(context, BeaconType.WIFI, wifiIdStr);
                            if(networkSession != null) {
                                // implies SIGHTING
                                PPWifiVisit linkedVisit = buildVisit(wifiIdStr,
                                        networkSession.arrivedAt,
                                        networkSession.lastSightAt,
                                        networkSession.id,
                                        TransitionType.SIGHT);
                                if(linkedVisit != null) {
                                    linkedVisits.add(linkedVisit);
                                }
                            }
                        }
                    }
                }

                // The triggering network's record is searched first for the tag's name.
                PPWifiTag wifiTag = findTag(context, wifiId, targetTagId);

                // Times reported for a tag visit come from the tag session, not from the network
                // session.
                String arrivedAtLong = tagSession.arrivedAt != null ? String.valueOf(DateHelper.toMillis(tagSession.arrivedAt)) : "";
                String lastSightAtLong = tagSession.lastSightAt != null ? String.valueOf(DateHelper.toMillis(tagSession.lastSightAt)) : "";
                String timeSpent = "";
                Long timeSpentLong = null;
                if (tagSession.arrivedAt != null && tagSession.lastSightAt != null) {
                    timeSpent = String.valueOf(tagSession.lastSightAt.getTime() - tagSession.arrivedAt.getTime());
                    timeSpentLong = tagSession.lastSightAt.getTime() - tagSession.arrivedAt.getTime();
                }

                PPWifiTagVisit visit = new PPWifiTagVisit(currentVisit,
                                            linkedVisits,
                                            wifiTag,
                                            tagSession.arrivedAt,
                                            tagSession.lastSightAt,
                                            timeSpentLong,
                                            tagSession.id);

                // As with plain visits, a tag sighting reaches the tracker only when noCreateVisit
                // is false.
                switch (transition.type) {
                    case SIGHT: {
                        logMessage = "PPwifiDataProcessor#processWifiTagEvent SIGHT onWifiTagSightingCallback noCreateVistiFlag:" + scanSettings.noCreateVisit;
                        Logger.b();
                        WifiBroadcasts.onTagVisit(context, visit);

                        if(scanSettings.noCreateVisit == false) {
                            EventTracker.sendVisitWifiIfSet(context, targetTagId, tagSession.id, arrivedAtLong, lastSightAtLong, timeSpent);
                        }
                        break;
                    }

                    case ARRIVE: {
                        logMessage = "PPwifiDataProcessor#processWifiTagEvent ARRIVE onWifiTagArriveCallback noCreateVistiFlag:" + scanSettings.noCreateVisit;
                        Logger.b();
                        WifiBroadcasts.onTagArrive(context, visit);
                        EventTracker.sendArriveWifiIfSet(context, targetTagId, tagSession.id, arrivedAtLong, lastSightAtLong, timeSpent);
                        break;
                    }

                    case DEPART: {
                        logMessage = "PPwifiDataProcessor#processWifiTagEvent DEPART onWifiTagDepartCallback noCreateVistiFlag:" + scanSettings.noCreateVisit;
                        Logger.b();
                        WifiBroadcasts.onTagDepart(context, visit);
                        EventTracker.sendDepartWifiIfSet(context, targetTagId, tagSession.id, arrivedAtLong, lastSightAtLong, timeSpent);
                        break;
                    }

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds one session per scanned network carrying its tag ids, refreshes or creates its entry,
     * then passes all sessions to SessionManager in a single call and reports the transitions
     * returned. Entries are updated before transitions are processed so a new network already has
     * an entry and record when its arrive event is built.
     */
    private void registerWifis(Context context, HashMap<String, WifiEntry> wifisToUpdate, long currentTimeMillis) {
        List<SessionManager.Session> sessionList = new ArrayList<>();
        for (Map.Entry<String, WifiEntry> entry : wifisToUpdate.entrySet()) {
            String wifiId = entry.getKey();
            WifiEntry wifiInfo = entry.getValue();
            SpotRecord record = wifiInfo.info;

            List<String> tagIds = new ArrayList<>();
            for(BeaconTag2 tag: record.tags) {
                tagIds.add(tag.tagId);
            }
            sessionList.add(new SessionManager.Session(BeaconType.WIFI, wifiId, tagIds));

            int wifiType = wifiInfo.type;

            WifiEntry internalEntry = entries.get(wifiId);
            if (internalEntry == null) {
                // new WiFi
                internalEntry = new WifiEntry(wifiId);
                entries.put(wifiId, internalEntry);
            }

            // Seeing a network resets its miss count and stamps it with this scan's time, which
            // expireWifis compares against.
            internalEntry.lastSeen = currentTimeMillis;
            internalEntry.missCount = 0;
            internalEntry.info = record;
            internalEntry.type = wifiType;
        }

        List<SessionManager.SessionTransition> transitions = SessionManager.getInstance().updateSessions(context, sessionList);

        processEvents(context, transitions);
    }

    /**
     * Departs WIFI sessions whose network was absent from this scan and last seen at least three
     * depart timeouts ago; sessions with no entry are left untouched.
     */
    private void expireWifis(Context context, HashMap<String, WifiEntry> wifisToUpdate, long currentTimeMillis) {
        HashMap<String, SessionManager.Session> sessions = SessionManager.getInstance().getSessionsByType(context, BeaconType.WIFI);
        List<SessionManager.Session> expiredSessions = new ArrayList<>();
        List<String> wifiIdList = new ArrayList<>();
        WifiScanSettings scanSettings = ScanManager.getInstance().getSettings(context);

        for (Map.Entry<String, SessionManager.Session> sessionEntry : sessions.entrySet()) {
            String wifiId = sessionEntry.getKey();
            SessionManager.Session session = sessionEntry.getValue();
            WifiEntry wifiEntry = entries.get(wifiId);
            if (wifiEntry != null) {
                if (!wifisToUpdate.containsKey(wifiId)) {
                    // updateしていないのでexpireが対象になる
                    wifiEntry.missCount++;
                    // departTimeout is multiplied by 3 and by 1000, so it is used as seconds: with
                    // departTimeout 60 a network expires once 180,000 ms have passed since
                    // lastSeen. missCount rises on each absent scan but plays no part in this
                    // test.
                    if (currentTimeMillis - wifiEntry.lastSeen >= scanSettings.departTimeout * 3 * 1000) {
                        expiredSessions.add(session);
                        wifiIdList.add(wifiId);
                    }
                }
            }
        }

        // Transitions are processed before the entries are removed, because processEvents needs
        // each entry to build the depart visit.
        List<SessionManager.SessionTransition> transitions = SessionManager.getInstance().departSessions(context, expiredSessions);
        processEvents(context, transitions);

        for (String wifiId: wifiIdList) {
            entries.remove(wifiId);
        }
    }

    /**
     * Handles one scan result, keyed by Wi-Fi id, with the scan time in milliseconds. Registration
     * must run before expiry so networks in this scan get lastSeen refreshed and are left out of
     * expiry. A null map counts as an empty scan: nothing is registered and every absent network
     * is checked for expiry.
     */
    public final void processWifis(Context context, HashMap<String, WifiEntry> wifisToUpdate, long currentTimeMillis) {
        String logMessage = "PPwifiDataProcessor#processWifis wifiIdList:" + (wifisToUpdate != null ? TextUtils.join(",", wifisToUpdate.keySet()) : "null");
        Logger.b();

        HashMap<String, WifiEntry> modifiedWifiList;
        if (wifisToUpdate != null) {
            // Both steps work on this copy rather than on the caller's map.
            modifiedWifiList = new HashMap<>(wifisToUpdate);
        } else {
            modifiedWifiList = new HashMap<>();
        }

        registerWifis(context, modifiedWifiList, currentTimeMillis);

        expireWifis(context, modifiedWifiList, currentTimeMillis);
    }
}
