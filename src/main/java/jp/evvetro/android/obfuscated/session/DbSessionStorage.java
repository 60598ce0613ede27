/*
 * Converts sessions to and from Payload records kept by SyncStore. Both timestamps are stored as
 * text in the "yyyy-MM-dd HH:mm:ss" pattern. loadSessions builds one Session per readable record.
 * saveSessions turns each queued session into a record and hands the whole batch to SyncStore in
 * one call. The field mapping is fixed: statusCode holds the beacon code, message the key, items
 * the linked keys, url the id, success the tagged flag, and key and value the arrival and
 * last-sight times.
 */
package jp.evvetro.android.obfuscated.session;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import jp.evvetro.android.obfuscated.database.SyncStore;
import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.log.EventTracker;
import jp.evvetro.android.obfuscated.model.Payload;
import jp.evvetro.android.obfuscated.util.DateHelper;

public final class DbSessionStorage implements SessionStorage {
    @Override
    public final List<SessionManager.Session> loadSessions(final Context context) {
        List<SessionManager.Session> sessions = null;

        List<Payload> payloadList = SyncStore.getAllSyncEntries(context);
        // A null list from the store gives a null result, which SessionManager.load treats as
        // nothing to load. An empty list gives an empty result.
        if (payloadList != null) {
            sessions = new ArrayList<SessionManager.Session>();
            for (Payload payload : payloadList) {
                BeaconType beaconType = BeaconType.fromCode(payload.statusCode);
                // Records whose code matches no BeaconType are skipped.
                if (beaconType != null) {
                    SessionManager.Session session = new SessionManager.Session(beaconType, payload.message, payload.items);
                    // A date that fails to parse is reported and left null, and the session is
                    // still kept.
                    try {
                        session.arrivedAt = DateHelper.parseDate(payload.key, "yyyy-MM-dd HH:mm:ss");
                    } catch (Exception e) {
                        EventTracker.reportError(context, ExceptionConverter.toException(e));
                    }
                    try {
                        session.lastSightAt = DateHelper.parseDate(payload.value, "yyyy-MM-dd HH:mm:ss");
                    } catch (Exception e) {
                        EventTracker.reportError(context, ExceptionConverter.toException(e));
                    }
                    session.tagged = payload.success;
                    session.id = payload.url;
                    sessions.add(session);
                }
            }
        }

        return sessions;
    }

    @Override
    public final void saveSessions(final Context context, final ArrayList<Pair<Boolean, SessionManager.Session>> changeSessions) {
        ArrayList<Pair<Boolean, Payload>> payloadList = new ArrayList<Pair<Boolean, Payload>>();

        for (Pair<Boolean, SessionManager.Session> session : changeSessions) {
            SessionManager.Session detailSession = session.second;

            Payload payload = new Payload();
            payload.success = detailSession.tagged;
            payload.statusCode = detailSession.beaconType.getCode();
            payload.message = detailSession.key;
            payload.url = detailSession.id;
            if (detailSession.arrivedAt != null) {
                payload.key = DateHelper.formatDate(detailSession.arrivedAt, "yyyy-MM-dd HH:mm:ss");
            }
            if (detailSession.lastSightAt != null) {
                payload.value = DateHelper.formatDate(detailSession.lastSightAt, "yyyy-MM-dd HH:mm:ss");
            }
            payload.items = new ArrayList<String>(detailSession.linkedKeys);
            // The Boolean is passed on unchanged; SessionManager uses true for sessions to store
            // and false for ones to drop.
            payloadList.add(new Pair<Boolean, Payload>(
                    session.first, payload));
        }

        SyncStore.saveSyncEntries(context, payloadList);
    }
}
