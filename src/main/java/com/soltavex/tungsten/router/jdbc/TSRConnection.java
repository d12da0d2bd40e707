/*
 * A JDBC connection that wraps up to two physical database connections, a write channel and a read
 * channel, both obtained from a parent data service, and passes most standard calls to whichever
 * one is currently in use. The constructor files the first connection as the write or read channel
 * based on its data source role. Later, useWriteChannel, useReadChannel and updateURL move
 * connectionInUse between the channels, and open new ones through the parent service when needed.
 * Under RW_SESSION with a session, the write channel records a high water mark in the session
 * after commits, and a read channel is reused only if its data source has caught up to that mark.
 * Counters on the data source in use and on the session record connections, statements and channel
 * switches; close lowers active counts, hands the connection to the driver and releases the
 * session.
 */
package com.soltavex.tungsten.router.jdbc;

import com.soltavex.tungsten.common.cluster.resource.DataSource;
import com.soltavex.tungsten.common.cluster.resource.DatabaseConnection;
import com.soltavex.tungsten.common.cluster.resource.QualityOfService;
import com.soltavex.tungsten.common.cluster.resource.ResourceState;
import com.soltavex.tungsten.common.cluster.resource.RouterURL;
import com.soltavex.tungsten.common.patterns.order.HighWaterResource;
import com.soltavex.tungsten.common.patterns.order.HighWaterResourceFactory;
import com.soltavex.tungsten.router.manager.RouterException;
import com.soltavex.tungsten.router.resource.DataService;

import java.io.Serializable;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import org.apache.log4j.Logger;

/**
 * 
 * This class defines a com.soltavex.tungsten.router.jdbc.TSRConnection. Once
 * you have loaded the <code>com.soltavex.tungsten.router.jdbc.TSRDriver</code>
 * , you can establish a TSR connection to a database by calling
 * <code>DriverManager.getConnection("jdbc:tsr://")</code>. We expect callers
 * to appropriately set user name, password and other connection properties
 * using
 * {@link java.sql.DriverManager#getConnection(java.lang.String, java.util.Properties)}
 * method
 */

public class TSRConnection implements Connection, Serializable
{
    private static final long    serialVersionUID = 1L;

    private static final Logger  logger           = Logger
                                                          .getLogger(TSRConnection.class);

    /**
     * The channel that delegated calls go to. setConnectionInUse changes it together with
     * realConnection and dsInUse, so the three stay in step; setDs can change dsInUse on its own.
     */
    private DatabaseConnection   connectionInUse  = null;
    /**
     * Only toString reads this field in the code here; it mirrors connectionInUse.getConnection()
     * as of the last setConnectionInUse.
     */
    private Connection           realConnection   = null;
    /**
     * Passed to the parent service whenever a channel is chosen or opened. updateURL replaces it,
     * and setCatalog changes its dbname, so channels opened later are requested with the updated
     * URL.
     */
    private RouterURL            connectionURL    = null;
    private Properties           connectionProps  = null;
    private DataService          parentService    = null;


    /*
     * the current datasource that's being used
     */
    private DataSource           dsInUse          = null;
    /**
     * The default is overwritten in the constructor by the URL's QoS. Only RW_SESSION turns on
     * channel switching, high water tracking and the relaxed isClosed test.
     */
    private QualityOfService     qos              = QualityOfService.RW_STRICT;
    private TSRSession           session          = null;

    /**
     * Either channel may be null; connectionInUse is normally one of them, and both are held open
     * so that switching back does not require reconnecting.
     */
    private DatabaseConnection   writeChannel     = null;
    private DatabaseConnection   readChannel      = null;

    /**
     * Requires non-null ds and connectionURL. ds is used only for its role; dsInUse comes from
     * directConnection's own data source.
     */
    public TSRConnection(DataService parentService, DataSource ds,
            DatabaseConnection directConnection, RouterURL connectionURL,
            Properties connectionProps, TSRSession session)
    {
        this.parentService = parentService;
        this.connectionURL = connectionURL;
        this.connectionProps = connectionProps;
        // Overwrites the RW_STRICT default before any session logic runs, because updateHighWater
        // below checks this field.
        this.qos = connectionURL.getQos();

        // An exact, case-sensitive compare: any role string other than "master" files the
        // connection as the read channel.
        if (ds.getRole().equals("master"))
        {
            this.writeChannel = directConnection;
            if (logger.isDebugEnabled())
                logger.debug(String
                        .format(
                                "Set up default channel for new connection as WRITE channel %s",
                                this.writeChannel));
        }
        else
        {
            this.readChannel = directConnection;
            if (logger.isDebugEnabled())
                logger.debug(String
                        .format(
                                "Set up default channel for new connection as READ channel %s",
                                this.readChannel));
        }

        // Must run before the two counter calls, since dsInUse is still null until
        // setConnectionInUse fills it from directConnection.
        setConnectionInUse(directConnection);
        this.dsInUse.incrementConnectionsCreated();
        this.dsInUse.incrementActiveConnections();
        this.session = session;

        // The high water is only recorded when a session exists; updateHighWater also does nothing
        // unless the QoS is RW_SESSION and the write channel is in use.
        if (session != null)
        {
            logger.debug(String.format(
                    "Created connection for url='%s', session=%s", connectionURL,
                    session));
            // A failure to read the high water is logged and not rethrown, so the connection is
            // still created and returned.
            try
            {
                updateHighWater();
            }
            catch (SQLException s)
            {
                logger.warn(
                        "Exception encountered when trying to set the highWater for session "
                                + session, s);
            }
        }
        else
        {
            if (logger.isDebugEnabled())
                logger.debug(String.format("Created connection for url='%s'",
                        connectionURL));
        }
    }

    /**
     * Cancels the connection by closing it, logging any failure to close.
     */
    public void cancel()
    {
        // Any failure in close is only logged, so cancel never throws.
        try
        {
            close();
        }
        catch (SQLException e)
        {
            logger.warn("Exception while closing connection", e);
        }
    }

    /**
     * Checks if the connection is usable, i.e {@link #close()} has not been
     * called and, thereby set up the connection to be used
     * 
     * @return Connection object backed by the database connection
     * @throws SQLException
     */
    private Connection getJDBCConnectionInUse() throws SQLException
    {
        // Under RW_SESSION, isClosed reports open while either channel is open, so this check can
        // pass even when connectionInUse itself has closed. SQLState 08003 is the standard
        // "connection does not exist" code.
        if (connectionInUse == null || isClosed())
            throw new SQLException("Connection closed", "08003");

        return connectionInUse.getConnection();
    }

    /**
     * 
     * Delegates to real connection
     * 
     * @throws SQLException
     * @see java.sql.Connection#clearWarnings()
     */
    public void clearWarnings() throws SQLException
    {
        getJDBCConnectionInUse().clearWarnings();
    }

    /**
     * Closes the current connection and frees any resources.
     * 
     */
    public void close() throws SQLException
    {
        // Active counts are lowered before the driver is told of the close, and the session is
        // released last, only when one is attached.
        setConnectionFree();
        TSRDriver.getInstance().close(this);
        if (session != null)
            session.release();
    }

    /**
     * Calls commit on the connection in use
     * 
     * @throws SQLException
     */
    public void commit() throws SQLException
    {
        // The high water is refreshed only after a commit that succeeded, because a failed commit
        // throws before this point; updateHighWater then acts only when the write channel is in
        // use.
        getJDBCConnectionInUse().commit();
        if (session != null)
            updateHighWater();
    }

    /**
     * wraps the real statement
     * 
     * {@inheritDoc}
     * 
     * @see java.sql.Connection#createStatement()
     */
    public Statement createStatement() throws SQLException
    {
        // The statement counter goes up only after the underlying call succeeds, and it is charged
        // to the data source in use at that moment.
        Statement stmt = getJDBCConnectionInUse().createStatement();
        dsInUse.incrementStatementsCreated();
        return stmt;
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.sql.Connection#createStatement(int, int)
     */
    public Statement createStatement(int resultSetType, int resultSetConcurrency)
            throws SQLException
    {
        Statement stmt = getJDBCConnectionInUse().createStatement(
                resultSetType, resultSetConcurrency);
        dsInUse.incrementStatementsCreated();
        return stmt;

    }

    /**
     * {@inheritDoc}
     * 
     * @see java.sql.Connection#createStatement(int, int, int)
     */
    public Statement createStatement(int resultSetType,
            int resultSetConcurrency, int resultSetHoldability)
            throws SQLException
    {
        Statement stmt = getJDBCConnectionInUse().createStatement(
                resultSetType, resultSetConcurrency, resultSetHoldability);
        dsInUse.incrementStatementsCreated();
        return stmt;
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.sql.Connection#getAutoCommit()
     */
    public boolean getAutoCommit() throws SQLException
    {
        return getJDBCConnectionInUse().getAutoCommit();
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.sql.Connection#getCatalog()
     */
    public String getCatalog() throws SQLException
    {
        return getJDBCConnectionInUse().getCatalog();
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.sql.Connection#getHoldability()
     */
    public int getHoldability() throws SQLException
    {
        return getJDBCConnectionInUse().getHoldability();
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.sql.Connection#getMetaData()
     */
    public DatabaseMetaData getMetaData() throws SQLException
    {
        return getJDBCConnectionInUse().getMetaData();
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.sql.Connection#getTransactionIsolation()
     */
    public int getTransactionIsolation() throws SQLException
    {
        return getJDBCConnectionInUse().getTransactionIsolation();
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.sql.Connection#getTypeMap()
     */
    public Map<String, Class<?>> getTypeMap() throws SQLException
    {
        return getJDBCConnectionInUse().getTypeMap();
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.sql.Connection#getWarnings()
     */
    public SQLWarning getWarnings() throws SQLException
    {
        return getJDBCConnectionInUse().getWarnings();
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.sql.Connection#isClosed()
     */
    public boolean isClosed() throws SQLException
    {
        // Under RW_SESSION the connection counts as open while either channel is open. For
        // example, a closed read channel in use with an open write channel still gives false.
        // Other QoS values look only at the channel in use.
        if (getQos() == QualityOfService.RW_SESSION)
        {
            if (readChannel != null && false == readChannel.isClosed())
                return false;
            if (writeChannel != null && false == writeChannel.isClosed())
                return false;
        }

        return connectionInUse == null || connectionInUse.isClosed();
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.sql.Connection#isReadOnly()
     */
    public boolean isReadOnly() throws SQLException
    {
        return getJDBCConnectionInUse().isReadOnly();
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.sql.Connection#nativeSQL(java.lang.String)
     */
    public String nativeSQL(String sql) throws SQLException
    {
        return getJDBCConnectionInUse().nativeSQL(sql);
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.sql.Connection#prepareCall(java.lang.String)
     */
    public CallableStatement prepareCall(String sql) throws SQLException
    {
        // Callable statements have their own counter, separate from plain and prepared statements.
        CallableStatement cs = getJDBCConnectionInUse().prepareCall(sql);
        dsInUse.incrementCallableStatementsCreated();
        return cs;
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.sql.Connection#prepareCall(java.lang.String, int, int)
     */
    public CallableStatement prepareCall(String sql, int resultSetType,
            int resultSetConcurrency) throws SQLException
    {
        CallableStatement cs = getJDBCConnectionInUse().prepareCall(sql,
                resultSetType, resultSetConcurrency);
        dsInUse.incrementCallableStatementsCreated();
        return cs;
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.sql.Connection#prepareCall(java.lang.String, int, int, int)
     */
    public CallableStatement prepareCall(String sql, int resultSetType,
            int resultSetConcurrency, int resultSetHoldability)
            throws SQLException
    {
        CallableStatement cs = getJDBCConnectionInUse().prepareCall(sql,
                resultSetType, resultSetConcurrency, resultSetHoldability);
        dsInUse.incrementCallableStatementsCreated();
        return cs;
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.sql.Connection#prepareStatement(java.lang.String)
     */
    public PreparedStatement prepareStatement(String sql) throws SQLException
    {
        // Prepared statements are counted separately; every prepareStatement overload increments
        // the same counter.
        PreparedStatement ps = getJDBCConnectionInUse().prepareStatement(sql);
        dsInUse.incrementPreparedStatementsCreated();
        return ps;
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.sql.Connection#prepareStatement(java.lang.String, int)
     */
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys)
            throws SQLException
    {
        PreparedStatement ps = getJDBCConnectionInUse().prepareStatement(sql,
                autoGeneratedKeys);
        dsInUse.incrementPreparedStatementsCreated();
        return ps;
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.sql.Connection#prepareStatement(java.lang.String, int[])
     */
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes)
            throws SQLException
    {
        PreparedStatement ps = getJDBCConnectionInUse().prepareStatement(sql,
                columnIndexes);
        dsInUse.incrementPreparedStatementsCreated();
        return ps;
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.sql.Connection#prepareStatement(java.lang.String,
     *      java.lang.String[])
     */
    public PreparedStatement prepareStatement(String sql, String[] columnNames)
            throws SQLException
    {
        PreparedStatement ps = getJDBCConnectionInUse().prepareStatement(sql,
                columnNames);
        dsInUse.incrementPreparedStatementsCreated();
        return ps;
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.sql.Connection#prepareStatement(java.lang.String, int, int)
     */
    public PreparedStatement prepareStatement(String sql, int resultSetType,
            int resultSetConcurrency) throws SQLException
    {
        PreparedStatement ps = getJDBCConnectionInUse().prepareStatement(sql,
                resultSetType, resultSetConcurrency);
        dsInUse.incrementPreparedStatementsCreated();
        return ps;
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.sql.Connection#prepareStatement(String, int, int, int)
     */
    public PreparedStatement prepareStatement(String sql, int resultSetType,
            int resultSetConcurrency, int resultSetHoldability)
            throws SQLException
    {
        PreparedStatement ps = getJDBCConnectionInUse().prepareStatement(sql,
                resultSetType, resultSetConcurrency, resultSetHoldability);
        dsInUse.incrementPreparedStatementsCreated();
        return ps;
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.sql.Connection#releaseSavepoint(java.sql.Savepoint)
     */
    public void releaseSavepoint(Savepoint savepoint) throws SQLException
    {
        getJDBCConnectionInUse().releaseSavepoint(savepoint);
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.sql.Connection#rollback()
     */
    public void rollback() throws SQLException
    {
        getJDBCConnectionInUse().rollback();
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.sql.Connection#rollback(java.sql.Savepoint)
     */
    public void rollback(Savepoint savepoint) throws SQLException
    {
        getJDBCConnectionInUse().rollback(savepoint);
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.sql.Connection#setAutoCommit(boolean)
     */
    public void setAutoCommit(boolean autoCommit) throws SQLException
    {
        // Auto-commit is set only on the channel in use; a channel switched to later keeps its own
        // setting.
        if (logger.isDebugEnabled())
            logger.debug(String.format("%s autoCommit=%s", connectionInUse,
                    autoCommit));
        getJDBCConnectionInUse().setAutoCommit(autoCommit);
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.sql.Connection#setCatalog(java.lang.String)
     */
    public void setCatalog(String catalog) throws SQLException
    {
        // Unlike the other setters, this one reaches both channels directly and skips the closed
        // check. The URL's dbname is then updated so that channels opened later through
        // connectionURL target the same catalog.
        if (getWriteChannel() != null)
            getWriteChannel().getConnection().setCatalog(catalog);
        if (getReadChannel() != null)
            getReadChannel().getConnection().setCatalog(catalog);
        connectionURL.setDbname(catalog);
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.sql.Connection#setHoldability(int)
     */
    public void setHoldability(int holdability) throws SQLException
    {
        getJDBCConnectionInUse().setHoldability(holdability);
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.sql.Connection#setReadOnly(boolean)
     */
    public void setReadOnly(boolean readOnly) throws SQLException
    {
        getJDBCConnectionInUse().setReadOnly(readOnly);
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.sql.Connection#setSavepoint()
     */
    public Savepoint setSavepoint() throws SQLException
    {
        return getJDBCConnectionInUse().setSavepoint();
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.sql.Connection#setSavepoint(java.lang.String)
     */
    public Savepoint setSavepoint(String name) throws SQLException
    {
        return getJDBCConnectionInUse().setSavepoint(name);
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.sql.Connection#setTransactionIsolation(int)
     */
    public void setTransactionIsolation(int level) throws SQLException
    {
        getJDBCConnectionInUse().setTransactionIsolation(level);
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.sql.Connection#setTypeMap(java.util.Map)
     */
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException
    {
        getJDBCConnectionInUse().setTypeMap(map);
    }

    /**
     * @return Returns the connectionInUse.
     */
    public DatabaseConnection getConnectionInUse()
    {
        return connectionInUse;
    }

    /**
     * Reports the URL of the data source in use, so it changes whenever the connection switches
     * channels.
     */
    public String getRealUrl()
    {
        return this.dsInUse.getUrl();
    }

    public String getDsName()
    {
        return this.dsInUse.getName();
    }

    public QualityOfService getQos()
    {
        return qos;
    }

    /**
     * Changing the QoS alters how isClosed, useWriteChannel, useReadChannel and updateHighWater
     * behave from then on. It does not switch channels by itself.
     */
    public void setQos(QualityOfService qos)
    {
        this.qos = qos;
    }

    /**
     * @return Returns the ds.
     */
    public DataSource getDs()
    {
        return dsInUse;
    }

    /**
     * @param ds The ds to set.
     */
    public void setDs(DataSource ds)
    {
        // Changes only the data source used for counters and reporting; connectionInUse and the
        // channels stay as they are.
        this.dsInUse = ds;
    }

    /**
     * @return Returns the dataServiceName.
     */
    public String getDataServiceName()
    {
        return dsInUse.getDataServiceName();
    }

    /**
     * @return the session
     */
    public TSRSession getSession()
    {
        return session;
    }

    /**
     * Returns true only when it had to open a new write channel, so callers know to add connection
     * counts to the new dsInUse. Without a session, or with a QoS other than RW_SESSION, it does
     * nothing and returns false.
     */
    public boolean useWriteChannel() throws SQLException
    {
        if (session != null && QualityOfService.RW_SESSION.equals(qos))
        {
            boolean allocatedNewConnection = false;
            session.touch();

            try
            {
                if (writeChannel != null)
                {
                    if (logger.isDebugEnabled())
                        logger.debug(String
                                .format("Used already allocated write channel %s for session %s",
                                        writeChannel.getDs(), session));
                }
                else
                {
                    // allocateWriteChannel stores the new connection in writeChannel, which
                    // setConnectionInUse below then selects.
                    DataSource masterDs = allocateWriteChannel();
                    allocatedNewConnection = true;
                    if (logger.isDebugEnabled())
                        logger.debug(String.format(
                                "useWriteChannel(): Switching from %s to %s for session %s",
                                dsInUse, masterDs, session));
                }

                // The write transaction and switch-to-master counters go up on every call, even
                // when the write channel was already in use.
                setConnectionInUse(writeChannel);
                session.incrementWriteXactCount();
                session.incrementSwitchToMaster();
                return allocatedNewConnection;
            }
            catch (Exception r)
            {
                // Any failure, including a RouterException from the parent service, is rethrown as
                // an SQLException that keeps the cause.
                throw new SQLException(String.format(
                        "Unable to switch to the master connection, reason=%s",
                        r.getLocalizedMessage()), r);
            }
        }
        return false;
    }

    /**
     * Will allocate the master and set up a write channel
     * 
     * @throws RouterException
     */
    private DataSource allocateWriteChannel() throws RouterException,
            SQLException
    {
        // A composite master is resolved through a single level: the driver looks up the data
        // service of that name and takes its master. The physical master found this way is
        // returned so the caller can log it.
        DataSource dsForConnect = parentService.getMaster();
        if (dsForConnect.isComposite())
            dsForConnect = TSRDriver.getInstance()
                    .getDataService(dsForConnect.getName()).getMaster();
        this.writeChannel = parentService.connectDirect(connectionURL,
                connectionProps, dsForConnect);
        if (logger.isDebugEnabled())
            logger.debug("Opened new write channel:" + writeChannel.toString());
        return dsForConnect;
    }

    /**
     * Picks a replica for the session and reuses, replaces or opens a read channel to it. It falls
     * back to the write channel when the service offers only the master or the replica cannot be
     * reached. Without a session, or outside RW_SESSION, it does nothing.
     */
    public void useReadChannel() throws SQLException, RouterException
    {
        if (session != null && this.qos == QualityOfService.RW_SESSION)
        {
            // Captured before any switch, so the switch-to-slave counter is bumped only when
            // leaving the master. This requires a non-null connectionInUse.
            boolean wasMaster = this.getConnectionInUse().getDs().isMaster();

            session.touch();
            // The parent service chooses a physical data source for this URL and session; a master
            // result means no replica qualifies.
            DataSource dsForConnect = parentService
                    .getPhysicalDataSourceForConnect(connectionURL, session);

            // A master choice counts as a slave miss, and the connection is served from the write
            // channel instead.
            if (dsForConnect.isMaster())
            {
                // session is not replica eligible. Do the best.
                session.incrementSlaveMissCount();
                if (logger.isDebugEnabled())
                    logger.debug("Unable to identify a slave for use. Falling back to the write channel");

                if (useWriteChannel())
                {
                    // Counts are added only when useWriteChannel opened a new connection; by then
                    // dsInUse already points at the master.
                    dsInUse.incrementConnectionsCreated();
                    dsInUse.incrementActiveConnections();
                }

            }
            else
            {
                // The else below belongs to the inner if. A read channel to the chosen source is
                // reused as is. A channel to another source is kept if it is still valid, and
                // otherwise closed. With no read channel, control falls through to open one.
                if (this.readChannel != null)
                    if (this.readChannel.getDs().equals(dsForConnect))
                    {
                        session.incrementSlaveHitCount();
                        // the connection is already directed
                        if (logger.isDebugEnabled())
                            logger.debug(String
                                    .format("Used already allocated read channel %s for session %s",
                                            readChannel.getDs(), session));
                        setConnectionInUse(readChannel);
                        if (wasMaster)
                            session.incrementSwitchToSlave();

                        return;
                    }
                    else
                    {
                        // if the current read channel is useful, then use it
                        // regardless.
                        DataSource currentReadChannelDs = this.readChannel
                                .getDs();

                        // The existing read channel overrides the balancer's choice if its source
                        // is ONLINE and its high water is at or past the session's. For example,
                        // equal marks give compareTo 0, so it is reused.
                        if (currentReadChannelDs.getState() == ResourceState.ONLINE
                                && currentReadChannelDs.getHighWater()
                                        .compareTo(session.getHighWater()) >= 0)
                        {
                            session.incrementSlaveHitCount();
                            if (logger.isDebugEnabled())
                                logger.debug(String
                                        .format("Overrode LB and using already allocated read channel %s for session %s",
                                                readChannel.getDs(), session));

                            setConnectionInUse(readChannel);

                            if (wasMaster)
                                session.incrementSwitchToSlave();

                            return;
                        }
                        else
                        {
                            if (logger.isDebugEnabled())
                                logger.debug(String
                                        .format("Currently allocated read channel %s is stale. Closing it...",
                                                readChannel.getDs()));
                            // the connection is not in sync
                            try
                            {
                                // The stale channel is handed back to the parent service; the
                                // false argument is passed unchanged from here.
                                parentService.close(readChannel, false);
                            }
                            catch (SQLException s)
                            {
                                if (logger.isDebugEnabled())
                                    logger.warn(String
                                            .format("Problem closing allocated read channel %s",
                                                    readChannel));
                            }
                            finally
                            {
                                // Cleared in finally so that a stale channel is never reused, even
                                // if closing it failed.
                                readChannel = null;
                            }

                        }
                    }

                // allocate a new read connection
                try
                {
                    if (logger.isDebugEnabled())
                        logger.debug(String.format(
                                "Allocating new read channel %s",
                                dsForConnect));
                    // The new channel gets the current URL and properties. Counters below apply to
                    // its data source, because setConnectionInUse has already switched dsInUse.
                    readChannel = parentService.connectDirect(connectionURL,
                            connectionProps, dsForConnect);
                    setConnectionInUse(readChannel);
                    dsInUse.incrementConnectionsCreated();
                    dsInUse.incrementActiveConnections();
                    session.incrementSlaveHitCount();
                    if (wasMaster)
                        session.incrementSwitchToSlave();
                }
                catch (SQLException s2)
                {
                    // If connecting to the replica fails, the session falls back to the master and
                    // the attempt is counted as a slave miss.
                    logger.debug(String
                            .format("Failed to connect to slave %s, falling back to write channel",
                                    dsForConnect));
                    if (useWriteChannel())
                    {
                        dsInUse.incrementConnectionsCreated();
                        dsInUse.incrementActiveConnections();
                    }
                    session.incrementSlaveMissCount();
                }
            }

        }
    }

    /**
     * Stores in the session the high water read from the current master
     * through the write channel
     * 
     * @throws SQLException
     * 
     */
    public void updateHighWater() throws SQLException
    {
        // Does nothing unless a session exists, the QoS is RW_SESSION and the write channel is the
        // one in use; the test is by reference. The mark is read through the write channel's JDBC
        // connection but is stored against the current master taken from the parent service.
        if (session != null
                && this.qos.equals(QualityOfService.RW_SESSION))
        {
            try
            {
                // this has to be the master
                if (connectionInUse != getWriteChannel())
                    return;

                DataSource currentMasterDs = parentService.getMaster();
                // A composite master is resolved one level down to its physical master, as in
                // allocateWriteChannel, so the mark is keyed to a physical source.
                if (currentMasterDs.isComposite())
                {
                    DataService physicalDS = TSRDriver.getInstance()
                            .getDataService(currentMasterDs.getName());
                    currentMasterDs = physicalDS.getMaster();
                }
                // Throws SQLException 08003 if the connection is closed; that exception passes
                // straight to the caller, while RouterException is wrapped below.
                Connection dbConn = getJDBCConnectionInUse();
                if (dbConn != null)
                {

                    HighWaterResource highWater = HighWaterResourceFactory
                            .getHighWater(currentMasterDs, dbConn);

                    // Stores the mark in the session; later read channel checks compare replica
                    // marks against it.
                    session.setHighWater(currentMasterDs, highWater);

                    if (logger.isDebugEnabled())
                        logger.debug(String.format("Updated highWater for session id '%s' to %s",
                                session.getSessionID(), highWater));

                    return;
                }
            }
            catch (RouterException e)
            {
                String message = String.format(
                        "Unable to set high water, reason=%s", e);
                logger.error(message, e);
                // The RouterException is logged with its stack trace, and only its text goes into
                // the new SQLException.
                throw new SQLException(message);
            }
        }
    }

    /**
     * Updates the connection to be targeted at a new url. The connection,
     * however, is not closed.
     * 
     * @param url the new {@link RouterURL} to be set
     * @throws SQLException
     * @throws RouterException
     */
    public void updateURL(RouterURL url, boolean useReadChannel)
            throws SQLException, RouterException
    {
        // update the url
        this.connectionURL = url;
        // The QoS always follows the new URL. The session is replaced only for RW_SESSION; for
        // other QoS values the previous session object stays attached.
        this.qos = url.getQos();

        // must update the session ?
        if (url.getQos() == QualityOfService.RW_SESSION)
            this.session = parentService.getSession(url);

        // Read before any switch, so switch-to-slave is counted only when leaving the master. A
        // non-null connectionInUse is required.
        boolean wasMaster = this.getConnectionInUse().getDs().isMaster();

        /*
         * if the QoS is RW_STRICT and we have a usable write connection, then
         * use it
         */
        if (url.getQos() == QualityOfService.RW_STRICT
                && canUseCurrentWriteChannel())
        {
            // RW_STRICT reuses an ONLINE master write channel, switching to it if needed, without
            // opening anything new.
            if (getConnectionInUse() != getWriteChannel())
                setConnectionInUse(getWriteChannel());

            if (logger.isDebugEnabled())
                logger.debug("RW_STRICT requested, using current write channel");
            return;
        }

        /* 
         *  if QoS is RO_RELAXED and we have a usable read connection then use
         *  it
         */
        if (url.getQos() == QualityOfService.RO_RELAXED && canUseCurrentReadChannel()) {
            // canUseCurrentReadChannel also bumps the session's slave hit count when a session
            // exists and the read channel's high water is current.
            if (getConnectionInUse() != getReadChannel())
                setConnectionInUse(this.getReadChannel());

            if (logger.isDebugEnabled())
                logger.debug("RO_RELAXED requested, using current read channel");
            return;
        }
        
        
        if (url.getQos() == QualityOfService.RW_SESSION)
        {

            /*
             * The Qos is RW_SESSION, now if we get a request for the write
             * channel, use the open write connection
             */
            if (!useReadChannel && canUseCurrentWriteChannel())
            {
                if (logger.isDebugEnabled())
                    logger.debug("RW_SESSION with a write request, using current write channel");
                // Every write request under RW_SESSION counts as a write transaction; a switch to
                // master is counted only when the channel actually changes.
                session.incrementWriteXactCount();
                if (getConnectionInUse() != getWriteChannel())
                {
                    setConnectionInUse(getWriteChannel());
                    session.incrementSwitchToMaster();
                }

                // Refreshes the session's high water from the write channel now in use.
                updateHighWater();
                return;
            }

            // if a read channel is requested, then use the current read
            // channel if it will work.
            else if (useReadChannel && canUseCurrentReadChannel())
            {
                if (logger.isDebugEnabled())
                    logger.debug("RW_SESSION with a read request, using current read channel");
                if (getConnectionInUse() != getReadChannel())
                {
                    setConnectionInUse(getReadChannel());
                    session.incrementSwitchToSlave();
                }
                // This increment is added on top of the one made inside canUseCurrentReadChannel
                // when a session is attached.
                session.incrementSlaveHitCount();
                return;
            }
        }

        // Reached when no open channel fits the request. The choice uses the new URL and the
        // session that may have been replaced above.
        DataSource dsForConnect = parentService
                .getPhysicalDataSourceForConnect(connectionURL, session);
        if (logger.isDebugEnabled())
            logger.debug("Selected data source for connect: " + dsForConnect.toString());
        
        if (connectionURL.getQos() == QualityOfService.RW_SESSION)
        {
            // Qos is RW_SESSION, but we can't use the current read channel for
            // one reason or another.
            if (!useReadChannel)
            {
                // Write channel requested, but if we got here it is not for use
                // so lets force it
                // get a new write channel
                if(useWriteChannel()) {
                    // Connection counts are charged to the new write channel's data source, but
                    // only when a new channel was opened.
                    getConnectionInUse().getDs().incrementConnectionsCreated();
                    getConnectionInUse().getDs().incrementActiveConnections();
                }
                // Records the master's mark after switching, so later read checks compare against
                // it.
                updateHighWater();
            }
            else
            {
                // adding same logic as when we don't have a valid read channel.
                if (dsForConnect.isMaster())
                {
                    // session is not replica eligible. Do the best.
                    session.incrementSlaveMissCount();
                    if (logger.isDebugEnabled())
                        logger.debug("Unable to identify a slave for use. Falling back to the write channel");

                    if (useWriteChannel())
                    {
                        dsInUse.incrementConnectionsCreated();
                        dsInUse.incrementActiveConnections();
                    }
                    // update the high water
                    updateHighWater();
                    // Returns so that the read channel logic below does not run once the fallback
                    // to master has happened.
                    return;
                }
                
                // Any read channel here has already failed canUseCurrentReadChannel for this
                // request, so it is closed and cleared before reconnecting.
                if (this.readChannel != null)
                {
                    if (logger.isDebugEnabled())
                        logger.debug(String
                                .format("Currently allocated read channel %s is stale. Closing it...",
                                        readChannel.getDs()));
                    // the connection is not in sync
                    try
                    {
                        parentService.close(readChannel, false);
                    }
                    catch (SQLException s)
                    {
                        if (logger.isDebugEnabled())
                            logger.warn(String.format(
                                    "Problem closing allocated read channel %s",
                                    readChannel));
                    }
                    finally
                    {
                        // Cleared even if close failed, so the stale channel is not reused.
                        readChannel = null;
                    }
                }

                // allocate a new read connection
                try
                {
                    if (logger.isDebugEnabled())
                        logger.debug(String.format("Allocating new read channel %s", dsForConnect));
                    readChannel = parentService.connectDirect(connectionURL,
                            connectionProps, dsForConnect);
                    setConnectionInUse(readChannel);
                    dsInUse.incrementConnectionsCreated();
                    dsInUse.incrementActiveConnections();
                    session.incrementSlaveHitCount();
                    if (wasMaster)
                        session.incrementSwitchToSlave();
                }
                catch (SQLException s2)
                {
                    // A failed replica connect falls back to the master and counts as a slave
                    // miss, as in useReadChannel.
                    logger.debug(String
                            .format("Failed to connect to slave %s, falling back to write channel",
                                    dsForConnect));
                    if (useWriteChannel())
                    {
                        dsInUse.incrementConnectionsCreated();
                        dsInUse.incrementActiveConnections();
                    }
                    session.incrementSlaveMissCount();
                }
            }
        }
        else
        {
            // This not a request for a session, so do the normal behavior.

            DatabaseConnection dbConnection = parentService.connectDirect(url,
                    connectionProps, dsForConnect);
            // Outside RW_SESSION the new connection is opened first, then replaces the channel of
            // the same role, and the old one is passed to closeChannel. The role test is the same
            // exact "master" compare as in the constructor.
            if (dsForConnect.getRole().equals("master"))
            {
                parentService.closeChannel(this.writeChannel);
                this.writeChannel = dbConnection;

                if (logger.isDebugEnabled())
                    logger
                            .debug(String
                                    .format(
                                            "Set up default channel for new connection as WRITE channel %s",
                                            this.writeChannel));
            }
            else
            {
                parentService.closeChannel(this.readChannel);
                this.readChannel = dbConnection;
                if (logger.isDebugEnabled())
                    logger
                            .debug(String
                                    .format(
                                            "Set up default channel for new connection as READ channel %s",
                                            this.readChannel));
            }

            // and set it to be in use
            setConnectionInUse(dbConnection);
            // Counters run after setConnectionInUse, so they are charged to the new connection's
            // data source.
            dsInUse.incrementConnectionsCreated();
            dsInUse.incrementActiveConnections();
        }
    }

    /**
     * Determines if the currently allocated write channel can be used, i.e.
     * it exists and is on an online master
     * 
     * @return true if it can be used
     */
    private boolean canUseCurrentWriteChannel()
    {
        // if no connection at all
        DatabaseConnection dbConn = getWriteChannel();
        // Usable only if the channel exists, has a data source, that source is a master and it is
        // ONLINE; the first failure short-circuits the rest.
        if (dbConn == null
                || dbConn.getDs() == null
                || dbConn.getDs().isMaster() == false
                || dbConn.getDs().getState() != ResourceState.ONLINE)
        {
            return false;
        }
        else
            return true;
    }

    /**
     * Determines if the currently allocated read channel can be used based on
     * the current criteria
     * 
     * @return true if it can be used
     */
    private boolean canUseCurrentReadChannel()
    {
        // A missing channel or a non-slave source returns false at once. The remaining tests only
        // clear the flag, so each of them always runs.
        DatabaseConnection dbConn = getReadChannel();
        if (dbConn == null || dbConn.getDs() == null
                || dbConn.getDs().isSlave() == false)
            return false;

        boolean canUseReadChannel = true;
        if (dbConn.getDs().getState() != ResourceState.ONLINE)
            canUseReadChannel = false;

        /*
         * if there is a max latency defined and if the current connection fails
         * the test, then we probably don't want it to be used.
         */
        if (connectionURL.getMaxAppliedLatency() != RouterURL.MAX_APPLIED_LATENCY_UNDEF
                && dbConn.getDs().getAppliedLatency() > connectionURL
                        .getMaxAppliedLatency())
            canUseReadChannel = false;

        /*
         * aff is defined and the the currently allocated connection can't get
         * it, then it can't be used.
         */
        if (connectionURL.getAffinity() != null
                && connectionURL.getAffinity().equals(
                        dbConn.getDs().getDataServiceName()) == false)
            canUseReadChannel = false;

        /*
         * Test if the connection is behind a session, if it is, then go ahead
         * and make the test;
         */
        if (session != null)
        {
            // Passing here counts a slave hit even when an earlier test has already cleared the
            // flag, so the count can rise while false is returned.
            if (dbConn.getDs().getHighWater().compareTo(session.getHighWater()) >= 0)
            {
                if (logger.isDebugEnabled())
                    logger.debug("Read channel's HighWater="
                            + dbConn.getDs().getHighWater()
                            + " is at or after session last write HW="
                            + session.getHighWater() + ", using it.");

                session.incrementSlaveHitCount();
            }
            else
            {
                if (logger.isDebugEnabled())
                    logger.debug("Read channel HighWater "
                            + dbConn.getDs().getHighWater()
                            + " is not up to date with session last write "
                            + session.getHighWater() + ", not using it.");
                canUseReadChannel = false;
            }
        }

        // With no session, only state, latency and affinity decide the result.
        return canUseReadChannel;
    }

    /**
     * @return Returns the connectionURL.
     */
    public RouterURL getURL()
    {
        return connectionURL;
    }

    /**
     * Decrements the active connection counts of the data sources behind the
     * read and write channels, or of the data source in use if there is no
     * channel.
     */
    private void setConnectionFree()
    {
        // With no channels, the data source in use takes the decrement. Otherwise each channel
        // that has a data source is decremented once, so a session holding both channels gives
        // back two active connections.
        if (this.readChannel == null && this.writeChannel == null)
            this.dsInUse.decrementActiveConnections();
        else
        {
            if (this.readChannel != null && this.readChannel.getDs() != null)
                readChannel.getDs().decrementActiveConnections();
            if (this.writeChannel != null && this.writeChannel.getDs() != null)
                writeChannel.getDs().decrementActiveConnections();
        }

    }

    /**
     * Sets the connection in use
     * 
     * @param conn
     */
    private void setConnectionInUse(DatabaseConnection conn)
    {
        // conn must be non-null. The three fields are set together so that delegation, toString
        // and counters all follow the same channel.
        connectionInUse = conn;
        realConnection = conn.getConnection();
        dsInUse = conn.getDs();
    }

    /**
     * @return the writeChannel
     */
    public DatabaseConnection getWriteChannel()
    {
        return writeChannel;
    }

    /**
     * @return the readChannel
     */
    public DatabaseConnection getReadChannel()
    {
        return readChannel;
    }

    @Override
    public String toString()
    {
        // A composite data source is reported by the physical connection's own text; otherwise the
        // data source, the URL's QoS and any session id are shown.
        if (connectionInUse != null && realConnection != null)
        {
            if (connectionInUse.getDs().isComposite())
                return realConnection.toString();
        }
        StringBuilder builder = new StringBuilder();
        // Shadows the field with the same value.
        TSRSession session = getSession();
        builder.append(getDs()).append(", QOS=").append(this.connectionURL.getQos())
                .append((session != null ? ", sessionId=" + session.getSessionID() : ""));
        return builder.toString();
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.sql.Wrapper#isWrapperFor(java.lang.Class)
     */
    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        // Both wrapper calls act on the physical connection in use, so they never report or return
        // this wrapper itself.
        return getJDBCConnectionInUse().isWrapperFor(iface);
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.sql.Wrapper#unwrap(java.lang.Class)
     */
    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        return getJDBCConnectionInUse().unwrap(iface);
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.sql.Connection#createArrayOf(java.lang.String, java.lang.Object[])
     */
    public Array createArrayOf(String typeName, Object[] elements)
            throws SQLException
    {
        return getJDBCConnectionInUse().createArrayOf(typeName, elements);
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.sql.Connection#createBlob()
     */
    public Blob createBlob() throws SQLException
    {
        return getJDBCConnectionInUse().createBlob();
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.sql.Connection#createClob()
     */
    public Clob createClob() throws SQLException
    {
        return getJDBCConnectionInUse().createClob();
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.sql.Connection#createNClob()
     */
    public NClob createNClob() throws SQLException
    {
        return getJDBCConnectionInUse().createNClob();
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.sql.Connection#createSQLXML()
     */
    public SQLXML createSQLXML() throws SQLException
    {
        return getJDBCConnectionInUse().createSQLXML();
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.sql.Connection#createStruct(java.lang.String, java.lang.Object[]
     * )
     */
    public Struct createStruct(String typeName, Object[] attributes)
            throws SQLException
    {
        return getJDBCConnectionInUse().createStruct(typeName, attributes);
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.sql.Connection#getClientInfo()
     */
    public Properties getClientInfo() throws SQLException
    {
        return getJDBCConnectionInUse().getClientInfo();
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.sql.Connection#getClientInfo(java.lang.String)
     */
    public String getClientInfo(String name) throws SQLException
    {
        return getJDBCConnectionInUse().getClientInfo(name);
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.sql.Connection#isValid(int)
     */
    public boolean isValid(int timeout) throws SQLException
    {
        return getJDBCConnectionInUse().isValid(timeout);
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.sql.Connection#setClientInfo(java.util.Properties)
     */
    public void setClientInfo(Properties properties)
            throws SQLClientInfoException
    {
        // A failure is rethrown as SQLClientInfoException carrying only the message and SQL state,
        // with a null map of failed properties.
        try
        {
            getJDBCConnectionInUse().setClientInfo(properties);
        }
        catch (SQLException e)
        {
            throw new SQLClientInfoException(e.getLocalizedMessage(), e
                    .getSQLState(), null);
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.sql.Connection#setClientInfo(java.lang.String,
     *      java.lang.String)
     */
    public void setClientInfo(String name, String value)
            throws SQLClientInfoException
    {
        try
        {
            getJDBCConnectionInUse().setClientInfo(name, value);
        }
        catch (SQLException e)
        {
            throw new SQLClientInfoException(e.getLocalizedMessage(), e
                    .getSQLState(), null);
        }
    }

    public DataService getParentService()
    {
        return parentService;
    }

    /**
     * Schema settings are ignored: the setter does nothing, and the getter always returns null.
     */
    public void setSchema(String schema) throws SQLException
    {
    }

    public String getSchema() throws SQLException
    {
        return null;
    }

    /**
     * abort and the two network timeout methods always throw SQLFeatureNotSupportedException.
     */
    public void abort(Executor executor) throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
        
    }

    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public int getNetworkTimeout() throws SQLException
    {
        throw new SQLFeatureNotSupportedException();
    }


}
