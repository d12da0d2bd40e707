/*
 * Sends reads to slaves in rotation, skipping any slave that is unavailable or lags too far.
 * getDataSource goes through the base class's URL-based chain: affinity first, then this rotation,
 * then a master. The rotation cursor lives on the instance, and the factory keeps one instance per
 * QOS, so the cursor carries over from call to call.
 */
package com.soltavex.tungsten.router.resource.loadbalancer;

import com.soltavex.tungsten.common.cluster.resource.DataSource;
import com.soltavex.tungsten.common.cluster.resource.RouterURL;
import com.soltavex.tungsten.router.jdbc.TSRSession;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class RoundRobinSlaveLoadBalancer extends DataSourceLoadBalancer

{

    private static Logger logger = Logger
                                         .getLogger(RoundRobinSlaveLoadBalancer.class);

    // current value of the slave index
    int                   currentSlaveIndex = 0;

    @Override
    public DataSource getDataSource(ArrayList<DataSource> masterDsList,
            ArrayList<DataSource> slaveDsList, TSRSession session, boolean waitIfUnavailable, int waitIfUnavailableTimeout, RouterURL url)
    {
        return getSlave(masterDsList, slaveDsList, session, waitIfUnavailable,
                waitIfUnavailableTimeout, url);
    }

    /**
     * Return the next slave in a round robin fashion.
     */
    @Override
    protected DataSource getSlave(ArrayList<DataSource> slaveDsList,
            TSRSession session, double maxAppliedLatency)
    {

        DataSource foundDs;

        // simple implementation that just does a round-robin through
        // all the slaves until it finds the first one matching the criteria
        for (int slaveCount = 0; slaveCount < slaveDsList.size(); slaveCount++)
        {
            
            // Wraps to the start, and also recovers when the list has shrunk since the last call.
            if (currentSlaveIndex >= slaveDsList.size())
                currentSlaveIndex = 0;

            // The cursor advances past every slave examined, including rejected ones. With three
            // slaves, a cursor at 1 and slave 1 down, this returns slave 2, and the next call
            // wraps to slave 0.
            foundDs = slaveDsList.get(currentSlaveIndex++);
            
            if (foundDs.isAvailable())
            {
                // A negative limit disables the latency check.
                if (maxAppliedLatency < 0.0
                        || foundDs.getAppliedLatency() <= maxAppliedLatency)
                {
                    logger.debug("ROUND-ROBIN: selected " + foundDs.getRole()
                            + ", ds=" + foundDs.getName() + " appliedLatency="
                            + foundDs.getAppliedLatency());
                    return foundDs;
                }

                if (logger.isDebugEnabled())
                    logger.debug("ROUND-ROBIN: ds=" + foundDs.getName()
                            + " latency is " + foundDs.getAppliedLatency()
                            + " - NOT selecting it");
                continue;
            }

            if (logger.isDebugEnabled())
                logger.debug("ROUND-ROBIN: ds=" + foundDs.getName()
                        + " is not available");
        }

        // Null after a full lap with no match, or when the list is empty. The base class then
        // falls back to a master.
        return null;
    }
}
