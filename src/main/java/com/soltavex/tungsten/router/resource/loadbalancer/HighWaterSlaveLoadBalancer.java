package com.soltavex.tungsten.router.resource.loadbalancer;

import com.soltavex.tungsten.common.cluster.resource.DataSource;
import com.soltavex.tungsten.common.cluster.resource.RouterURL;
import com.soltavex.tungsten.common.patterns.order.HighWaterResource;
import com.soltavex.tungsten.router.jdbc.TSRSession;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class HighWaterSlaveLoadBalancer extends DataSourceLoadBalancer

{

    private static Logger logger            = Logger.getLogger(HighWaterSlaveLoadBalancer.class);
    
    int                   currentSlaveIndex = 0;

    @Override
    public DataSource getDataSource(ArrayList<DataSource> masterDsList,
            ArrayList<DataSource> slaveDsList, TSRSession session,
            boolean waitIfUnavailable, int waitIfUnavailableTimeout, RouterURL url)
    {

        DataSource dsToReturn = null;

        // Without a session or an initialized session highwater there is no position to compare
        // against, so reads go to the master.
        if (session == null || !session.getHighWater().isInitialized())
        {
            // no usable session highwater, use the master
            dsToReturn = getMaster(masterDsList);
            if (dsToReturn != null && logger.isDebugEnabled())
            {
                String msg = null;
                if (session == null)
                {
                    msg = "No session provided";
                }
                else
                {
                    msg = "Session highwater not initialized yet";
                }
                logger.debug(msg + ", selecting " + dsToReturn.getRole() + ", ds="
                        + dsToReturn.getName() );
            }
            
        }
        else
        {

            HighWaterResource sessionHW = session.getHighWater();

            String affinity = url.getAffinity();
            // if a session is provided, check if there is a dataSourceID
            // defined
            // if existing, check the affinity in order to use it
            dsToReturn = getSlave(masterDsList, slaveDsList, session.getHighWater(),
                    url.getMaxAppliedLatency() , affinity);
            // A miss is counted even when no master is available either and null is returned.
            if (dsToReturn == null)
            {
                dsToReturn = getMaster(masterDsList);
                if (logger.isDebugEnabled())
                {
                    logger.debug("[Session "+ session.getSessionID() + "] No slave available for minimum HighWater "
                            + sessionHW + ", Returning master "
                            + (dsToReturn != null ? dsToReturn.getName() : null));
                }
                // Update statistics about miss count
                session.incrementSlaveMissCount();
            }
            else
            {

                if (logger.isDebugEnabled())
                {
                    logger.debug("[Session " + session.getSessionID() + "] Slave "
                            + dsToReturn.getName() + " with HighWater "
                            + dsToReturn.getHighWater()
                            + " matches minimum HighWater " + sessionHW
                            + ", using it.");
                }

                // A hit is counted for any non-composite result, including a master matched by
                // affinity in tryGetCompositeDsByAffinity.
                if (!dsToReturn.isComposite())
                {
                    // Update statistics about hit count
                    session.incrementSlaveHitCount();
                }
            }
        }

        return dsToReturn;
    }

    /**
     * With no affinity, a composite slave with a compatible highwater wins, else the first
     * composite master in the list. With an affinity, a master with that name is returned without
     * a highwater check, then a slave with that name only if its highwater is compatible. Null
     * means fall through to the normal highwater scan.
     */
    public DataSource tryGetCompositeDsByAffinity(
            ArrayList<DataSource> masterDsList,
            ArrayList<DataSource> slaveDsList, HighWaterResource hw,
            String affinity)
    {
        /* must find the DB based on affinity */
        if (affinity == null || affinity.isEmpty())
        {
            /* no affinity set, then choose the best DS for us */
            // look for a composite slave which matches the session highwater
            for (DataSource dsFound : slaveDsList)
            {
                if (dsFound.isComposite()
                        && hasCompatibleHighWater(dsFound, hw))
                {
                    if (logger.isDebugEnabled())
                    {
                        logger.debug("Using composite slave "
                                + dsFound.getName() + " with compatible HighWater="
                                + dsFound.getHighWater());
                    }
                    return dsFound;
                }
            }
            // got here? get the only composite master that can be found
            for (DataSource dsFound : masterDsList)
            {
                if (dsFound.isComposite())
                {
                    if (logger.isDebugEnabled())
                    {
                        logger.debug("No composite slave available, using master '"
                                + dsFound.getName() + '\'');
                    }
                    return dsFound;
                }
            }
            // if we got here, there is no available composite DS.  
            // Just return null so we will continue the normal algorithm.
        }
        else
        {
            // search for master DS using affinity
            for (DataSource dsFound : masterDsList)
                if (affinity.equals(dsFound.getName()))
                {
                    if (logger.isDebugEnabled())
                    {
                        logger.debug("Master composite data source matches affinity, selecting it");
                    }
                    return dsFound;
                }

            // still no candidate? search for slaves using affinity
            for (DataSource dsFound : slaveDsList)
                if (affinity.equals(dsFound.getName()))
                {
                    if (hasCompatibleHighWater(dsFound, hw))
                    {
                        if (logger.isDebugEnabled())
                        {
                            logger.debug("Slave composite data source matches affinity, selecting it");
                        }
                        return dsFound;
                    }
                }

        }
        return null;
    }

    /**
     * Each call makes at most one pass of slaveDsList.size() probes from a shared cursor. The
     * cursor advances even past rejected slaves, so the next call starts after the last one
     * probed.
     */
    protected DataSource getSlave(ArrayList<DataSource> masterDsList,
            ArrayList<DataSource> slaveDsList, HighWaterResource sessionHW,
            double maxAppliedLatency, String affinity)
    {

        DataSource foundDs;
    
        // look first for composite dataservices if no affinity is set
        // if no composite slaves are available, try getting composite master
        foundDs = tryGetCompositeDsByAffinity(masterDsList, slaveDsList,
                sessionHW, affinity);
        if (foundDs != null)
            return foundDs;

        
        // if we get here, no composite DS has been found, proceed with usual
        // process using highwaters

        // simple implementation that just does a round-robin through
        // all the slaves until it finds the first one matching the criteria
        // i.e. min HighWater
        for (int slaveCount = 0; slaveCount < slaveDsList.size(); slaveCount++)
        {
            // Only reading and advancing the cursor is locked; the highwater check runs outside
            // the lock, so concurrent callers may probe the same slave. The reset also covers a
            // list that has shrunk since the last call. For example, with 3 slaves and the cursor
            // at 2, the probes hit slaves 2, 0 and 1.
            synchronized(this)
            {
                if (currentSlaveIndex >= slaveDsList.size())
                    currentSlaveIndex = 0;
                foundDs = slaveDsList.get(currentSlaveIndex);            
                currentSlaveIndex++;
            }
            if (hasCompatibleHighWater(foundDs, sessionHW))
            {
                return foundDs;
            }
        }
        
        // didn't find an eligible slave? return null
        return null;
    }
    
    /**
     * A data source is compatible only if it is non-null, available, has a highwater, and that
     * highwater is at least the session one; an equal highwater counts as compatible.
     */
    public static boolean hasCompatibleHighWater(DataSource ds, HighWaterResource hw)
    {
        if (ds == null || !ds.isAvailable()) return false;
        HighWaterResource dsHW = ds.getHighWater();
        if (logger.isDebugEnabled())
        {
            logger.debug(String.format("Considering %s: sessionHW=%s, dsHW=%s ",
                        ds, hw, dsHW));
        }
        if (dsHW == null)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("Null data source HighWater, not selecting it");
            }
            return false;
        }
        // the data source is eligible if its highwater is at least the one
        // enclosed into the session
        if (dsHW.compareTo(hw) >= 0)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("Data source " + ds + " eligible for reads");
            }
            return true;
        }
        else
        {
            logger.debug("Data source " + ds + " NOT eligible for reads");
        }
        return false;
    }
}
