package com.soltavex.tungsten.router.jdbc;

import com.soltavex.tungsten.common.config.TungstenProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the sessions of the driver by id, and the counters of the sessions already dropped, so
 * that the statistics cover every session since the driver started.
 */
public class TSRSessionManager
{
    private final Map<String, TSRSession> sessions = new HashMap<String, TSRSession>();
    private final long[]                  dropped  = new long[TSRSession.COUNTERS.length];

    /**
     * Returns the session with this id, creating it if needed.
     */
    public synchronized TSRSession getSession(String sessionId)
    {
        // The lookup and the put are both under the lock, so two threads with the same id get the
        // same session.
        TSRSession session = sessions.get(sessionId);
        if (session == null)
        {
            session = new TSRSession(sessionId, this);
            sessions.put(sessionId, session);
        }
        return session;
    }

    synchronized void removeSession(TSRSession session)
    {
        // Counts are added only if the session was still present, so a second release does not
        // count it twice.
        if (sessions.remove(session.getSessionID()) != null)
            session.addCountsTo(dropped);
    }

    /**
     * Returns the number of live sessions and the counters added up over all sessions.
     */
    public synchronized TungstenProperties getSessionStatistics()
    {
        // Works on a copy so that dropped only grows in removeSession().
        long[] totals = dropped.clone();
        for (TSRSession session : sessions.values())
            session.addCountsTo(totals);
        TungstenProperties stats = new TungstenProperties();
        stats.setString("activeSessions", Integer.toString(sessions.size()));
        for (int i = 0; i < totals.length; i++)
            stats.setString(TSRSession.COUNTERS[i], Long.toString(totals[i]));
        return stats;
    }
}
