package jp.evvetro.android.obfuscated.session;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Where SessionManager keeps its sessions.
 */
public interface SessionStorage {

    /**
     * @return the stored sessions, or null when the store could not be read
     */
    List<SessionManager.Session> loadSessions(Context context);

    /**
     * @param changes true = insert or replace the session, false = delete it
     */
    void saveSessions(Context context, ArrayList<Pair<Boolean, SessionManager.Session>> changes);
}
