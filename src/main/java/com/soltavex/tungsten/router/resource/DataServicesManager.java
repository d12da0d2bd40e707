package com.soltavex.tungsten.router.resource;

import com.soltavex.tungsten.common.cluster.resource.DataSource;
import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.router.manager.RouterException;

import java.util.Map;
import java.util.TreeMap;

/**
 * The data services of the driver by name. Long waits and cancels run over a copy of the map, so
 * that lookups are never blocked by them.
 */
public class DataServicesManager
{
    /**
     * A TreeMap, so every copy is iterated in service-name order.
     */
    private final Map<String, DataService> services = new TreeMap<String, DataService>();

    /**
     * Returns the named data service.
     * 
     * @param mustExist whether a missing service is an error rather than null
     * @throws RouterException if the service is missing and must exist
     */
    public synchronized DataService getService(String name, boolean mustExist)
            throws RouterException
    {
        // With mustExist false, a missing service returns null.
        DataService service = services.get(name);
        if (service == null && mustExist)
            throw new RouterException("Data service '" + name
                    + "' does not exist");
        return service;
    }

    public synchronized void addService(String name,
            TungstenProperties driverProps,
            Map<String, TungstenProperties> dataSources) throws RouterException
    {
        // Replaces any service already under this name.
        services.put(name, new DataService(name, dataSources, driverProps));
    }

    /**
     * Reconfigures an existing data service and applies its data sources.
     */
    public void updateService(String name, TungstenProperties driverProps,
            Map<String, TungstenProperties> dataSources) throws RouterException
    {
        // Only the lookup holds this manager's lock; configuring and updating run outside it.
        DataService service = getService(name, true);
        service.configure(driverProps);
        service.updateByProps(dataSources);
    }

    public synchronized void reset()
    {
        services.clear();
    }

    /**
     * Returns a copy of the services map.
     */
    public synchronized Map<String, DataService> getServices()
    {
        // This is a shallow copy: it holds the same DataService objects, but later adds or
        // removals do not change it.
        return new TreeMap<String, DataService>(services);
    }

    /**
     * Returns the data sources of every service, by service name.
     */
    public Map<String, Map<String, DataSource>> getServicesMap()
    {
        Map<String, Map<String, DataSource>> map = new TreeMap<String, Map<String, DataSource>>();
        for (DataService service : getServices().values())
            map.put(service.getDataServiceName(), service.getAll());
        return map;
    }

    /**
     * Returns the composite data source of this name, or null.
     */
    public DataSource getDataSource(String dataServiceName)
    {
        for (DataService service : getServices().values())
        {
            // The key is looked up in every service, and the first composite match in name order
            // wins.
            DataSource ds = service.getAll().get(dataServiceName);
            if (ds != null && ds.isComposite())
                return ds;
        }
        return null;
    }

    /**
     * Cancels the connections of every service.
     * 
     * @return the number of cancels attempted
     */
    public int cancelAllActive()
    {
        int cancelled = 0;
        // Runs over the copy, so lookups are not blocked while connections are cancelled.
        for (DataService service : getServices().values())
            cancelled += service.cancelAllActive();
        return cancelled;
    }

    /**
     * Waits for the connections of every service to close, spending at most waitSecs in all (0
     * waits as long as it takes).
     * 
     * @throws RouterException if interrupted
     */
    public void waitForAllActive(int waitSecs) throws RouterException
    {
        try
        {
            for (DataService service : getServices().values())
            {
                // The remaining time carries over. Example: with waitSecs 10, if the first service
                // returns 6, the next gets 6.
                int timeLeft = service.waitForAllActive(waitSecs);
                // With a positive budget, stops as soon as none is left.
                if (waitSecs > 0 && timeLeft <= 0)
                    return;
                waitSecs = timeLeft;
            }
        }
        catch (InterruptedException e)
        {
            throw new RouterException(
                    "Interrupted while waiting for connections to close");
        }
    }
}
