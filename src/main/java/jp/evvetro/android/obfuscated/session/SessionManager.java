/*
 * Tracks beacon sessions and the tag sessions they report, and turns each batch of detections or
 * departures into ARRIVE, SIGHT and DEPART transitions. Both kinds live in maps keyed by beacon
 * type and then key, and they are linked only by keys: a plain session lists its tag keys, and a
 * tag session lists the plain keys that report it, departing once that list empties. Every public
 * instance method is synchronized and first calls load, which reads the stored sessions once and
 * rebuilds the tag links. Each batch collects pairs (true to store, false to drop) and ends with
 * one saveSessions call.
 */
package jp.evvetro.android.obfuscated.session;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import jp.evvetro.android.obfuscated.util.ListDifference;
import jp.evvetro.android.obfuscated.util.Logger;

public final class SessionManager {
    /**
     * Stays null until the first load; being set is what marks loading as done.
     */
    private SessionStorage storage;
    /**
     * Plain sessions by type, then key. An inner map is removed once it is empty.
     */
    private final HashMap<BeaconType, HashMap<String, Session>> sessions = new HashMap<BeaconType, HashMap<String, Session>>();
    /**
     * Tag sessions, with the same layout; a session's tagged flag decides which of the two maps
     * holds it.
     */
    private final HashMap<BeaconType, HashMap<String, Session>> tagSessions = new HashMap<BeaconType, HashMap<String, Session>>();

    /**
     * Looks up a session by type and key.
     *
     * @param tagged  true to search the tag sessions, false for the plain sessions.
     * @param type    beacon type of session
     * @param key     session key.
     * @return the session found, or null.
     */
    private Session findSession(final boolean tagged, final BeaconType type, final String key) {
        HashMap<BeaconType, HashMap<String, Session>> sessions;
        sessions = tagged ? this.tagSessions : this.sessions;

        HashMap<String, Session> values = sessions.get(type);
        return values == null ? null : values.get(key);
    }

    /**
     * @param leftSession  session the transition reports.
     * @param leftStatus   transition of leftSession.
     * @param rightSession related session.
     * @param rightStatus  transition of the related session.
     * @return a transition holding copies of both sessions.
     */
    private static SessionTransition createTransition(
            final Session leftSession,
            final TransitionType leftStatus,
            final Session rightSession,
            final TransitionType rightStatus) {
        SessionTransition transition = new SessionTransition();
        // Both sessions are copied, including their link lists and dates, so the transition keeps
        // the state of this moment. For example, a plain ARRIVE is built before any tags are
        // linked, so it shows an empty link list.
        transition.session = new Session(leftSession);
        transition.type = leftStatus;
        transition.relatedSession = new Session(rightSession);
        transition.relatedType = rightStatus;
        return transition;
    }


    /**
     * The static block at the end of the class runs after this initializer, in textual order, so
     * getInstance returns the one shared manager.
     */
    private static SessionManager instance = null;

    public static SessionManager getInstance() {
        return instance;
    }

    private void load(final Context context) {
        if (this.storage == null) {
            // first access: load the stored sessions.
            this.storage = new DbSessionStorage();

            List<Session> fetchedSessions = this.storage.loadSessions(context);
            // A null result returns with storage already set, so the load is never retried and the
            // maps stay as they were.
            if (fetchedSessions == null) {
                return;
            }

            this.sessions.clear();
            this.tagSessions.clear();

            // Stored tagged records go into tagSessions and the rest into sessions; a later record
            // with the same type and key replaces an earlier one.
            for (Session session : fetchedSessions) {
                if (session != null) {
                    this.addSession(session);
                }
            }

            // rebuild tag sessions from the links of the plain sessions.
            ArrayList<Pair<Boolean, Session>> changedtagSessions = new ArrayList<Pair<Boolean, Session>>();
            // Starts with every stored tag session. Those reached from a plain session's links
            // below are taken out, and the rest are queued for dropping. Session does not override
            // equals, so the set matches the exact instances held in tagSessions. Their stored
            // links are cleared, as the plain sessions' links below rebuild them.
            Set<Session> orphantagSessions = new HashSet<Session>();
            for (HashMap<String, Session> aTagSessions : this.tagSessions.values()) {
                if (aTagSessions != null) {
                    orphantagSessions.addAll(aTagSessions.values());
                }
            }
            for (Session tagSession : orphantagSessions) {
                tagSession.linkedKeys.clear();
            }
            for (Session session : fetchedSessions) {
                if (session != null && !session.tagged) {
                    if (session.linkedKeys == null || session.linkedKeys.size() == 0) {
                        continue;
                    }
                    for (String key : new ArrayList<String>(session.linkedKeys)) {
                        if (key == null) {
                            continue;
                        }
                        // The lookup uses the plain session's type. Because the plain session
                        // already lists this key, linkSessions below adds only the plain key to
                        // the tag session.
                        Session tagSession =
                                this.findSession(true, session.beaconType, key);

                        // A linked tag with no stored record is created with a fresh id and no
                        // dates, and is queued for storing.
                        if (tagSession == null) {
                            tagSession = new Session(session.beaconType, key);
                            tagSession.id = UUID.randomUUID().toString();
                            tagSession.tagged = true;
                            this.addSession(tagSession);

                            // needs to be stored.
                            changedtagSessions.add(new Pair<Boolean, Session>(true, tagSession));
                        }

                        // link.
                        linkSessions(session, tagSession);

                        // linked, so not an orphan.
                        orphantagSessions.remove(tagSession);
                    }
                }
            }
            // orphan tagSessions.
            for (Session orphanSession : orphantagSessions) {
                // Tags that no plain session reached are queued with false, so storage drops them.
                changedtagSessions.add(new Pair<Boolean, Session>(false, orphanSession));
            }

            this.storage.saveSessions(context, changedtagSessions);
        }
    }

    /**
     * Sessions without a type or key are ignored, and an entry with the same key is replaced.
     */
    private void addSession(final Session session) {
        if (session == null) {
            return;
        }

        BeaconType type = session.beaconType;
        String key = session.key;
        if (type == null || key == null) {
            return;
        }

        HashMap<BeaconType, HashMap<String, Session>> sessions;
        sessions = session.tagged ? this.tagSessions : this.sessions;

        HashMap<String, Session> values = sessions.get(type);
        if (values == null) {
            values = new HashMap<String, Session>();
            sessions.put(type, values);
        }

        values.put(key, session);
    }

    /**
     * Updates only lastSightAt and reports SIGHT. The session is not queued for storing, so a
     * sighting on its own changes only memory.
     */
    private static void recordSight(final Session relSession, final TransitionType relStatus, final Session session, final ArrayList<SessionTransition> transitions) {
        session.lastSightAt = new Date(System.currentTimeMillis());

        transitions.add(createTransition(
                session,
                TransitionType.SIGHT,
                relSession,
                relStatus));
    }

    /**
     * Arrival and last-sight times share one Date, and a new random id replaces any old one. The
     * session then joins its map, ARRIVE is reported, and the session is queued for storing.
     */
    private void recordArrive(final Session relSession, final TransitionType relStatus, final Session session, final ArrayList<SessionTransition> transitions, final ArrayList<Pair<Boolean, Session>> changedtagSessions) {
        session.arrivedAt = new Date(System.currentTimeMillis());
        session.lastSightAt = session.arrivedAt;
        session.id = UUID.randomUUID().toString();

        this.addSession(session);

        transitions.add(createTransition(
                session,
                TransitionType.ARRIVE,
                relSession,
                relStatus));

        changedtagSessions.add(new Pair<Boolean, Session>(
                true, session));
    }

    /**
     * A key is added only if it is absent, so repeated sightings add no duplicates and the single
     * remove in unlinkSessions clears each link.
     */
    private static void linkSessions(final Session s1, final Session s2) {
        if (!s1.linkedKeys.contains(s2.key)) {
            s1.linkedKeys.add(s2.key);
        }
        if (!s2.linkedKeys.contains(s1.key)) {
            s2.linkedKeys.add(s1.key);
        }
    }

    private void removeSession(final Session session) {
        BeaconType type = session.beaconType;
        String key = session.key;
        if (type == null) {
            return;
        }

        HashMap<BeaconType, HashMap<String, Session>> sessions;
        sessions = session.tagged ? this.tagSessions : this.sessions;

        HashMap<String, Session> values = sessions.get(type);
        if (values == null) {
            return;
        }

        values.remove(key);
        // Dropping an empty inner map makes findSession return null for that type.
        if (values.size() == 0) {
            sessions.remove(type);
        }
    }

    /**
     * Reports DEPART and queues a drop. Any keys for this session in other sessions' link lists
     * are left for the caller to remove.
     */
    private void recordDepart(final Session relSession, final TransitionType relStatus, final Session session, final ArrayList<SessionTransition> transitions, final ArrayList<Pair<Boolean, Session>> changedtagSessions) {
        this.removeSession(session);

        transitions.add(createTransition(
                session,
                TransitionType.DEPART,
                relSession,
                relStatus));

        changedtagSessions.add(new Pair<Boolean, Session>(
                false, session));
    }

    private static void unlinkSessions(final Session s1, final Session s2) {
        s1.linkedKeys.remove(s2.key);
        s2.linkedKeys.remove(s1.key);
    }

    /**
     * @param beacons departed beacons.
     */
    private ArrayList<SessionTransition> processDepartures(final Context context, final List<Session> beacons) {
        // Each beacon that matches a plain session departs. Each tag it linked departs too, once
        // no other plain session links it.
        ArrayList<Pair<Boolean, Session>> changedtagSessions = new ArrayList<Pair<Boolean, Session>>();

        ArrayList<SessionTransition> departure = new ArrayList<SessionTransition>();
        for (Session beacon : beacons) {
            if (beacon.beaconType == null ||
                    beacon.key == null) {
                continue;
            }

            Session existSession =
                    this.findSession(false, beacon.beaconType, beacon.key);
            if (existSession == null) {
                continue;
            }

            // beacon depart.
            this.recordDepart(existSession, TransitionType.DEPART, existSession, departure, changedtagSessions);

            // no linked tag sessions.
            if (existSession.linkedKeys == null ||
                    existSession.linkedKeys.size() == 0) {
                continue;
            }
            // A copy is iterated because unlinkSessions removes keys from this list. The DEPART
            // above was copied first, so it still lists these tags.
            for (String key : new ArrayList<String>(existSession.linkedKeys)) {
                Session tagSession =
                        this.findSession(true, beacon.beaconType, key);
                // A key with no tag session of this type is skipped and stays in the list.
                if (tagSession == null) {
                    continue;
                }

                // unlink tagsession and session
                unlinkSessions(existSession, tagSession);

                // tagsession left.
                if (tagSession.linkedKeys.size() == 0) {
                    this.recordDepart(existSession, TransitionType.DEPART, tagSession, departure, changedtagSessions);
                }
            }
        }
        this.storage.saveSessions(context, changedtagSessions);
        return departure;
    }

    /**
     * Returns null for a null context and an empty map for a type with no sessions. Otherwise it
     * returns a new map holding the same Session objects, so edits to a session affect the
     * manager.
     */
    public synchronized HashMap<String, Session> getSessionsByType(final Context context, final BeaconType type) {
        HashMap<String, Session> sessions = null;
        if (context == null) {
            return sessions;
        }

        this.load(context);

        HashMap<String, Session> values = this.sessions.get(type);
        sessions = values == null ? new HashMap<String, Session>() : new HashMap<String, Session>(values);
        return sessions;
    }

    public synchronized List<SessionTransition> updateSessions(final Context context, final List<Session> beacons) {
        ArrayList<SessionTransition> transition = null;
        // The result is null when nothing is given. It is an empty list when no beacon has both a
        // type and a key.
        if (context == null || beacons == null || beacons.size() == 0) {
            return transition;
        }

        this.load(context);

        ArrayList<Pair<Boolean, Session>> changedtagSessions = new ArrayList<Pair<Boolean, Session>>();
        transition = new ArrayList<SessionTransition>();
        for (Session beacon : beacons) {
            if (beacon.beaconType == null ||
                    beacon.key == null) {
                continue;
            }

            // The beacon passed in only carries a type, key and tag keys; the stored session found
            // or created here is the one that is updated and linked.
            Session existSession =
                    this.findSession(
                            false,
                            beacon.beaconType,
                            beacon.key);

            List<String> beaconDetectionAdds = new ArrayList<String>();
            List<String> beaconDetectionRemoves = new ArrayList<String>();
            TransitionType beaconStatus;
            if (existSession == null) {
                // new session.
                existSession = new Session(
                        beacon.beaconType,
                        beacon.key);

                // A new session starts with an empty link list, so adds stays empty on this path.
                beaconStatus = TransitionType.ARRIVE;
                this.recordArrive(existSession, beaconStatus, existSession, transition, changedtagSessions);

                if (existSession.linkedKeys != null) {
                    beaconDetectionAdds.addAll(existSession.linkedKeys);
                }
            } else {
                // known session.
                beaconStatus = TransitionType.SIGHT;
                this.recordSight(existSession, beaconStatus, existSession, transition);

                // Compares the stored tag keys with those now reported. Only removes drives tag
                // departures below, but any non-empty result queues the session.
                ListDifference.computeDifference(
                        existSession.linkedKeys,
                        beacon.linkedKeys,
                        beaconDetectionAdds,
                        beaconDetectionRemoves);
                if (beaconDetectionAdds.size() != 0 || beaconDetectionRemoves.size() != 0) {
                    // The pair holds the live session, so the links changed later in this pass are
                    // the ones stored.
                    changedtagSessions.add(new Pair<Boolean, Session>(
                            true, existSession));
                }
            }

            // tagsession arrive
            for (String key : new ArrayList<String>(beacon.linkedKeys)) {
                if (key == null) {
                    continue;
                }

                Session tagSession =
                        this.findSession(true, beacon.beaconType, key);

                // A new tag is linked before recordArrive, so its ARRIVE copy already lists the
                // plain session. The related side is the plain session with its ARRIVE or SIGHT
                // status.
                if (tagSession == null) {
                    tagSession = new Session(
                            beacon.beaconType,
                            key);
                    tagSession.tagged = true;
                    linkSessions(existSession, tagSession);
                    // tag is first arrive.
                    this.recordArrive(existSession, beaconStatus, tagSession, transition, changedtagSessions);
                } else {
                    linkSessions(existSession, tagSession);
                    this.recordSight(existSession, beaconStatus, tagSession, transition);
                }
            }

            // tagsession depart.
            for (String key : beaconDetectionRemoves) {
                // A null key is only logged and is still looked up. A key with no tag session is
                // just removed from the plain session's list.
                if (key == null) {
                    Logger.debug();
                }

                Session tagSession =
                        this.findSession(true, beacon.beaconType, key);
                if (tagSession == null) {
                    existSession.linkedKeys.remove(key);
                    continue;
                }

                // unlink
                unlinkSessions(existSession, tagSession);

                // no session links the tag session any more.
                if (tagSession.linkedKeys.size() == 0) {
                    // Departing removes the tag from tagSessions and queues a drop; the plain
                    // session is the related side.
                    this.recordDepart(existSession, beaconStatus, tagSession, transition, changedtagSessions);
                }
            }
        }

        this.storage.saveSessions(context, changedtagSessions);
        return transition;
    }

    /**
     * Searches plain sessions only and returns the live object, not a copy.
     */
    public synchronized Session getSession(final Context context, final BeaconType type, final String key) {
        Session session = null;
        if (context == null || type == null || key == null) {
            return session;
        }

        this.load(context);

        session = this.findSession(false, type, key);
        return session;
    }

    public synchronized List<SessionTransition> departSessions(final Context context, final List<Session> beacons) {
        List<SessionTransition> transition = null;
        if (context == null || beacons == null || beacons.size() == 0) {
            return transition;
        }

        this.load(context);
        transition = this.processDepartures(context, new ArrayList<Session>(beacons));
        return transition;
    }

    /**
     * Drops every plain and tag session of the type from memory and from storage, without
     * reporting any transitions.
     */
    public synchronized void clearSessions(final Context context, final BeaconType type) {
        if (context == null || type == null) {
            return;
        }

        this.load(context);

        ArrayList<Pair<Boolean, Session>> changedtagSessions = new ArrayList<Pair<Boolean, Session>>();

        HashMap<String, Session> values = this.sessions.get(type);
        // Sessions are copied into a set first, because removeSession changes the inner map and
        // may remove it, which would break iteration over values().
        Set<Session> sessions = values != null ? new HashSet<Session>(values.values()) : new HashSet<Session>();

        if (sessions != null) {
            for (Session session : sessions) {
                this.removeSession(session);
                changedtagSessions.add(new Pair<Boolean, Session>(false, session));
            }
        }

        values = this.tagSessions.get(type);
        sessions = values != null ? new HashSet<Session>(values.values()) : new HashSet<Session>();

        if (sessions != null) {
            for (Session session : sessions) {
                this.removeSession(session);
                changedtagSessions.add(new Pair<Boolean, Session>(false, session));
            }
        }

        this.storage.saveSessions(context, changedtagSessions);
    }

    /**
     * The type field tells what happened to the session. The related fields name the plain session
     * it happened through and that session's status; for a plain session, both sides are the same.
     */
    public static final class SessionTransition {
        public Session session;
        public TransitionType type;
        public Session relatedSession;
        public TransitionType relatedType;

        @Override
        public final String toString() {
            // For example, id "a1", plain, IBEACON, key "k" and ARRIVE give
            // a1(session/IBEACON/k/ARRIVE.
            return this.session.id + "(" + (this.session.tagged ? "tagsession/" : "session/") + this.session.beaconType.toString() + "/" + this.session.key + "/" + this.type.toString();
        }
    }

    /**
     * Used both for beacons that callers pass in and for the sessions the manager keeps.
     */
    public static final class Session {
        public Boolean tagged = false;
        public BeaconType beaconType;
        public String key;
        /**
         * Every constructor sets this list, so it is never null. A plain session holds tag keys
         * here and a tag session holds plain keys.
         */
        public final List<String> linkedKeys;
        public String id;
        public Date arrivedAt;
        public Date lastSightAt;

        public Session(final BeaconType beaconType, final String key) {
            this.beaconType = beaconType;
            this.key = key;
            this.linkedKeys = new ArrayList<String>();
        }

        public Session(final BeaconType beaconType, final String key, final List<String> linkedKeys) {
            this.beaconType = beaconType;
            this.key = key;
            if (linkedKeys != null) {
                this.linkedKeys = new ArrayList<String>(linkedKeys);
            } else {
                this.linkedKeys = new ArrayList<String>();
            }
        }

        /**
         * The link list and both dates are new objects, so changes to the source don't reach the
         * copy.
         */
        public Session(final Session session) {
            this.tagged = session.tagged;
            this.beaconType = session.beaconType;
            this.key = session.key;
            this.linkedKeys = new ArrayList<String>(session.linkedKeys);
            this.id = session.id;
            if (session.arrivedAt != null) {
                this.arrivedAt = new Date(session.arrivedAt.getTime());
            }
            if (session.lastSightAt != null) {
                this.lastSightAt = new Date(session.lastSightAt.getTime());
            }
        }
    }

    static {
        instance = new SessionManager();
    }
}
