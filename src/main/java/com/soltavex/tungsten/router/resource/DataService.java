package com.soltavex.tungsten.router.resource;

import com.soltavex.tungsten.common.cluster.resource.DataSource;
import com.soltavex.tungsten.common.cluster.resource.DataSourceRole;
import com.soltavex.tungsten.common.cluster.resource.DatabaseConnection;
import com.soltavex.tungsten.common.cluster.resource.QualityOfService;
import com.soltavex.tungsten.common.cluster.resource.ResourceState;
import com.soltavex.tungsten.common.cluster.resource.RouterURL;
import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.common.patterns.order.HighWaterResource;
import com.soltavex.tungsten.common.patterns.order.HighWaterResourceFactory;
import com.soltavex.tungsten.common.patterns.order.Sequence;
import com.soltavex.tungsten.common.patterns.order.SequenceException;
import com.soltavex.tungsten.router.jdbc.TSRConnection;
import com.soltavex.tungsten.router.jdbc.TSRDriver;
import com.soltavex.tungsten.router.jdbc.TSRSession;
import com.soltavex.tungsten.router.manager.RouterException;
import com.soltavex.tungsten.router.resource.loadbalancer.DataSourceLoadBalancer;
import com.soltavex.tungsten.router.resource.loadbalancer.LoadBalancerFactory;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.soltavex.myosotis.protocol.mysql.MySQLBridge;

/**
 * A DataService holds the data sources of one service, keyed by name and grouped by role. It picks
 * data sources for connections, tracks active connections for cancel and drain, and applies data
 * source updates. Role changes and waits for availability are coordinated on the
 * DriverManager.class monitor, and the online state on this instance's monitor.
 */
public class DataService
{
    private static Logger                       logger                             = Logger
                                                                                           .getLogger(DataService.class);
    private String                              dataServiceName                    = null;
    private Set<DataSource>                     activeDataSources                  = Collections
                                                                                           .synchronizedSet(new HashSet<DataSource>());
    private Map<String, DataSource>             resources                          = new TreeMap<String, DataSource>();
    private Map<String, ArrayList<DataSource>>  resourcesByRole                    = new HashMap<String, ArrayList<DataSource>>();
    private boolean                             waitIfUnavailable                  = false;
    private int                                 waitIfUnavailableTimeout           = 0;
    private boolean                             waitForDisconnect                  = false;
    private int                                 waitForDisconnectTimeout           = 0;
    private boolean                             waitIfDisabled                     = false;
    private double                              globalMaxAppliedLatency            = RouterURL.MAX_APPLIED_LATENCY_UNDEF;
    private boolean                             isComposite                        = false;
    private boolean                             rrIncludeMaster                    = false;
    // Indicates whether the services is online, offline or on hold
    private DataServiceState                    state                              = DataServiceState.ONLINE;
    private JDBCConnectionManager               connectionManager                  = null;

    public DataService(String dataServiceName,
            Map<String, TungstenProperties> dataSourceMap,
            TungstenProperties driverProps) throws RouterException
    {
        assert dataSourceMap != null : "Invalid instantiation of DataSourceManager: dataSourceMap="
                + dataSourceMap;
        assert dataServiceName != null : "Cannot instantiate data service without a name";
        this.dataServiceName = dataServiceName;

        // Let's determine if we will block with SQLExceptions if no dataSources
        // are available for a connect and what the timeout should be
        configure(driverProps);

        // Initialize all our data sources
        for (TungstenProperties ds : dataSourceMap.values())
        {
            DataSource newDs = new DataSource(ds);
            newDs.setDataServiceName(this.dataServiceName);
            // The driver is loaded and the entry is stored before validate(). A malformed data
            // source therefore throws only after being put into resources.
            JDBCConnectionManager.loadRealDriver(newDs);
            resources.put(newDs.getName(), newDs);
            validate(newDs);
            if (newDs.isComposite())
                setComposite();
            addByRole(newDs);
        }
    }

    /**
     * Parse any configuration parameters related to managing this data service
     * property.
     * 
     * @throws RouterException
     */
    void configure(TungstenProperties driverProps) throws RouterException
    {
        // Defaults: no wait when unavailable, a 0-second unavailable timeout, waiting for
        // disconnects for 60 seconds, and no wait when disabled.
        waitIfUnavailable = driverProps.getBoolean("waitIfUnavailable", "false",
                true);
        waitIfUnavailableTimeout = driverProps.getInt(
                "waitIfUnavailableTimeout", "0", true);
        waitForDisconnect = driverProps.getBoolean("waitForDisconnect", "true",
                true);
        waitForDisconnectTimeout = driverProps.getInt(
                "waitForDisconnectTimeout", "60", true);
        waitIfDisabled = driverProps.getBoolean("waitIfDisabled", "false", true);

        // The current field value serves as the default. On the first call this is
        // MAX_APPLIED_LATENCY_UNDEF.
        globalMaxAppliedLatency = driverProps.getDouble("maxAppliedLatency",
                String.valueOf(globalMaxAppliedLatency), true);

        rrIncludeMaster = driverProps.getBoolean("rrIncludeMaster", "false",
                true);
        logger.info(String.format("Round-robin read load balancing %s the master",
                (rrIncludeMaster ? "WILL INCLUDE" : "WILL NOT INCLUDE")));

        // Create or reconfigure the LoadBalanceFactory for this service
        LoadBalancerFactory.createOrReconfigureInstance(dataServiceName,
                driverProps);

        // Create a new connection manager
        connectionManager = new JDBCConnectionManager(driverProps);
    }

    /**
     * Make a direct connection to the back end and register it with the data
     * source's active connections
     *
     * @param url -- the URL to connect with
     * @param info info -- the properties of the connection request
     * @param dsForConnect -- the dataSource from which to get the connection
     * @return a real connection object
     */

    public DatabaseConnection connectDirect(RouterURL url, Properties info,
            DataSource dsForConnect) throws SQLException
    {
        // The connection is registered with the data source so that cancel and wait-for-disconnect
        // can find it. A registration failure closes the real connection and is rethrown as
        // SQLException.
        Connection realConnection = connectionManager
                .getConnection(url, dsForConnect);
        DatabaseConnection connection = new DatabaseConnection(
                DatabaseConnection.ConnectionType.DIRECT, "internal",
                realConnection, dsForConnect, null);
        try
        {
            addConnection(dsForConnect, connection);
            return connection;
        }
        catch (RouterException e)
        {
            connectionManager.closeConnection(realConnection, false);
            throw new SQLException(e);
        }
    }

    public DataSource getConnectDataSource(RouterURL url, TSRSession session)
            throws SQLException
    {
        QualityOfService qos = url.getQos();
        Double maxAppliedLatency = url.getMaxAppliedLatency();

        // A latency set on the URL takes precedence. The global maxAppliedLatency fills in only
        // when the URL leaves it undefined, and the resolved value is written back so the load
        // balancer sees it.
        if (maxAppliedLatency == RouterURL.MAX_APPLIED_LATENCY_UNDEF)
            maxAppliedLatency = globalMaxAppliedLatency;

        url.setMaxAppliedLatency(maxAppliedLatency);

        DataSourceLoadBalancer lbForThisConnection = null;
        try
        {
            lbForThisConnection = LoadBalancerFactory.getInstance(
                    dataServiceName).getLoadBalancer(qos);
            lbForThisConnection.setDataServiceName(dataServiceName);
        }
        catch (RouterException e)
        {
            throw new SQLException(e.getLocalizedMessage());
        }

        // Relays are included in the slave list through getRoleArray(). The load balancer may
        // return null when nothing matches.
        DataSource dsForConnect = lbForThisConnection.getDataSource(
                getRoleArray(DataSourceRole.master.toString()),
                getRoleArray(DataSourceRole.slave.toString()), session,
                waitIfUnavailable, waitIfUnavailableTimeout, url);

        return dsForConnect;
    }

    public Connection connect(RouterURL url, Properties info)
            throws SQLException
    {
        if (logger.isDebugEnabled())
            logger.debug("Connecting to data service: url=" + url + " info="
                    + info);

        TSRSession session = getSession(url);
        DataSource dsForConnect = getPhysicalDataSourceForConnect(url, session);
        if (logger.isDebugEnabled())
            logger.debug("Selected data source for connect: "
                    + dsForConnect.toString());

        // direct is the connection that will actually be used to connect with
        // the back end server, whether it is a real Connection or a MySQLBridge
        // object

        DatabaseConnection directConnection = connectDirect(url, info,
                dsForConnect);

        // The Tungsten Connection, i.e. the one that will be returned to the
        // application
        TSRConnection routerConnection = new TSRConnection(this, dsForConnect,
                directConnection, url, info, session);

        return routerConnection;
    }

    /**
     * Return the data source on which we ought to connect. Note that there is
     * no guarantee that we will actually have such a data source available at
     * this point. It is also possible that this data service belongs to one
     * data service in a composite cluster. In this case, we go further to get
     * the physical data source to connect.
     * 
     * @param url url
     * @param session session
     * @return the data source we will connect to
     * @throws SQLException
     */
    public DataSource getPhysicalDataSourceForConnect(RouterURL url,
            TSRSession session) throws SQLException
    {
        return getPhysicalDataSourceForConnect(url, session, true);
    }

    public DataSource getPhysicalDataSourceForConnect(RouterURL url,
            TSRSession session, boolean waitIfApplicable) throws SQLException
    {
        DataSource dsForConnect = getConnectDataSource(url, session);
        if (dsForConnect != null)
        {
            // This is a composite data source, we navigate down to the physical
            // data service hosting this dsForConnect.
            if (dsForConnect.isComposite())
            {
                if (logger.isDebugEnabled())
                    logger.debug("Composite data source " + dsForConnect
                            + " found, getting deeper");

                DataService physicalDataService = getPhysicalDataServiceForCompositeDataSource(dsForConnect);
                // Let's check the physical data source now.
                DataSource physicalDSrcForConnect = physicalDataService
                        .getConnectDataSource(url, session);

                // The fallback happens only when the composite data source is a slave. If a
                // composite master has no physical data source, null is returned and the wait
                // logic below applies.
                if (physicalDSrcForConnect == null && dsForConnect.isSlave())
                {
                    // No data source available in the composite slave, fall
                    // back to the composite master
                    if (logger.isDebugEnabled())
                        logger.debug("No slave avalaible in composite slave, getting a physical datasource in the composite master "
                                + dsForConnect.getName());
                    try
                    {
                        // The fallback goes through this service's own master, not through the
                        // failed composite slave. getMaster() may itself block when
                        // waitIfUnavailable is set.
                        physicalDataService = getPhysicalDataServiceForCompositeDataSource(getMaster());
                    }
                    catch (RouterException re)
                    {
                        throw new SQLException(re);
                    }
                    dsForConnect = physicalDataService
                            .getConnectDataSource(url, session);
                }
                else
                    // OK, the relevant data source is the one returned by
                    // physicalDataService.
                    dsForConnect = physicalDSrcForConnect;

            }
            // First checkpoint: if our active data service is offline, let's
            // wait.
            else if (!isOnline())
                checkAndWaitIfDisabled();
        }
        // Only the outermost call waits. The retry below passes waitIfApplicable=false, so a retry
        // that still finds nothing returns null instead of waiting again or throwing.
        if (dsForConnect == null && waitIfApplicable)
        {
            if (waitIfUnavailable)
            {
                synchronized (DriverManager.class)
                {
                    // The loop repeats until a data source turns up, and it is released only by an
                    // interrupt. waitIfUnavailableTimeout bounds each single wait, not the whole
                    // wait. update(), updateByProps(), updateByDs(), removeDs(), setFailed() and
                    // setShunned() call notifyAll on this monitor, so a change to the data sources
                    // ends the current wait early.
                    while (dsForConnect == null)
                    {
                        try
                        {
                            int waitThisTime = waitIfUnavailableTimeout;
                            // A timeout of 0 becomes a one-second poll. For example, 0 gives
                            // wait(1000) and 5 gives wait(5000).
                            if (waitIfUnavailableTimeout == 0)
                                waitThisTime = 1;

                            DriverManager.class.wait(waitThisTime * 1000);
                            dsForConnect = getPhysicalDataSourceForConnect(url,
                                    session, false);
                            continue;
                        }
                        catch (InterruptedException e)
                        {
                            // An interrupt leaves the loop with dsForConnect still null, so the
                            // caller gets null rather than an exception.
                            logger.info("Timed out while waiting for a dataSource to become available.");
                        }
                        break;
                    }
                }
            }
            else
                throw new SQLException(
                        "No datasource available for connection with URL "
                                + url.toString());
        }
        return dsForConnect;

    }

    /**
     * Returns the physical data service to which the input relates. A
     * composite data source relates to the data service of the same name; if
     * that one is not online and the input is a slave, the data service of
     * this service's master is used instead.
     * 
     * @param dsForConnect the input datasource
     * @return relevant data service
     * @throws SQLException
     */
    protected DataService getPhysicalDataServiceForCompositeDataSource(
            DataSource dsForConnect) throws SQLException
    {
        // Retrieve the physical data service of the composite data source.
        DataService physicalDataService = TSRDriver.getInstance()
                .getExistingDataService(dsForConnect.getName());
        // Checkpoint 2, physical data service. Possibly wait if not online.
        // Special case: this data service is a slave and its master is
        // offline, we have to return the master's master
        if (!physicalDataService.isOnline())
        {
            // For an offline slave service, the service named after this service's master is used
            // instead. That replacement is then checked again below and may also block or throw.
            if (dsForConnect.isSlave())
            {
                try
                {
                    physicalDataService = TSRDriver.getInstance()
                            .getDataService(getMaster().getName());
                }
                catch (RouterException re)
                {
                    throw new SQLException(re);
                }
            }
            if (!physicalDataService.isOnline())
                // Wait if enabled and if offline. Throw SQLException otherwise.
                physicalDataService.checkAndWaitIfDisabled();
        }
        return physicalDataService;
    }

    /**
     * Return the current data service master's dataSource
     * 
     * @return the master dataSource
     * @throws RouterException
     */
    public DataSource getMaster() throws RouterException
    {
        DataSourceLoadBalancer lb = LoadBalancerFactory.getInstance(
                dataServiceName).getLoadBalancer(QualityOfService.RW_STRICT);
        DataSource dsForConnect = lb.getMaster(getRoleArray(DataSourceRole.master.toString()));
        
        // Without waitIfUnavailable, null is returned at once when there is no master. With it,
        // the same one-second-minimum wait loop as in getPhysicalDataSourceForConnect() runs,
        // ending only when a master is found or on an interrupt.
        if (waitIfUnavailable)
        {
            synchronized (DriverManager.class)
            {
                while (dsForConnect == null)
                {
                    try
                    {
                        int waitThisTime = waitIfUnavailableTimeout;
                        if (waitIfUnavailableTimeout == 0)
                            waitThisTime = 1;

                        DriverManager.class.wait(waitThisTime * 1000);
                        dsForConnect = lb.getMaster(getRoleArray(DataSourceRole.master.toString()));
                        continue;
                    }
                    catch (InterruptedException e)
                    {
                        logger.info("Timed out while waiting for a dataSource to become available.");
                    }
                    break;
                }
            }
        }
        return dsForConnect;
    }

    public TSRSession getSession(RouterURL url) throws SQLException
    {
        // Without a session id, no session is looked up and null is returned.
        if (url.getSessionId() == null)
            return null;

        TSRSession session = TSRDriver.getSession(url.getSessionId());
        session.setAutoSession(url.isAutoSession());
        return session;
    }

    /**
     * Add a physical database connection to this dataSource
     * 
     * @param ds dataSource to add it to
     * @param connection JDBC connection to add
     * @throws RouterException
     */
    private void addConnection(DataSource ds, DatabaseConnection connection)
            throws RouterException
    {
        if (ds == null)
        {
            logger.warn("Trying to add connection to null data source");
            return;
        }

        // In a composite service, the connection is registered with the physical service named by
        // the data source. This service's activeDataSources is not updated.
        if (isComposite())
        {
            // Navigate down to the physical data service(s) managing this
            // composite DS, and add the connection passed in parameter to the
            // physical DS pointed by ds.
            DataService physicalDS = TSRDriver.getInstance().getDataService(
                    ds.getDataServiceName());
            physicalDS.addConnection(ds, connection);
            return;
        }
        ds.addConnection(connection);
        activeDataSources.add(ds);
    }

    /**
     * Closes a database connection and disconnects any underlying resources.
     * This method gets called when a DatabaseConnection has been closed and
     * we're being asked to propagate this down to the underlying connection.
     * The call here relieves the user from ever needing a reference to the
     * underlying JDBC connection, since they can operate only on the
     * DatabaseConnection wrapper.
     * 
     * @param con DatabaseConnection to close
     * @throws SQLException Thrown if there is an underlying problem in closing
     *             the connection
     */
    public void close(DatabaseConnection con) throws SQLException
    {
        this.close(con, false);
    }

    /**
     * Closes a database connection, forcing bridged connections closed when
     * force is true.
     * 
     * @param dbcon connection to close
     * @param force whether to force the close
     * @throws SQLException
     */
    public void close(DatabaseConnection dbcon, boolean force)
            throws SQLException
    {
        // A forced close of a bridged connection returns before the bookkeeping below. The
        // connection is not removed from its data source's active set here, and the connection
        // manager is not called.
        if (force && DatabaseConnection.ConnectionType.BRIDGED.equals(dbcon
                .getType()))
        {
            // Force close the bridge and return immediately
            ((MySQLBridge) dbcon.getContext()).close();
            return;
        }

        DataSource dsForRemove = dbcon.getDs();

        // Remove the connection from the data source's list of active
        // connections
        Set<DatabaseConnection> activeConns = dsForRemove.getActiveConnections();
        // The lock order here is activeDataSources first, then the connection set, as in
        // cancelAllActive(). When a data source's last connection goes, it leaves
        // activeDataSources, and notifyAll wakes waitForAllActive(), which waits on that set.
        synchronized (activeDataSources)
        {
            synchronized (activeConns)
            {
                dsForRemove.removeConnection(dbcon);
                if (dsForRemove.getActiveConnections().size() <= 0)
                {
                    activeDataSources.remove(dsForRemove);
                    activeDataSources.notifyAll();
                }
            }
        }

        // Synchronize to avoid issues with concurrent cancelAllActive()
        synchronized (dbcon)
        {
            Connection realConnection = dbcon.getConnection();
            try
            {
                // Errors from the connection manager are swallowed. From this point on, close()
                // only throws for problems that happened before this step.
                connectionManager.closeConnection(realConnection, force);
            }
            catch (SQLException ignored)
            {
                // for now any disconnect issues are ignored.
            }
        }
    }

    /**
     * Close the read and write channel (if applicable) as well as the primary
     * channel associated with this connection.
     * 
     * @param con connection to close
     * @throws SQLException if we catch them when closing channels
     */
    public void close(TSRConnection con) throws SQLException
    {
        // All three channels are always attempted, and failures are collected into one message. A
        // read channel that fails to close does not stop the write channel or the primary
        // connection from closing.
        String message = "";
        boolean hasException = false;
        DatabaseConnection readChannel = con.getReadChannel();
        DatabaseConnection writeChannel = con.getWriteChannel();

        // First close the read channel, if it was opened
        if (readChannel != null)
        {
            try
            {
                closeChannel(readChannel);
            }
            catch (SQLException e)
            {
                message += String.format(
                        "Exception while closing read channel for %s\n",
                        readChannel.getDs());
                hasException = true;
            }
        }

        if (writeChannel != null)
        {
            try
            {
                closeChannel(writeChannel);
            }
            catch (SQLException e)
            {
                message += String.format(
                        "Exception while closing write channel for %s\n", con
                                .getWriteChannel().getDs());
                hasException = true;
            }
        }

        DatabaseConnection connInUse = con.getConnectionInUse();
        // Close the primary/bootstrap/DIRECT connection
        if (connInUse != null && !connInUse.isClosed())
        {
            try
            {
                this.close(connInUse, false);
            }
            catch (SQLException e)
            {
                message += String.format(
                        "Exception while closing primary channel for %s\n",
                        connInUse.getDs());
                hasException = true;
            }
        }
        if (hasException)
        {
            throw new SQLException(message);
        }
    }

    /**
     * Close a channel, also on the data service to which its data source
     * belongs if that is a different one.
     * 
     * @param channel channel
     * @throws SQLException
     */
    public void closeChannel(DatabaseConnection channel) throws SQLException
    {
        if (channel != null)
        {
            // The channel is first closed through this service. If it belongs to another service,
            // it is closed again through that one, and errors there are ignored.
            this.close(channel, false);

            // May be this channel belongs to a different service?
            String connDataSvcName = channel.getDs().getDataServiceName();
            if (!connDataSvcName.equals(this.dataServiceName))
            {
                try
                {
                    TSRDriver.getInstance().getDataService(connDataSvcName)
                            .close(channel, false);
                }
                catch (Exception ignored)
                {
                }
            }
        }
    }

    /**
     * Wait for all active connections to complete or a timeout to be reached if
     * a timeout has been specified. If the timeout is 0, all active connections
     * will be waited on indefinitely.
     * 
     * @param waitSecs The number of seconds to wait or 0 if we want to wait for
     *            all active connections
     * @return The time left of the originally allotted wait time
     * @throws InterruptedException
     */
    public int waitForAllActive(int waitSecs) throws InterruptedException
    {
        int timeLeft = waitSecs;
        synchronized (activeDataSources)
        {
            // Each per-source wait releases activeDataSources while inside wait(), so close() can
            // still take the monitor and remove drained data sources; the walk runs over a copy.
            // Each data source gets the time the previous ones left, and once a timeout is used
            // up the walk stops. A timeout of 0 waits for every data source.
            for (DataSource dsToWaitfor : new ArrayList<DataSource>(activeDataSources))
            {
                timeLeft = waitForAllActive(dsToWaitfor, null, waitSecs);
                if (waitSecs == 0 || timeLeft > 0)
                {
                    waitSecs = timeLeft;
                }
                else
                {
                    timeLeft = 0;
                    break;
                }
            }
        }
        return timeLeft;
    }

    /**
     * Cancel all active connections within this data service, returning a
     * count
     * 
     * @return int with the number of cancels attempted.
     */

    public int cancelAllActive()
    {
        if (logger.isInfoEnabled())
            logger.info("Cancelling all connections for service: "
                    + getDataServiceName());

        int cancelled = 0;

        // Walk in synchronized fashion through active connections.
        synchronized (activeDataSources)
        {
            // Connections are collected first and closed afterwards, because close() removes them
            // from the same sets and may remove their data source from activeDataSources.
            Vector<DatabaseConnection> connectionsToRemove = new Vector<DatabaseConnection>();
            // Find all the connections to remove
            for (DataSource activeDs : activeDataSources)
            {
                Set<DatabaseConnection> activeConnectionsForDs = activeDs
                        .getActiveConnections();

                if (activeConnectionsForDs != null)
                {
                    // synchronize on connection list while copying it
                    synchronized (activeConnectionsForDs)
                    {
                        connectionsToRemove.addAll(activeConnectionsForDs);
                    }
                }
            }
            // Remove all the connections from their data sources by hand.
            for (DatabaseConnection dbConn : connectionsToRemove)
            {
                cancelled++;

                // Bridged connections are closed by force
                try
                {
                    this.close(dbConn, true);
                }
                catch (SQLException s)
                {
                    logger.info("SQL Exception during cancel for connection to dataSource="
                            + dbConn.getDs().getName() + ", reason=" + s);
                }
            }
        }
        if (logger.isDebugEnabled())
            logger.debug("Cancelled " + cancelled
                    + " connection(s) for service: " + getDataServiceName());
        return cancelled;
    }

    /**
     * Add a new dataSource to our role lists
     * 
     * @param ds dataSource to add
     */
    private void addByRole(DataSource ds) throws RouterException
    {
        // Role lists are changed under this instance's monitor. When a master is added, the role
        // lists of other services are also edited.
        synchronized (this)
        {
            // Add to the appropriate role array
            String dsRole = ds.getRole();
            ArrayList<DataSource> dsByRole = getRoleArray(dsRole);
            // We found a master. If there are any relays in the list of master
            // then we should get rid of them
            if (ds.isMaster())
            {
                // A relay is filed under the slave list by getRoleArray(), so a relay found in the
                // master list is removed before the master is added.
                if (!dsByRole.isEmpty())
                {
                    Iterator<DataSource> dsIter = dsByRole.iterator();
                    while (dsIter.hasNext())
                    {
                        DataSource iteratedDS = dsIter.next();
                        if (iteratedDS.isRelay())
                        {
                            logger.warn("Found a relay ("
                                    + iteratedDS.getName()
                                    + ") in the list of masters!!! removing it");
                            dsIter.remove();
                        }
                    }
                }
            }
            dsByRole.add(ds);

            // This is not a composite data source and it's a master, we push
            // this same dataSource down to the other non-composite data
            // services that have no master yet
            if (!ds.isComposite() && ds.isMaster())
            {
                // A non-composite master is copied into every other non-composite service whose
                // master list is empty. Services that already have a master keep it.
                Map<String, DataService> dataServices = TSRDriver.getInstance()
                        .getDataServices();
                for (DataService dserv : dataServices.values())
                {
                    if (dserv != this
                            && dserv != null && !dserv.isComposite())
                    {
                        // Put this dataSource as the only one in their master
                        // lists if these are empty
                        ArrayList<DataSource> masterArray = dserv
                                .getRoleArray(DataSourceRole.master.toString());
                        if (masterArray != null && masterArray.isEmpty())
                            masterArray.add(ds);
                    }
                }
            }

            // For a round-robin load balancer to include reading from the
            // master, it must also be in the slave resource list
            if (rrIncludeMaster && dsRole.equals(DataSourceRole.master.toString()))
            {
                ArrayList<DataSource> slaveList = getRoleArray(DataSourceRole.slave.toString());
                slaveList.add(ds);
            }
        }
    }

    /**
     * Remove a DS from the list of DataSources by role. Note that this method
     * is always called within a block synchronized on DriverManager.
     * 
     * @param ds dataSource to remove
     * @throws RouterException
     */
    private void removeByRole(DataSource ds) throws RouterException
    {
        synchronized (this)
        {
            String dsRole = ds.getRole();

            // Remove from this data service's role list of resources.
            ArrayList<DataSource> dsByRole = getRoleArray(dsRole);
            int objIndex = -1;
            // The index check makes removal a no-op when the data source is not in the list, for
            // example after an earlier removal.
            if ((objIndex = dsByRole.indexOf(ds)) >= 0)
                dsByRole.remove(objIndex);

            // Remove this DS from the master lists of the other data services
            // as well.
            if (!ds.isComposite() && ds.isMaster())
            {
                Map<String, DataService> dataServices = TSRDriver.getInstance()
                        .getDataServices();
                for (DataService dserv : dataServices.values())
                {
                    // This mirrors addByRole(). The master is removed wherever it was copied into
                    // another service's master list.
                    if (dserv != this)
                    {
                        // Remove this dataSource from their master list if it
                        // is there
                        ArrayList<DataSource> masterArray = dserv
                                .getRoleArray(DataSourceRole.master.toString());
                        if (masterArray != null && masterArray.contains(ds))
                            masterArray.remove(ds);
                    }
                }
            }

            // Remove from slave list for DS of type master or relay
            // For a round-robin load balancer to include reading from the
            // master, it must also be in the slave resource list
            if (ds.getRole().equals(DataSourceRole.master.toString()) && rrIncludeMaster
                    || dsRole.equals(DataSourceRole.relay.toString()))
            {
                ArrayList<DataSource> slaveList = getRoleArray(DataSourceRole.slave.toString());
                if ((objIndex = slaveList.indexOf(ds)) >= 0)
                    slaveList.remove(objIndex);
            }
        }
    }

    /*
     * Returns the list of data sources for a role, creating it if needed.
     */
    private ArrayList<DataSource> getRoleArray(String role)
    {
        // Treat any slave-type resources as requested via a "slave" request
        // type
        if (DataSourceRole.relay.toString().equals(role))
            role = DataSourceRole.slave.toString();

        ArrayList<DataSource> dsByRole = resourcesByRole.get(role);
        // A role with no list yet gets an empty list, which is registered in the map. Callers
        // therefore never receive null.
        if (dsByRole == null)
        {
            dsByRole = new ArrayList<DataSource>();
            resourcesByRole.put(role, dsByRole);
        }
        return dsByRole;
    }

    /**
     * Take a list of datasources and change application state. This update
     * method takes a set of dataSources in TungstenProperties format.
     * 
     * @param dsList new list of data sources (assumed to be the same if they
     *            have the same name)
     * @throws RouterException
     */
    public void updateByProps(Map<String, TungstenProperties> dsList)
            throws RouterException
    {
        // A single notifyAll after the whole batch wakes threads waiting for a data source or
        // master. Each update() inside also notifies on the same monitor.
        synchronized (DriverManager.class)
        {
            for (TungstenProperties ds : dsList.values())
            {
                DataSource updDs = new DataSource(ds);
                update(updDs);
            }
            DriverManager.class.notifyAll();
        }
    }

    /**
     * Generic update of the data source list by a list of dataSources.
     * 
     * @param dsList new state
     * @throws RouterException
     */
    public void updateByDs(Map<String, DataSource> dsList)
            throws RouterException
    {
        synchronized (DriverManager.class)
        {
            for (DataSource ds : dsList.values())
            {
                update(ds);
            }
            DriverManager.class.notifyAll();
        }
    }

    /**
     * Performs an update of a single DataSource.
     * 
     * @param upToDateDS - an up-to-date dataSource
     * @return the updated underlying dataSource
     * @throws RouterException
     */
    public DataSource update(DataSource upToDateDS) throws RouterException
    {
        boolean needToDisable = false;
        boolean needToReAdd = false;
        DataSource existingDS = null;
        // This starts from the service-wide setting, and a SHUNNED or FAILED state overrides it
        // below so those data sources are cut off immediately.
        boolean waitForDisconnectBeforeDisable = waitForDisconnect;

        // Get all members of our global drivermanager.
        synchronized (DriverManager.class)
        {

            existingDS = resources.get(upToDateDS.getName());
            if (existingDS != null)
            {
                // The up to date role is different from the previous one, let
                // DataService on its own change the resource-role mapping
                if (upToDateDS.getRole() != existingDS.getRole())
                {
                    logger.info(String.format(
                            "Updating dataSource: %s => %s", existingDS,
                            upToDateDS));
                    removeByRole(existingDS);
                    needToReAdd = true;
                }

                // The availability changed; if the up to date DS is
                // unavailable, it needs to be disabled.
                if (upToDateDS.getIsAvailable() != existingDS
                        .getIsAvailable())
                {
                    logger.info(String.format(
                            "Updating dataSource: %s => %s", existingDS,
                            upToDateDS));
                    // Only a change to unavailable leads to disabling. A data source that becomes
                    // available again needs no extra step here.
                    if (!upToDateDS.getIsAvailable())
                    {
                        needToDisable = true;
                    }
                }
                // A shunned or failed data source does not wait for
                // disconnects before being disabled.
                if (ResourceState.SHUNNED
                        .equals(upToDateDS.getState())
                        || ResourceState.FAILED
                                .equals(upToDateDS.getState()))
                {
                    waitForDisconnectBeforeDisable = false;
                }

                // OK, so update all of the other properties in the existing
                // data source
                existingDS.update(upToDateDS);
                if (needToReAdd)
                {
                    validate(existingDS);
                    // Putting the dataSource down again on the slave/master
                    // list.
                    addByRole(existingDS);
                }
            }
            else
            {
                // We didn't find this data source
                addNewDataSource(upToDateDS);
                logger.info(String.format("Dynamically added new data source %s", upToDateDS));
            }
            // Let whoever is waiting for a datasource know an update event has
            // been processed
            DriverManager.class.notifyAll();
        }

        // Disabling happens after the DriverManager lock has been released. A wait of up to
        // waitForDisconnectTimeout seconds therefore does not block other updates or connect
        // waiters. removeDs(), by contrast, disables while still holding the lock.
        if (needToDisable)
        {
            disableDs(existingDS, waitForDisconnectBeforeDisable);
        }
        return existingDS;
    }
    
    /**
     * Sets FAILED state for a given {@code dsName}.
     * @param dsName
     * @param error message
     * @throws RouterException if {@code dsName} doesn't belong to this DataService
     */
    public void setFailed(String dsName, String error) throws RouterException
    {
        DataSource foundDs = null;
        synchronized (DriverManager.class)
        {
            foundDs = resources.get(dsName);
            if (foundDs == null)
            {
                throw new RouterException(String.format(
                        "DataSource '%s' not found in cluster '%s'",
                        dsName, this.dataServiceName));
            }
            logger.info(String.format(
                    "Setting state of dataSource '%s' to FAILED", dsName));
            foundDs.setFailed(error);
            DriverManager.class.notifyAll();
        }
    }

    /**
     * Sets SHUNNED state for a given {@code dsName}.
     * @param dsName
     * @param reason for this state
     * @throws RouterException if {@code dsName} doesn't belong to this DataService
     */
    public void setShunned(String dsName, String reason) throws RouterException
    {
        DataSource foundDs = null;
        synchronized (DriverManager.class)
        {
            foundDs = resources.get(dsName);
            if (foundDs == null)
            {
                throw new RouterException(String.format(
                        "DataSource '%s' not found in cluster '%s'",
                        dsName, this.dataServiceName));
            }
            logger.info(String.format(
                    "Setting state of dataSource '%s' to SHUNNED", dsName));
            foundDs.setShunned(reason);
            DriverManager.class.notifyAll();
        }
    }

    /**
     * Wait for disconnect if waitForDisconnectBeforehands is true, cancel the
     * active connections right away otherwise.
     * 
     * @param dsToDisable
     * @param waitForDisconnectBeforehands
     * @throws RouterException
     */
    private void disableDs(DataSource dsToDisable,
            boolean waitForDisconnectBeforehands) throws RouterException
    {
        // The sequence is taken once, before any waiting. Only connections at or before this point
        // are cancelled later, even if the wait takes a long time.
        Sequence latestSequence = dsToDisable.getSequence().clone();

        if (!waitForDisconnectBeforehands)
        {
            cancelAllActive(dsToDisable, latestSequence);
        }
        else
        {
            try
            {
                waitForAllActive(dsToDisable, latestSequence,
                        waitForDisconnectTimeout);
            }
            catch (InterruptedException i)
            {
                logger.info("Interrupted while waiting for all active connections for dataSource="
                        + dsToDisable.getName());
            }
            finally
            {
                // If any live connections remain, cancel them
                int remainingConnections = 0;
                // This runs on timeout, after an interrupt and after a normal drain. Any
                // connection still registered is cancelled by force.
                Set<DatabaseConnection> connectionsForDs = dsToDisable
                        .getActiveConnections();
                if (connectionsForDs != null)
                    remainingConnections = connectionsForDs.size();
                else
                    remainingConnections = 0;

                if (remainingConnections > 0)
                    cancelAllActive(dsToDisable, latestSequence);
            }
        }
    }

    private void addNewDataSource(DataSource newDs)
            throws RouterException
    {
        // Validation comes first here, so a malformed data source is rejected before its driver is
        // loaded or it is registered.
        validate(newDs);
        JDBCConnectionManager.loadRealDriver(newDs);
        if (newDs.isComposite())
            setComposite();
        resources.put(newDs.getName(), newDs);
        // Add the dataSource to the slave and/or master lists of this data
        // service
        addByRole(newDs);
    }

    /**
     * Remove a datasource from the active list.
     * 
     * @param dsToRemove
     * @throws RouterException
     */
    public void removeDs(DataSource dsToRemove) throws RouterException
    {

        // Get all members of our global drivermanager.
        synchronized (DriverManager.class)
        {
            DataSource foundDs = resources.get(dsToRemove.getName());
            if (foundDs == null)
                throw new RouterException(
                        String.format(
                                "Did not find a datasource named '%s' in service '%s'",
                                dsToRemove.getName(), getDataServiceName()));

            // First close all the existing connections to this datasource and
            // prevent the creation of new connections
            if (dsToRemove.getIsAvailable())
            {
                // The data source is marked unavailable before disabling, and it is removed from
                // resources and the role lists only after disableDs() returns. If disableDs()
                // throws, the data source stays registered.
                dsToRemove.setIsAvailable(false);
                // This call may throw an exception, let it propagate up since
                // at this stage we didn't change anything yet.
                disableDs(dsToRemove, waitForDisconnect);
            }

            // Now remove the data source
            resources.remove(dsToRemove.getName());
            removeByRole(dsToRemove);
            DriverManager.class.notifyAll();
        }

    }

    /**
     * Check that a newly added dataSource (indivual or from an update) contains
     * all the fields required.
     * 
     * @param ds
     * @throws RouterException
     */
    private void validate(DataSource ds) throws RouterException
    {
        // Name, driver and URL must all be non-empty. A non-composite data source also needs a
        // defined role. The data service name must match this service exactly.
        if (ds.getName() == null
                || ds.getName().length() == 0
                || ds.getDriver() == null
                || ds.getDriver().length() == 0
                || ds.getUrl() == null
                || ds.getUrl().length() == 0
                || (!ds.isComposite() && ds.getRole().equals(
                        DataSourceRole.undefined.toString())))
            throw new RouterException(String.format(
                    "Malformed datasource encountered: %s", ds.toString()));
        else if (!ds.getDataServiceName().equals(this.getDataServiceName()))
            throw new RouterException(String.format("%s belongs to data "
                    + "service '%s' and not data service '%s'", ds.toString(),
                    ds.getDataServiceName(), this.getDataServiceName()));
    }

    /**
     * Waits until all connections to a data source drain, or wait time
     * expires.
     * 
     * @param ds The DataSource
     * @param lastSequence The Sequence of the data source (not used for the
     *            wait)
     * @param waitSecs The amount of time allocated to the wait. 0 makes it
     *            infinite.
     * @return The time left of the originally allotted wait time
     * @throws InterruptedException
     */
    public int waitForAllActive(DataSource ds, Sequence lastSequence,
            int waitSecs) throws InterruptedException
    {
        long startMillis = System.currentTimeMillis();
        long endMillis = 0;

        if (waitSecs > 0)
            endMillis = startMillis + waitSecs * 1000;

        logger.info("Data service " + getDataServiceName()
                + " - Preparing to close connections on data source: "
                + ds.getName());

        Set<DatabaseConnection> connections = ds.getActiveConnections();

        try
        {
            if (connections != null && connections.size() > 0)
            {
                String waitInterval = (waitSecs == 0) ? "indefinitely"
                        : String.format("up to %d seconds", waitSecs);
                logger.info(String.format(
                        "Waiting %s for %d connections to disconnect",
                        waitInterval, connections.size()));
            }
            while (connections != null && connections.size() > 0)
            {
                // Block until connections are all gone or we time out
                synchronized (activeDataSources)
                {
                    // With no timeout, this polls every 100 ms and re-reads the active set. With a
                    // timeout, it relies on notifyAll from close() and recomputes the remaining
                    // time on each wake-up, because a wake-up can come early.
                    if (waitSecs == 0)
                    {
                        activeDataSources.wait(100);
                        connections = ds.getActiveConnections();
                    }
                    else
                    {
                        long waitMs = endMillis - System.currentTimeMillis();
                        if (waitMs > 0)
                            activeDataSources.wait(waitMs);
                        else
                            break;
                    }
                }

            }
        }
        catch (InterruptedException e)
        {
            logger.info("Interrupted out while waiting for dataSources to disconnect");
            throw e;
        }

        // Connections may still be live if the wait timed out
        connections = ds.getActiveConnections();
        // The return value is whole seconds left. For example, waitSecs=60 drained after 12.3 s
        // leaves 47700 ms, so 47 is returned. With waitSecs=0, endMillis stays 0 and the result is
        // 0.
        long timeLeft = endMillis - System.currentTimeMillis();
        long timeWaited = waitSecs - (timeLeft / 1000);
        logger.info(String
                .format("There are %d active connections after waiting for %d seconds",
                        (connections == null ? 0 : connections.size()),
                        (timeWaited > 0 ? timeWaited : 0)));
        if (timeLeft > 0)
            return (int) timeLeft / 1000;
        else
            return 0;
    }

    /**
     * Counts the active connections to this dataSource made at or before the
     * given epoch.
     * 
     * @param ds The DataSource
     * @param epoch The Sequence
     * @return the number of such connections
     */
    public int hasActiveConnections(DataSource ds, Sequence epoch)
            throws RouterException
    {
        int activeCount = 0;
        Set<DatabaseConnection> connections = ds.getActiveConnections();

        // No connections, we return 0 right away
        if (connections == null)
            return activeCount;

        // Walk the connections to count them
        try
        {
            synchronized (connections)
            {
                for (DatabaseConnection connection : connections)
                {
                    // Connections made after the epoch are not counted
                    if (!connection.getSequence().isAfter(epoch))
                        activeCount++;
                }
            }
        }
        catch (SequenceException s)
        {
            throw new RouterException(
                    "Could not determine active connection state:" + s);
        }

        return activeCount;
    }

    /**
     * Cancel all active connections for a data source that are at or before
     * the given sequence.
     * 
     * @param ds the dataSource on which we are closing connections
     * @param latestSequence the latest sequence of the connections to close
     * @return count of cancels attempted.
     */

    public int cancelAllActive(DataSource ds, Sequence latestSequence)
            throws RouterException
    {
        if (logger.isInfoEnabled())
            logger.info("Cancelling all connections for dataSource: "
                    + ds.getName() + " at or before sequence="
                    + latestSequence);

        int cancelled = 0;
        Vector<DatabaseConnection> connectionsToConsider = new Vector<DatabaseConnection>();
        Vector<DatabaseConnection> connectionsToClose = new Vector<DatabaseConnection>();

        // Walk in synchronized fashion through active connections. We then
        // build a vector of all connections that have a sequence that is at or
        // before the latest sequence

        Set<DatabaseConnection> connections = ds.getActiveConnections();
        if (connections == null)
        {
            if (logger.isInfoEnabled())
                logger.info("No connections found to cancel for dataSource="
                        + ds.getName());
            return cancelled;
        }
        // close() removes entries from this set, so the walk runs over a copy taken under the
        // set's lock.
        synchronized (connections)
        {
            // Copy the connections to consider
            connectionsToConsider.addAll(connections);
        }
        for (DatabaseConnection connection : connectionsToConsider)
        {
            if (connection == null)
                continue;
            boolean cancel = true;
            try
            {
                // If the connection happened after the latest sequence

                if (latestSequence == null
                        || connection.getSequence() == null)
                {
                    cancel = true;
                }
                else if (!connection.getSequence().isAfter(latestSequence))
                {
                    cancel = true;
                }
                else
                {
                    // THIS IS DANGEROUS: YOU SHOULD NOT GET THIS FAR. Please
                    // re-check your strategy.
                    logger.fatal("DEV: NOT canceling connection that has sequence "
                            + connection.getSequence()
                            + " after this DS latestSequence "
                            + latestSequence);
                    cancel = false;
                }
            }
            catch (SequenceException s)
            {
                // After a SequenceException, cancel keeps its initial value of true, so the
                // connection is still closed.
                logger.warn(
                        "Sequence error while identifying connection to cancel:",
                        s);

            }
            if (cancel)
                connectionsToClose.add(connection);
        }

        // Cancel connections as long as we have them
        for (DatabaseConnection connection : connectionsToClose)
        {
            // cancelled is always incremented since we always attempt the
            // cancel, even if it throws an exception.
            try
            {
                logger.debug("Cancelling connection for dataSource="
                        + ds.getName() + ", cancel sequence="
                        + connection.getSequence()
                        + ", connection sequence="
                        + connection.getSequence());
                this.close(connection, true);
            }
            catch (SQLException s)
            {
                // Chances are that the connection has just been cancelled.
                logger.info("Caught exception while trying to cancel connection for dataSource="
                        + ds.getName() + ", reason=" + s);
            }
            finally
            {
                // The count includes attempts that threw, so it is the number of connections
                // tried, not the number confirmed closed.
                cancelled++;
            }
        }

        logger.info("Cancelled " + cancelled + " connection(s) for dataSource: "
                + ds.getName());
        return cancelled;
    }

    /**
     * Return a map of all ds info for the data service.
     * 
     * @return a map that is keyed by the dataSource name
     */
    public Map<String, DataSource> getAll()
    {
        // synchronize just enough to avoid discrepancy with counter
        synchronized (this)
        {
            // The map returned is resources itself, with connection counts refreshed from the live
            // sets.
            return fixupConnectionCounts();
        }
    }

    /**
     * Helper method to validate connection counts.
     */
    private Map<String, DataSource> fixupConnectionCounts()
    {
        // Compute current state
        for (DataSource ds : resources.values())
        {
            Set<DatabaseConnection> connectionList = ds
                    .getActiveConnections();
            if (connectionList != null)
                ds.setActiveConnectionCount(connectionList.size());
            else
                // Just reset to empty in the odd case when the connections are
                // null through a data race
                ds.setActiveConnectionCount(0);
        }
        return resources;
    }

    /**
     * Returns a datasource for a given name
     */
    public DataSource getDs(String dsName) throws RouterException
    {
        DataSource ds = null;
        synchronized (resources)
        {
            ds = resources.get(dsName);
        }
        if (ds == null)
            throw new RouterException(String.format(
                    "Datasource %s not found for service %s", dsName,
                    dataServiceName));
        return ds;
    }

    public String getDataServiceName()
    {
        return dataServiceName;
    }

    /**
     * Set name of data service.
     * 
     * @param dataServiceName
     */
    public void setDataServiceName(String dataServiceName)
    {
        this.dataServiceName = dataServiceName;
    }

    public boolean isWaitIfUnavailable()
    {
        return waitIfUnavailable;
    }

    public void setWaitIfUnavailable(boolean waitIfUnavailable)
    {
        this.waitIfUnavailable = waitIfUnavailable;
    }

    public int getWaitIfUnavailableTimeout()
    {
        return waitIfUnavailableTimeout;
    }

    public void setWaitIfUnavailableTimeout(int waitIfUnavailableTimeout)
    {
        this.waitIfUnavailableTimeout = waitIfUnavailableTimeout;
    }

    public boolean isWaitForDisconnect()
    {
        return waitForDisconnect;
    }

    public void setWaitForDisconnect(boolean waitForDisconnect)
    {
        this.waitForDisconnect = waitForDisconnect;
    }

    public int getWaitForDisconnectTimeout()
    {
        return waitForDisconnectTimeout;
    }

    public void setWaitForDisconnectTimeout(int waitForDisconnectTimeout)
    {
        this.waitForDisconnectTimeout = waitForDisconnectTimeout;
    }

    public boolean isWaitIfDisabled()
    {
        return waitIfDisabled;
    }

    public void setWaitIfDisabled(boolean waitIfDisabled)
    {
        this.waitIfDisabled = waitIfDisabled;
    }

    /**
     * Returns the session statistics kept by the driver.
     */
    public TungstenProperties getSessionStatistics()
    {
        return TSRDriver.getSessionStatistics();
    }

    public void updateHighWater(TSRSession session, Connection conn)
            throws SQLException
    {
        try
        {
            DataSource currentMasterDs = getMaster();
            // For a composite master, the high water is taken from the master of the physical
            // service with the same name.
            if (currentMasterDs.isComposite())
            {
                DataService physicalDS = TSRDriver.getInstance()
                        .getDataService(currentMasterDs.getName());
                currentMasterDs = physicalDS.getMaster();
            }
            HighWaterResource highWater = HighWaterResourceFactory.getHighWater(
                    currentMasterDs, conn);
            session.setHighWater(currentMasterDs, highWater);
        }
        catch (RouterException e)
        {
            String message = String.format(
                    "Unable to set high water, reason=%s", e);
            logger.error(message, e);
            throw new SQLException(message);
        }
    }

    public void setComposite()
    {
        isComposite = true;
    }

    public boolean isComposite()
    {
        return isComposite;
    }

    /**
     * DataService is set on-line
     */
    public synchronized void setOnline()
    {
        state = DataServiceState.ONLINE;
        notifyAll();
    }
    
    /**
     * DataService is set off-line
     */
    public synchronized void setOffline()
    {
        state = DataServiceState.OFFLINE;
        // Going offline cancels every active connection while holding this monitor. notifyAll then
        // wakes threads blocked in checkAndWaitIfDisabled().
        cancelAllActive();
        notifyAll();
    }

    /**
     * DataService is on hold
     */
    public synchronized void setOnHold()
    {
        state = DataServiceState.ONHOLD;
        notifyAll();
    }

    /**
     * Look at the state of this dataService, if it is not ONLINE and configured
     * to wait when disabled, then wait, otherwise throw an SQL Exception.
     */
    public synchronized void checkAndWaitIfDisabled() throws SQLException
    {
        // Both OFFLINE and ONHOLD block. The loop re-checks the state after every wake-up until
        // the service is ONLINE; an interrupt ends the wait with an SQLException.
        while (state != DataServiceState.ONLINE)
        {
            // If we cannot wait on a dataServiceState, throw an SQLException.
            if (!waitIfDisabled)
                throw new SQLException("Data service "
                        + getDataServiceName() + " currently offline");
            try
            {
                wait();
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                throw new SQLException("Interrupted while waiting for data service "
                        + getDataServiceName() + " to come online");
            }
        }
    }

    public synchronized boolean isOffline()
    {
        return state == DataServiceState.OFFLINE;
    }
    
    public synchronized boolean isOnHold()
    {
        return state == DataServiceState.ONHOLD;
    }

    public synchronized boolean isOnline()
    {
        return state == DataServiceState.ONLINE;
    }
    
    /**
     * ONLINE is the only state that lets connections through. OFFLINE also cancels existing
     * connections, and ONHOLD only blocks new ones.
     */
    public enum DataServiceState
    {
        ONLINE, OFFLINE, ONHOLD

    }

}
