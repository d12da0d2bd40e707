package com.soltavex.tungsten.common.cluster.resource;

import com.soltavex.tungsten.common.patterns.order.Sequence;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * One back-end session of a data source: either a real JDBC connection (DIRECT) or a raw socket
 * relay (BRIDGED), whose MySQLBridge is kept as the context. The data source stamps it with its
 * sequence when the connection is registered.
 */
public class DatabaseConnection
{
    public enum ConnectionType
    {
        DIRECT, BRIDGED
    }

    private ConnectionType type       = null;
    private String         name       = null;
    /**
     * Null for a BRIDGED connection.
     */
    private Connection     connection = null;
    private DataSource     ds         = null;
    private Object         context    = null;
    /**
     * Null until DataSource.addConnection stamps it. The setter is package-private, so only
     * classes in this package can set it.
     */
    private Sequence       sequence   = null;

    public DatabaseConnection(ConnectionType type, String name,
            Connection connection, DataSource ds, Object context)
    {
        this.type = type;
        this.name = name;
        this.connection = connection;
        this.ds = ds;
        this.context = context;
    }

    public ConnectionType getType()
    {
        return type;
    }

    public Object getContext()
    {
        return context;
    }

    public DataSource getDs()
    {
        return ds;
    }

    /**
     * Returns the real JDBC connection, or null for a bridged connection.
     */
    public Connection getConnection()
    {
        return connection;
    }

    /**
     * Tells whether the real connection is closed. A bridged connection has none and is never
     * reported closed.
     */
    public boolean isClosed() throws SQLException
    {
        return connection != null && connection.isClosed();
    }

    /**
     * Returns the data source sequence at registration, or null if it was never registered.
     */
    public Sequence getSequence()
    {
        return sequence;
    }

    void setSequence(Sequence sequence)
    {
        this.sequence = sequence;
    }

    @Override
    public String toString()
    {
        return String.format("%s connection '%s' to %s, sequence=%s", type,
                name, ds == null ? null : ds.getName(), sequence);
    }
}
