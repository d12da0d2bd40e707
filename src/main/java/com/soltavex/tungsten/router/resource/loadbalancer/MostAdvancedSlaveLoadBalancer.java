package com.soltavex.tungsten.router.resource.loadbalancer;

import com.soltavex.tungsten.common.cluster.resource.DataSource;
import com.soltavex.tungsten.common.cluster.resource.RouterURL;
import com.soltavex.tungsten.common.patterns.order.HighWaterResource;
import com.soltavex.tungsten.router.jdbc.TSRSession;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class MostAdvancedSlaveLoadBalancer extends DataSourceLoadBalancer

{

    private static Logger logger = Logger
                                         .getLogger(MostAdvancedSlaveLoadBalancer.class);

    // current value of the slave index - keep this at the object scope
    int                   currentSlaveIndex = 0;

    @Override
    public DataSource getDataSource(ArrayList<DataSource> masterDsList,
            ArrayList<DataSource> slaveDsList, TSRSession session, boolean waitIfUnavailable, int waitIfUnavailableTimeout, RouterURL url)
    {
        return getSlave(masterDsList, slaveDsList, session, waitIfUnavailable,
                waitIfUnavailableTimeout, url);
    }

    /**
     * Returns the available slave with the highest highwater after one full pass from the cursor,
     * and null if none is available. maxAppliedLatency is not consulted here.
     */
    @Override
    protected DataSource getSlave(ArrayList<DataSource> slaveDsList,
            TSRSession session, double maxAppliedLatency)
    {

        HighWaterResource highestHW = null;
        DataSource ds;
        DataSource foundDs = null;
        int localSlaveIndex = currentSlaveIndex;

        /*
         * Note, that this algorithm will always return to calling code (in case
         * a DS is found) the most advanced available slave at a given point in
         * time. If one wants to avoid always using the same DS when several are
         * found with an identical HighWater state, then a second level
         * round-robin scheme has to be implemented.
         */
        for (int slaveCount = 0; slaveCount < slaveDsList.size(); slaveCount++)
        {
            if (localSlaveIndex >= slaveDsList.size())
            {
                localSlaveIndex = 0;
            }
            ds = slaveDsList.get(localSlaveIndex++);
            if (logger.isDebugEnabled())
                logger.debug("MOST-ADVANCED: considering " + ds.getRole()
                        + ", ds=" + ds.getName() + " highwater="
                        + ds.getHighWater());
            // skip slave if not available
            if (!ds.isAvailable())
            {
                if (logger.isDebugEnabled())
                    logger.debug("MOST-ADVANCED: ds=" + ds.getName()
                            + " is not available");
                continue;
            }

            // slave is available, asking for its highwater
            HighWaterResource thisSlaveHW = ds.getHighWater();
            // The first available slave becomes the reference even if its highwater is null.
            if (highestHW == null)
            {
                // this is the first available slave, record its HW as our
                // reference
                if (logger.isDebugEnabled())
                    logger.debug("MOST-ADVANCED: ds=" + ds.getName()
                            + " is the first available slave, recording it");
                highestHW = thisSlaveHW;
                currentSlaveIndex = localSlaveIndex;
                foundDs = ds;
            }
            else if (thisSlaveHW != null && thisSlaveHW.compareTo(highestHW) > 0)
            {
                // ds is better than our reference, assume it is now our best
                if (logger.isDebugEnabled())
                    logger.debug("MOST-ADVANCED: ds=" + ds.getName()
                            + " is more advanced than our reference, recording it");
                currentSlaveIndex = localSlaveIndex;
                highestHW = thisSlaveHW;
                foundDs = ds;
            }
        }

        if (logger.isDebugEnabled())
            if (foundDs != null)
                logger.debug("MOST-ADVANCED: using ds=" + foundDs.getName()
                        + " as the most advanced slave for reads");
            else
                logger.debug("MOST-ADVANCED: didn't find a slave for reading");

        return foundDs;
    }
}
