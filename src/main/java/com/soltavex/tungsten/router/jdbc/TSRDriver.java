/*
 * Acts as a JDBC Driver singleton that registers itself with DriverManager when the class loads,
 * after the RouterManager (and, when the config asks for the new protocol, the
 * RouterGatewayClient) has been set up. A failure in that setup sets static flags that make later
 * getInstance and connect calls fail. connect waits while the driver is disabled, a state switched
 * by enable and disable through the DriverManager.class monitor. It then parses the URL and hands
 * off to a data service held in a static DataServicesManager, which configure fills from
 * properties. Replicator status updates are applied to data sources, and datasource updates are
 * passed to registered listeners.
 */
package com.soltavex.tungsten.router.jdbc;

import com.soltavex.tungsten.common.cluster.resource.DataSource;
import com.soltavex.tungsten.common.cluster.resource.DataSourceRole;
import com.soltavex.tungsten.common.cluster.resource.ResourceState;
import com.soltavex.tungsten.common.cluster.resource.RouterURL;
import com.soltavex.tungsten.common.cluster.resource.notification.ClusterResourceNotification;
import com.soltavex.tungsten.common.cluster.resource.notification.DataSourceNotification;
import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.common.patterns.notification.NotificationGroupMember;
import com.soltavex.tungsten.common.patterns.notification.ResourceNotificationException;
import com.soltavex.tungsten.common.patterns.notification.ResourceNotificationListener;
import com.soltavex.tungsten.common.patterns.notification.ResourceNotifier;
import com.soltavex.tungsten.router.manager.RouterException;
import com.soltavex.tungsten.router.manager.RouterGatewayClient;
import com.soltavex.tungsten.router.manager.RouterManager;
import com.soltavex.tungsten.router.resource.DataService;
import com.soltavex.tungsten.router.resource.DataServicesManager;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * JDBC driver for the router. Connections handed out by this driver are
 * TSRConnection instances obtained from the data service named in the URL.
 */

public class TSRDriver implements Driver, ResourceNotifier
{
    static Logger                                    logger                      = Logger.getLogger(TSRDriver.class);

    /**
     * Set by each catch block in initializeDriver. Once true, getInstance throws an Error and
     * assertDriverInitialized throws an SQLException.
     */
    private static boolean                           initializationFailed        = false;
    /**
     * Kept only to build the Error message in getInstance. A Throwable that is neither a
     * RouterException nor an SQLException is stored wrapped in a plain Exception.
     */
    private static Exception                         lastException               = null;

    /**
     * Assigned before RouterManager setup and driver registration. A failure after that point
     * therefore leaves it non-null, and a repeat initializeDriver call returns at the first check.
     */
    private static TSRDriver                         _instance                   = null;

    /**
     * Holds 0 while disabled and 1 once enable runs, so the driver starts disabled and connect
     * blocks or fails until enable is called. enable and disable write it while holding
     * DriverManager.class.
     */
    private static AtomicInteger                     enabled                     = new AtomicInteger(
                                                                                         0);
    /**
     * True only after enable and before the next disable. This method locks the counter object
     * itself, not DriverManager.class.
     */
    public static boolean isEnabled(){
        synchronized (enabled){
            return enabled.get() > 0;
        }
    }

    /**
     * Static, so every driver object and every connection shares one set of data services.
     * configure adds or updates entries, and connect, close and the status methods look services
     * up here.
     */
    private static DataServicesManager               dataServicesManager         = new DataServicesManager();

    /**
     * Per-object list. doNotify sends through getInstance(), so only listeners added to the
     * singleton receive datasource notifications.
     */
    private Collection<ResourceNotificationListener> listeners                   = new ArrayList<ResourceNotificationListener>();

    /**
     * When false, connect on a disabled driver fails at once. When true, it blocks in
     * checkAndWaitIfOffline.
     */
    private static boolean                           waitIfDisabled              = false;
    /**
     * Seconds. checkAndWaitIfOffline multiplies it by 1000, and 0 means wait without limit.
     */
    private static int                               waitIfDisabledTimeout       = 0;

    private static boolean                           waitIfUnavailable           = false;
    private static int                               waitIfUnavailableTimeout    = 0;

    private static boolean                           waitForDisconnect           = true;
    /**
     * Passed unchanged to DataServicesManager.waitForAllActive.
     */
    private static int                               waitForDisconnectTimeout    = 0;

    /**
     * When true, updateStatusFromDataServerNotification adds the whole seconds since the last
     * status timestamp to the stored applied latency.
     */
    private static boolean                           showRelativeLatency         = false;

    /**
     * Null until configure or setClusterMemberName runs. configure falls back to "UNKNOWN".
     * doNotify stamps it on every DataSourceNotification.
     */
    private static String                            clusterMemberName;

    /**
     * Static session registry behind getSession and getSessionStatistics.
     */
    private static TSRSessionManager                 sessionMgr                  = new TSRSessionManager();

    static
    {
        // Running at class load means that loading the class (for example through Class.forName)
        // is enough to register the driver with DriverManager.
        initializeDriver();
    }

    /**
     * Declared to throw RouterException, which is one reason initializeDriver catches that type
     * around the construction.
     */
    public TSRDriver() throws RouterException
    {
    }

    /**
     * Registers this instance of TSRDriver with the JDBC DriverManager.
     */
    public static synchronized void initializeDriver()
    {
        // First make sure we haven't already been initialize
        if (_instance != null)
        {
            return;
        }

        // Don't make successive attempts to initialize on failure
        if (initializationFailed)
        {
            logger.warn("Static initialization of driver cancelled due to previous error");
            return;
        }

        try
        {
            _instance = new TSRDriver();

            // Initialize the RouterManager so that it can be used
            // to get information about the configuration.
            RouterManager.initializeRouterManager();
            // The config is read here, so this check must come after initializeRouterManager.
            if(RouterManager.getInstance().getConfig().getUseNewProtocol())
            {
            	RouterGatewayClient.initialize();
            }
            // Registration comes last, so DriverManager only sees the driver if every earlier step
            // succeeded.
            DriverManager.registerDriver(_instance);
        }
        catch (RouterException e)
        {
            // A message is logged and the failure is recorded rather than rethrown, so class
            // loading itself still completes.
            logger.fatal("Unable to instantiate router: "
                    + e.getLocalizedMessage());
            initializationFailed = true;
            lastException = e;
        }
        catch (SQLException e)
        {
            logger.fatal(
                    "Failed to register driver: " + TSRDriver.class.toString(),
                    e);
            initializationFailed = true;
            lastException = e;
        }
        catch (Throwable t)
        {
            logger.fatal(
                    "Unexpected error caused driver initialization failure: "
                            + TSRDriver.class.toString(),
                    t);
            initializationFailed = true;
            // Wrapping lets lastException hold errors and other Throwables too.
            lastException = new Exception(t);
        }
    }

    /**
     * Get the instance (singleton) of this class.
     * 
     * @return the instance of the TSRDriver
     * 
     * @throws Error if the driver was not able to be initialized
     */
    public static synchronized TSRDriver getInstance()
    {
        // The failure is raised as an unchecked Error. Callers that must report through JDBC use
        // assertDriverInitialized instead.
        if (initializationFailed)
        {
            throw new Error(
                    "Driver is in invalid state due to initialization failure, reason="
                            + (lastException != null
                                    ? lastException
                                    : "undetermined"));
        }
        else
        {
            return _instance;
        }
    }

    /**
     * Check if the driver was initialized and throw SQLException if it was not
     * 
     * @throws SQLException if the driver was not initialized
     */
    public static void assertDriverInitialized() throws SQLException
    {
        // Only the failure flag is checked, not whether the driver is enabled.
        if (initializationFailed)
        {
            logger.warn(
                    "Attempt to access driver failed due to previous initialization failure");
            throw new SQLException(
                    "Driver is in invalid state due to initialization failure");
        }
    }

    /**
     * Each setting is overwritten on every call, with the defaults shown when a key is missing.
     * The whole driverProps object is also passed to each data service it creates or updates.
     */
    public void configure(TungstenProperties driverProps,
            Map<String, Map<String, TungstenProperties>> dataServicesMap)
                    throws RouterException
    {
        waitIfUnavailable = driverProps.getBoolean("waitIfUnavailable",
                "false", true);
        waitIfUnavailableTimeout = driverProps.getInt(
                "waitIfUnavailableTimeout", "0", true);
        waitForDisconnect = driverProps.getBoolean("waitForDisconnect", "true",
                true);
        waitForDisconnectTimeout = driverProps.getInt(
                "waitForDisconnectTimeout", "0", true);
        waitIfDisabled = driverProps.getBoolean("waitIfDisabled", "false",
                true);
        waitIfDisabledTimeout = driverProps.getInt("waitIfDisabledTimeout", "0",
                true);
        showRelativeLatency = driverProps.getBoolean("showRelativeLatency",
                "false", false);
        clusterMemberName = driverProps.getString("clusterMemberName",
                "UNKNOWN", true);
        // With no services given, the global settings above still take effect, but the existing
        // services are left untouched.
        if (dataServicesMap == null || dataServicesMap.isEmpty())
        {
        	return;
        }
        for (String serviceName : dataServicesMap.keySet())
        {
            Map<String, TungstenProperties> dataSources = dataServicesMap
                    .get(serviceName);
            // With the false flag, as in getExistingDataService, a null result means the service
            // is absent. That choice selects add versus update, so calling configure again
            // refreshes services instead of duplicating them.
            DataService dataService = dataServicesManager
                    .getService(serviceName, false);
            if (dataService == null)
            {
                dataServicesManager.addService(serviceName, driverProps,
                        dataSources);
            }
            else
            {
                dataServicesManager.updateService(serviceName, driverProps,
                        dataSources);
            }
        }
    }

    public void resetClusterView()
    {
        dataServicesManager.reset();
    }

    /**
     * notifyAll must be called while holding DriverManager.class. It wakes every connect blocked
     * in checkAndWaitIfOffline, and each of those re-checks the flag and proceeds.
     */
    public void enable() throws RouterException
    {
        logger.info("Enabling TSRDriver");

        synchronized (DriverManager.class)
        {
            enabled.set(1);
            DriverManager.class.notifyAll();
        }
    }

    /**
     * Only new connects are affected. Existing connections are handled separately through
     * cancelAllActive and waitForAllActive.
     */
    public void disable() throws InterruptedException
    {
        logger.info("Disabling TSRDriver");

        synchronized (DriverManager.class)
        {
            // Returning early avoids both the write and a needless notifyAll when the driver is
            // already disabled.
            if (enabled.get() == 0)
            {
                // There is no need to disable since we are already disabled
                return;
            }

            enabled.set(0);
            DriverManager.class.notifyAll();
        }
    }

    public void cancelAllActive() throws RouterException
    {
        logger.debug("Cancelling all active connections");
        // The count returned by the manager is used only for the debug log.
        int cancelled = dataServicesManager.cancelAllActive();
        logger.debug("Cancelled " + cancelled + " connection(s)");
    }

    public void waitForAllActive() throws RouterException
    {
        dataServicesManager.waitForAllActive(waitForDisconnectTimeout);
    }

    /**
     * Blocks the caller on the DriverManager.class monitor until enable() sets the flag. The same
     * monitor is notified by enable and disable. The loop re-checks after every wakeup, so a
     * notify from disable() or a spurious wakeup only leads to waiting again. When waitIfDisabled
     * is false, a disabled driver fails at once instead, and it fails once waitIfDisabledTimeout
     * seconds have passed when that is set (0 waits as long as it takes).
     */
    private void checkAndWaitIfOffline()
            throws InterruptedException, SQLException
    {
        synchronized (DriverManager.class)
        {
            // The deadline is fixed once before the loop, so the limit covers the whole wait
            // across wakeups. With a timeout of 5, endMillis is now+5000; after a wakeup at 3 s,
            // waitMs is 2000. With a timeout of 0, waitMs is ignored and wait(0) blocks until
            // notified.
            long endMillis = System.currentTimeMillis() + waitIfDisabledTimeout
                    * 1000L;
            while ((enabled.get() == 0))
            {
                long waitMs = endMillis - System.currentTimeMillis();
                if (!waitIfDisabled
                        || (waitIfDisabledTimeout > 0 && waitMs <= 0))
                {
                    throw new SQLException(
                            "The SQL-Router is currently offline");
                }
                // wait releases the monitor, which lets enable acquire it and send the notify that
                // ends the loop.
                DriverManager.class.wait(waitIfDisabledTimeout > 0 ? waitMs : 0);
            }

        }
    }

    /**
     * Returns true if the prefix of the url is "jdbc:t-router". By the JDBC
     * specification it is expected that this method does not throw an
     * exception
     * 
     * @see java.sql.Driver#acceptsURL(java.lang.String)
     */
    public boolean acceptsURL(String url) throws SQLException
    {
        // TODO: url syntax checking
        if (url.startsWith("jdbc:t-router"))
        {
            // Only the prefix is checked; the rest of the URL is validated later by RouterURL in
            // connect.
            return true;
        }
        return false;
    }

    /**
     * A composite service points to its master service by name. It takes precedence over any plain
     * service seen before or after it, and if there are several composites, the last one in map
     * order wins. The result is null for an empty map or a master name with no entry.
     */
    public DataService getDefaultDataService() throws RouterException
    {
        DataService ds = null;
        Map<String, DataService> dsMap = getDataServices();
        for (DataService dsIter : dsMap.values())
        {
            if (ds == null && !dsIter.isComposite())
            {
                ds = dsIter;
            }
            if (dsIter.isComposite())
            {
                ds = dsMap.get(dsIter.getMaster().getName());
            }
        }
        return ds;
    }

    /**
     * This method returns a new instance of Connection.
     * 
     * @param url of form:
     *            jdbc:t-router://class-name[:port]/dataServiceName[/dataSourceName
     *            ][?property1=value1[?property2=value2[...]]]
     * @param info a Properties object containing properties for the Connection;
     *            this parameter overrides any equivalent, previously specified
     *            properties, and will be overridden by equivalent properties
     *            explicitly specified in the connect string.
     * 
     * @see java.sql.Driver#connect(java.lang.String, java.util.Properties)
     */
    public Connection connect(String url, Properties info)
            throws SQLException
    {
        // Checked first, so a failed driver reports an SQLException rather than the Error that
        // getInstance would throw.
        assertDriverInitialized();

        RouterURL routerURL = null;

        try
        {
            // The wait happens before URL parsing, so a disabled driver blocks even callers with
            // malformed URLs.
            checkAndWaitIfOffline();
        }
        catch (InterruptedException e)
        {
            logger.warn(
                    "Interrupted while waiting for driver to become enabled");
            throw new SQLException(
                    "Interrupted while waiting for driver to become enabled");
        }

        try
        {
            // Per the connect javadoc, URL properties override those in info.
            routerURL = new RouterURL(url, info);
        }
        catch (SQLException s)
        {
            logger.error(String.format(
                    "Failed to parse the URL %s, exception=%s", url,
                    s.getMessage()));
            // Returning null tells DriverManager that this driver does not handle the URL, so
            // other registered drivers may still be tried.
            return null;
        }

        // The data service must already exist (getExistingDataService throws SQLException
        // otherwise). The cast relies on the service returning a TSRConnection.
        TSRConnection connection = (TSRConnection) getExistingDataService(
                routerURL.getDataServiceName()).connect(routerURL, info);
        // Connection counters on the datasource move only for connections that have a session and
        // use the write channel.
        if (connection.getSession() != null
                && connection.useWriteChannel())
        {
            connection.getDs().incrementConnectionsCreated();
            connection.getDs().incrementActiveConnections();
        }
        return connection;
    }

    // This method handles the singleton DataServicesManager reference
    private DataService getServiceManager(String dataServiceName)
            throws SQLException
    {
        try
        {
            // Unlike getExistingDataService, this passes true and does not check the result for
            // null.
            return dataServicesManager.getService(dataServiceName, true);
        }
        catch (RouterException r)
        {
            throw new SQLException(
                    "Could not get a service manager for service="
                            + dataServiceName + ", reason=" + r);
        }
    }

    public void close(TSRConnection con) throws SQLException
    {
        logger.debug("Closing connection: " + con);
        // The service is found through the connection's own data service name.
        getServiceManager(con.getDataServiceName()).close(con);
    }

    public int getMajorVersion()
    {
        return 0;
    }

    public int getMinorVersion()
    {
        return 0;
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
            throws SQLException
    {
        return null;
    }

    public boolean jdbcCompliant()
    {
        return false;
    }

    public DataSource getDataSource(String dataServiceName, String dsName)
            throws RouterException
    {
        // A missing service fails inside getDataSourceMap. A missing datasource fails here with a
        // message naming both.
        DataSource ds = getDataSourceMap(dataServiceName).get(dsName);
        if (ds == null)
        {
            throw new RouterException(
                    String.format("Datasource '%s' not found in cluster '%s'",
                            dsName, dataServiceName));
        }
        return ds;
    }

    public Map<String, DataSource> getDataSourceMap(String dataServiceName)
            throws RouterException
    {
        DataService service = dataServicesManager
                .getService(dataServiceName, true);
        // The null check turns a missing service into a RouterException that names it.
        if (service == null)
        {
            throw new RouterException(
                    "Could not find data service, name=" + dataServiceName);
        }
        else
        {
            return service.getAll();
        }
    }

    public Map<String, Map<String, DataSource>> getDataServicesMap()
            throws RouterException
    {
        return dataServicesManager.getServicesMap();
    }

    private void doNotify(DataSource ds)
    {
        String resourceName = ds.getName();

        ResourceState resourceState = null;
        TungstenProperties resourceProperties = new TungstenProperties();

        // Availability is reduced to two states: available maps to ONLINE and anything else to
        // OFFLINE.
        if (ds.isAvailable())
        {
            resourceState = ResourceState.ONLINE;
        }
        else
        {
            resourceState = ResourceState.OFFLINE;
        }

        String clusterName = ds.getDataServiceName();

        // The datasource's own properties travel with the notification so listeners get its full
        // state.
        resourceProperties.putAll(ds.toProperties());
        DataSourceNotification dsNotification = new DataSourceNotification(
                clusterName, clusterMemberName, resourceName, resourceState,
                this.getClass().getSimpleName(), resourceProperties);

        try
        {
            getInstance().notifyListeners(dsNotification);
        }
        catch (ResourceNotificationException r)
        {
            // Listener failures are logged and not rethrown, so updateDataSource still completes
            // after a failed notification.
            logger.error(
                    "Exception while notifying listeners of transition activity:"
                            + r);
        }
    }

    public void setFailed(String clusterName, String dsName, String error)
            throws RouterException
    {
        try
        {
            // The SQLException from the lookup is rewrapped so callers see only RouterException.
            // setShunned does the same.
            getServiceManager(clusterName).setFailed(dsName, error);
        }
        catch (SQLException s)
        {
            throw new RouterException(String
                    .format("Could not set failed status for DataSource '%s', reason=%s", dsName, s));
        }
    }

    public void setShunned(String clusterName, String dsName, String reason)
            throws RouterException
    {
        try
        {
            getServiceManager(clusterName).setShunned(dsName, reason);
        }
        catch (SQLException s)
        {
            throw new RouterException(String
                    .format("Could not set shunned status for DataSource '%s', reason=%s", dsName, s));
        }
    }

    public void updateDataSource(DataSource sourceDs)
            throws RouterException, SQLException
    {
        // The stored datasource is updated before listeners are told. The notification is built
        // from the argument, not from the stored copy.
        getServiceManager(sourceDs.getDataServiceName()).update(sourceDs);
        // Notify listeners
        doNotify(sourceDs);

    }

    /**
     * Synchronized on the driver, so status updates run one at a time; the ds lock below also
     * guards against other users of the same datasource.
     */
    public synchronized void updateStatusFromDataServerNotification(
            String dataServiceName, String dsName, TungstenProperties status)
    {
        try
        {
            // An unknown service surfaces as an SQLException, caught at the end. An unknown
            // datasource returns quietly after a warning.
            DataSource ds = getServiceManager(dataServiceName).getDs(dsName);

            if (ds == null)
            {
                logger.warn(String.format(
                        "No datasource named '%s' was found.  It may not have been created yet.",
                        dsName));
                return;
            }

            status.getLong("seqno", "-1", false);
            // The value -1 (or an empty event id) marks a field missing from the status.
            long epoch = status.getLong("epoch_number", "-1", false);
            String eventId = status.getString("eventid", "", false);
            double appliedLatency = status.getDouble("applied_latency", "-1.0",
                    false);
            Date updateTimestamp = status.getDate("update_timestamp", "0",
                    false);

            synchronized (ds)
            {
                // When no epoch is present, the high water mark is left as it was.
                if (epoch != -1)
                {
                    ds.setHighWater(epoch, eventId);
                    if (logger.isTraceEnabled())
                    {
                        logger.trace(String.format(
                                "Updated status from ds notif: hw=%s for ds=%s.%s",
                                ds.getHighWater(), dataServiceName, dsName));
                    }
                }
                Date lastUpdateTimestamp = null;
                double lastAppliedLatency = -1.0d;

                // A reported latency is used together with the timestamp from the same status.
                // Otherwise the values already stored on the datasource are reused. A stored -1
                // becomes Double.MAX_VALUE, so a source that has never reported looks as far
                // behind as possible.
                if (appliedLatency != -1.0d)
                {
                    lastAppliedLatency = appliedLatency;
                    lastUpdateTimestamp = updateTimestamp;
                }
                else
                {
                    lastUpdateTimestamp = ds.getUpdateTimestamp();
                    lastAppliedLatency = ds.getAppliedLatency() != -1.0d
                            ? ds.getAppliedLatency()
                            : Double.MAX_VALUE;
                }

                if (showRelativeLatency == false)
                {
                    ds.setAppliedLatency(lastAppliedLatency);
                }
                else
                {

                    double relativeLatency = lastAppliedLatency;

                    // Milliseconds since the status behind lastAppliedLatency was taken.
                    long offset = System.currentTimeMillis()
                            - lastUpdateTimestamp.getTime();

                    if (logger.isDebugEnabled())
                    {
                        logger.debug(
                                "relativeLatency=" + relativeLatency + ", offset=" + offset);
                    }
                    if (offset > 0)
                    {
                        if (logger.isDebugEnabled())
                        {
                            logger.debug("relativeLatency " + relativeLatency
                                    + " adjusted by offset=" + (offset) + " to "
                                    + relativeLatency + offset);
                        }
                        // Long division keeps whole seconds only: an offset of 2500 ms with a
                        // latency of 1.5 gives 3.5.
                        relativeLatency += offset / 1000;
                    }
                    ds.setAppliedLatency(relativeLatency);
                }
            }
            // A master or relay passes its latency and high water to the composite datasource
            // registered under the same data service name, so the composite view follows that
            // datasource.
            if (DataSourceRole.master.toString().equals(ds.getRole())
                    || DataSourceRole.relay.toString().equals(ds.getRole()))
            {
                DataSource compositeDS = dataServicesManager
                        .getDataSource(dataServiceName);
                if (compositeDS != null)
                {
                    compositeDS.setAppliedLatency(ds.getAppliedLatency());
                    compositeDS.setHighWater(ds.getHighWater());
                }
            }

        }
        catch (RouterException r)
        {
            logger.debug(String.format(
                    "Could not update high water for datasource %s.%s, reason=%s",
                    dataServiceName, dsName, r.getMessage()));
        }
        catch (SQLException s)
        {
            logger.debug(String.format(
                    "Could not update high water for datasource %s.%s, reason=%s",
                    dataServiceName, dsName, s.getMessage()));
        }
    }

    public void removeDataSource(DataSource dsToRemove)
            throws RouterException, SQLException
    {
        // The lookup uses the service name carried by the datasource being removed.
        getServiceManager(dsToRemove.getDataServiceName()).removeDs(dsToRemove);
    }

    public void addListener(ResourceNotificationListener listener)
    {
        listeners.add(listener);
    }

    public void notifyListeners(ClusterResourceNotification notification)
            throws ResourceNotificationException
    {
        // Listeners run in the order they were added. An exception from one stops the rest and
        // propagates to the caller.
        for (ResourceNotificationListener listener : listeners)
        {
            listener.notify(notification);
        }
    }

    public void run()
    {
        // do nothing
    }

    public RouterManager getRouterManager() throws RouterException
    {
        return RouterManager.getInstance();
    }

    /**
     * Returns the waitIfDisabled value.
     * 
     * @return The waitIfDisabled
     */
    public static boolean isWaitIfDisabled()
    {
        return waitIfDisabled;
    }

    /**
     * Sets the waitIfDisabled value.
     * 
     * @param waitIfDisabled The waitIfDisabled to set.
     */
    public static void setWaitIfDisabled(boolean waitIfDisabled)
    {
        // A connect already blocked re-reads this only after the next notify on
        // DriverManager.class.
        TSRDriver.waitIfDisabled = waitIfDisabled;
    }

    /**
     * Returns the waitIfDisabledTimeout value.
     * 
     * @return The waitIfDisabledTimeout.
     */
    public static int getWaitIfDisabledTimeout()
    {
        return waitIfDisabledTimeout;
    }

    /**
     * Sets the waitIfDisabledTimeout value.
     * 
     * @param waitIfDisabledTimeout The waitIfDisabledTimeout to set.
     */
    public static void setWaitIfDisabledTimeout(int waitIfDisabledTimeout)
    {
        // Blocked callers keep the deadline computed when they entered, but the next wait length
        // they compute uses the new value.
        TSRDriver.waitIfDisabledTimeout = waitIfDisabledTimeout;
    }

    /**
     * Returns the waitIfUnavailable value.
     * 
     * @return The waitIfUnavailable.
     */
    public static boolean isWaitIfUnavailable()
    {
        return waitIfUnavailable;
    }

    /**
     * Sets the waitIfUnavailable value.
     * 
     * @param waitIfUnavailable The waitIfUnavailable to set.
     */
    public static void setWaitIfUnavailable(boolean waitIfUnavailable)
    {
        TSRDriver.waitIfUnavailable = waitIfUnavailable;
    }

    /**
     * Returns the waitIfUnavailableTimeout value.
     * 
     * @return The waitIfUnavailableTimeout.
     */
    public static int getWaitIfUnavailableTimeout()
    {
        return waitIfUnavailableTimeout;
    }

    /**
     * Sets the waitIfUnavailableTimeout value.
     * 
     * @param waitIfUnavailableTimeout The waitIfUnavailableTimeout to set.
     */
    public static void setWaitIfUnavailableTimeout(int waitIfUnavailableTimeout)
    {
        TSRDriver.waitIfUnavailableTimeout = waitIfUnavailableTimeout;
    }

    /**
     * Returns the waitForDisconnect value.
     * 
     * @return The waitForDisconnect.
     */
    public static boolean isWaitForDisconnect()
    {
        return waitForDisconnect;
    }

    /**
     * Sets the waitForDisconnect value.
     * 
     * @param waitForDisconnect The waitForDisconnect to set.
     */
    public static void setWaitForDisconnect(boolean waitForDisconnect)
    {
        TSRDriver.waitForDisconnect = waitForDisconnect;
    }

    /**
     * Returns the waitForDisconnectTimeout value.
     * 
     * @return The waitForDisconnectTimeout.
     */
    public static int getWaitForDisconnectTimeout()
    {
        return waitForDisconnectTimeout;
    }

    /**
     * Sets the waitForDisconnectTimeout value.
     * 
     * @param waitForDisconnectTimeout The waitForDisconnectTimeout to set.
     */
    public static void setWaitForDisconnectTimeout(
            int waitForDisconnectTimeout)
    {
        TSRDriver.waitForDisconnectTimeout = waitForDisconnectTimeout;
    }

    public DataService getDataService(String dataServiceName)
            throws RouterException
    {
        // Passes true, unlike getExistingDataService, which passes false and rejects a null
        // result.
        return dataServicesManager.getService(dataServiceName, true);
    }

    public DataService getExistingDataService(String dataServiceName)
            throws SQLException
    {
        // A RouterException keeps its cause, and a null result becomes an error naming the
        // service, so the caller never receives null.
        DataService serviceToReturn = null;
        try
        {
            serviceToReturn = dataServicesManager.getService(dataServiceName,
                    false);
        }
        catch (RouterException r)
        {
            throw new SQLException(
                    String.format(
                            "Unexpected exception while getting data service '%s'\n%s",
                            dataServiceName, r),
                    r);
        }
        if (serviceToReturn == null)
        {
            throw new SQLException(String
                    .format("Data Service '%s' does not exist.", dataServiceName));
        }
        return serviceToReturn;
    }

    public Map<String, DataService> getDataServices()
    {
        // The map iterated by getDefaultDataService.
        return dataServicesManager.getServices();
    }

    public Map<String, NotificationGroupMember> getNotificationGroupMembers()
    {
        // A new empty map on every call.
        return new HashMap<String, NotificationGroupMember>();
    }

    public static String getClusterMemberName()
    {
        return clusterMemberName;
    }

    public static void setClusterMemberName(String clusterMemberName)
    {
        // Static, so it applies to every later notification from any driver object.
        TSRDriver.clusterMemberName = clusterMemberName;
    }

    public void prepare() throws Exception
    {

    }

    public static TSRSession getSession(String sessionId)
    {

        return sessionMgr.getSession(sessionId);
    }

    public static TungstenProperties getSessionStatistics()
    {
        return sessionMgr.getSessionStatistics();
    }

	@Override
	public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
		// The class logs through log4j, so no java.util.logging parent exists to return.
		throw new SQLFeatureNotSupportedException();
	}

}
