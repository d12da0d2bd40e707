/*
 * Picks one DataSource out of a master list and a slave list for a request. Subclasses put their
 * policy in getDataSource, and most of them route through the URL-based getSlave. That method
 * takes the DriverManager class lock and tries an affinity name first. It then goes to the
 * latency-based getSlave, which takes this instance's lock, asks the three-argument getSlave for a
 * slave and falls back to getMaster. Subclasses change the slave policy by overriding only the
 * three-argument getSlave.
 */
package com.soltavex.tungsten.router.resource.loadbalancer;

import com.soltavex.tungsten.common.cluster.resource.DataSource;
import com.soltavex.tungsten.common.cluster.resource.RouterURL;
import com.soltavex.tungsten.router.jdbc.TSRSession;

import java.sql.DriverManager;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public abstract class DataSourceLoadBalancer

{

    private static Logger                logger            = Logger
                                                                   .getLogger(DataSourceLoadBalancer.class);
    
    /**
     * Only stored and returned here; no selection method in this class reads it.
     */
    private String                      dataServiceName   = null;               

    public String getDataServiceName()
    {
        return dataServiceName;
    }

    public void setDataServiceName(String dataServiceName)
    {
        this.dataServiceName = dataServiceName;
    }

    /**
     * Returns null when no data source qualifies; subclasses treat the first list as masters and
     * the second as slaves.
     */
    public abstract DataSource getDataSource(
            ArrayList<DataSource> dsListRead,
            ArrayList<DataSource> dsListWrite, TSRSession session,
            boolean waitIfUnavailable, int waitIfUnavailableTimeout,
            RouterURL url);
    
    /**
     * Scans the whole list and keeps the last entry that is both available and a master, so with
     * [A ok, B down, C ok] it returns C. A null or empty list gives null. It uses the same
     * class-level lock as the URL-based getSlave, and that lock is reentrant, so calling it from
     * inside that method does not block.
     */
    public DataSource getMaster(ArrayList<DataSource> masterDsList)
    {
        

        synchronized(DriverManager.class) {
            DataSource masterToReturn = null;
            
            if (masterDsList == null)
                return null;

            for (DataSource masterDs : masterDsList)
            {
                if (logger.isDebugEnabled())
                    logger.debug("Evaluating " + masterDs + " as a master");
                if (masterDs.isAvailable() && masterDs.isMaster())
                    masterToReturn = masterDs;
            }

            return masterToReturn;
        }

    }
    
    /**
     * The DriverManager class lock is JVM-wide, so selections made through this path are
     * serialized across all balancer instances, not just this one.
     */
    protected DataSource getSlave(ArrayList<DataSource> masterDsList, ArrayList<DataSource> slaveDsList, TSRSession session, boolean waitIfUnavailable, int waitIfUnavailableTimeout, RouterURL url)
    {

        String affinity = url.getAffinity();
        DataSource ds = null;
        
        /*
         * If a real datasource is needed, then iterate over the slave list
         * (shared by all threads across the router instance)
         */
        synchronized (DriverManager.class)
        {
            // A data source matched by affinity is returned without checking the URL's maximum
            // applied latency.
            ds = tryGetByAffinity(masterDsList, slaveDsList, affinity);
            if (ds != null)
            {
                return ds;
            }
            else
                return getSlave(masterDsList, slaveDsList, session,
                        url.getMaxAppliedLatency());
        }

    }
    
    /**
     * Masters are searched before slaves, so a name found in both lists resolves to the master. A
     * matching entry that is unavailable is skipped and the scan goes on. Both lists must be
     * non-null once an affinity is set, or the for-each loops throw.
     */
    public DataSource tryGetByAffinity(ArrayList<DataSource> masterDsList, ArrayList<DataSource> slaveDsList, String affinity)
    {
        if (affinity == null || affinity.isEmpty())
            return null;
        
        // search for master DS using affinity
        for (DataSource dsFound : masterDsList)
            if (affinity.equals(dsFound.getName()))
            {
                if (dsFound.isAvailable())
                    return dsFound;
            }
        
        // still no candidate? search for slaves using affinity
        for (DataSource dsFound : slaveDsList)
            if (affinity.equals(dsFound.getName()))
            {
                if (dsFound.isAvailable())
                    return dsFound;
            }

        return null;
    }

    /**
     * Prefers a slave and falls back to a master, returning null only when neither is found. The
     * nested lock on this serializes any index state a subclass keeps in the three-argument
     * getSlave.
     */
    protected DataSource getSlave(ArrayList<DataSource> masterDsList,
            ArrayList<DataSource> slaveDsList, TSRSession session,
            double maxAppliedLatency)
    {

        synchronized (this)
        {
            DataSource foundDs;
            foundDs = getSlave(slaveDsList, session, maxAppliedLatency);
            if (foundDs != null)
            {
                return foundDs;
            }

            if ((foundDs = getMaster(masterDsList)) != null)
            {
                logger.debug("Selected " + foundDs.getRole() + ", ds="
                        + foundDs.getName());
                return foundDs;
            }

            return null;
        }
    }

    /**
     * Default policy: returns the first available slave in list order whose applied latency is
     * within the limit, and a negative limit means no limit. With a limit of 2.0 and slaves [S1
     * down, S2 at 5.0, S3 at 1.5], it returns S3. An empty list gives null.
     */
    protected DataSource getSlave(ArrayList<DataSource> slaveDsList,
            TSRSession session, double maxAppliedLatency)
    {

        DataSource foundDs;
        // No affiliated database found, iterate over slaves list
        for (int slaveCount = 0; slaveCount < slaveDsList.size(); slaveCount++)
        {
            foundDs = slaveDsList.get(slaveCount);
            /*
             * The data source is selected if and only if: 1. It is available
             * 2. Its latency is less or equal than maxAppliedLatency if any
             * constraint has been defined by the client
             */
            if (foundDs.isAvailable() && (maxAppliedLatency < 0.0
                    || foundDs.getAppliedLatency() <= maxAppliedLatency))
            {

                logger.debug("Selected " + foundDs.getRole() + ", ds="
                        + foundDs.getName() + " appliedLatency="
                        + foundDs.getAppliedLatency());
                return foundDs;
            }
        }

        return null;
    }
}
