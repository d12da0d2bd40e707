package com.soltavex.tungsten.router.resource.loadbalancer;

import com.soltavex.tungsten.common.cluster.resource.DataSource;
import com.soltavex.tungsten.common.cluster.resource.RouterURL;
import com.soltavex.tungsten.router.jdbc.TSRSession;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class LowestLatencySlaveLoadBalancer extends DataSourceLoadBalancer
{

    private static Logger logger = Logger
                                         .getLogger(LowestLatencySlaveLoadBalancer.class);

    // current value of the slave index - keep this at the object scope
    int                   currentSlaveIndex = 0;

    @Override
    public DataSource getDataSource(ArrayList<DataSource> masterDsList,
            ArrayList<DataSource> slaveDsList, TSRSession session, boolean waitIfUnavailable, int waitIfUnavailableTimeout , RouterURL url)
    {
        return getSlave(masterDsList, slaveDsList, session, waitIfUnavailable,
                waitIfUnavailableTimeout, url);
    }

    /**
     * Scans every slave once, starting at the cursor, and keeps the available one with the lowest
     * applied latency. Ties keep the first seen, so the rotating start spreads equal slaves. The
     * limit is checked on the winner only; every other slave has at least its latency, so none
     * could pass if it fails.
     */
    @Override
    protected DataSource getSlave(ArrayList<DataSource> slaveDsList,
            TSRSession session, double maxAppliedLatency)
    {

        DataSource ds;        
        // A slave reporting exactly Double.MAX_VALUE, or NaN, never compares lower and so is never
        // chosen.
        double lowestLatency = Double.MAX_VALUE;
        DataSource foundDs = null;
        int localSlaveIndex = currentSlaveIndex;

        /*
         * Note, that this algorithm will always return to calling code (in case
         * a DS is found) the available slave with the lowest applied latency
         * at a given point in time, starting the scan at the slave following
         * the last one selected.
         */
        for (int slaveCount = 0; slaveCount < slaveDsList.size(); slaveCount++)
        {
            if (localSlaveIndex >= slaveDsList.size())
            {
                localSlaveIndex = 0;
            }
            ds = slaveDsList.get(localSlaveIndex++);
            if (logger.isDebugEnabled())
                logger.debug("LOWEST-LATENCY: considering " + ds.getRole()
                        + ", ds=" + ds.getName() + " appliedLatency="
                        + ds.getAppliedLatency());
            // skip slave if not available
            if (!ds.isAvailable())
            {
                if (logger.isDebugEnabled())
                    logger.debug("LOWEST-LATENCY: ds=" + ds.getName()
                            + " is not available");
                continue;
            }

            // slave is available, asking for its applied latency
            double appliedLatency = ds.getAppliedLatency();
            // The cursor moves to just after the best slave, even if the latency limit then
            // rejects it. For example, with latencies [0.5, 0.5, 2.0] and the cursor at 0, the
            // first call picks slave 0 and sets the cursor to 1, and the next call picks slave 1.
            if (appliedLatency < lowestLatency)
            {
                // ds is better than our reference, assume it is now our best
                currentSlaveIndex = localSlaveIndex;
                lowestLatency = ds.getAppliedLatency();
                foundDs = ds;
            }
        }

        // In case a slave has been found, check the latency constraint
        if (foundDs != null && (maxAppliedLatency < 0.0
                    || foundDs.getAppliedLatency() <= maxAppliedLatency))
            {

            if (logger.isDebugEnabled())
                logger.debug("LOWEST-LATENCY: selected " + foundDs.getRole()
                        + ", ds=" + foundDs.getName() + " appliedLatency="
                        + foundDs.getAppliedLatency());
            return foundDs;
        }

        return null;
    }
}
