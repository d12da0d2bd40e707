package com.soltavex.tungsten.router.jdbc;

import com.soltavex.tungsten.common.cluster.resource.DataSource;
import com.soltavex.tungsten.common.patterns.order.HighWaterResource;

/**
 * The state of one session id, shared by every connection that carries it: the high water of
 * the session's last write and the master it was read from, the routing counters and the time
 * of last use. A generated (auto) session belongs to one connection and is dropped from its
 * manager when that connection is closed.
 */
public class TSRSession
{
    /**
     * The order matches the counts indexes: 0 slaveHitCount, 1 slaveMissCount, 2 switchToMaster, 3
     * switchToSlave, 4 writeXactCount. addCountsTo() and the manager's statistics rely on it.
     */
    static final String[]           COUNTERS  = {"slaveHitCount",
            "slaveMissCount", "switchToMaster", "switchToSlave",
            "writeXactCount"                  };

    private final String            sessionId;
    private final TSRSessionManager manager;
    /**
     * Sized from COUNTERS, so a new counter needs a name there and an increment method using the
     * next index.
     */
    private final long[]            counts    = new long[COUNTERS.length];
    private HighWaterResource       highWater = new HighWaterResource();
    private DataSource              master    = null;
    private boolean                 autoSession;
    private long                    lastUse;

    /**
     * Package-private so that sessions are created only through TSRSessionManager.getSession().
     */
    TSRSession(String sessionId, TSRSessionManager manager)
    {
        this.sessionId = sessionId;
        this.manager = manager;
        // Sets lastUse from the start.
        touch();
    }

    public String getSessionID()
    {
        return sessionId;
    }

    /**
     * Returns the high water of the last write; uninitialized, never null, before the first.
     */
    public synchronized HighWaterResource getHighWater()
    {
        return highWater;
    }

    /**
     * Records the high water of a write. It only moves forward, unless the master has changed.
     */
    public synchronized void setHighWater(DataSource master,
            HighWaterResource highWater)
    {
        // Masters are compared by reference. Example: on the same master, a lower or equal high
        // water is ignored; after a switch to another master, even a lower one replaces it. The
        // first call with a non-null master always records.
        if (master != this.master || highWater.compareTo(this.highWater) > 0)
        {
            this.master = master;
            this.highWater = highWater;
        }
    }

    public synchronized void setAutoSession(boolean autoSession)
    {
        this.autoSession = autoSession;
    }

    public synchronized void touch()
    {
        lastUse = System.currentTimeMillis();
    }

    /**
     * Called when a connection of this session is closed.
     */
    public void release()
    {
        boolean drop;
        // The manager is called outside this lock. removeSession() takes the manager lock and then
        // this session's lock in addCountsTo(), so holding this lock here would reverse that
        // order.
        synchronized (this)
        {
            touch();
            drop = autoSession;
        }
        if (drop)
            manager.removeSession(this);
    }

    public synchronized void incrementSlaveHitCount()
    {
        counts[0]++;
    }

    public synchronized void incrementSlaveMissCount()
    {
        counts[1]++;
    }

    public synchronized void incrementSwitchToMaster()
    {
        counts[2]++;
    }

    public synchronized void incrementSwitchToSlave()
    {
        counts[3]++;
    }

    public synchronized void incrementWriteXactCount()
    {
        counts[4]++;
    }

    /**
     * Adds this session's counters, in COUNTERS order, to the given totals.
     */
    synchronized void addCountsTo(long[] totals)
    {
        for (int i = 0; i < counts.length; i++)
            totals[i] += counts[i];
    }

    @Override
    public synchronized String toString()
    {
        // %tT prints lastUse milliseconds as hh:mm:ss in the local time zone.
        return String.format("session %s (highWater=%s, lastUse=%tT)",
                sessionId, highWater, lastUse);
    }
}
