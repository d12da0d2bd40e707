package com.soltavex.tungsten.common.cluster.resource;

import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.common.patterns.order.HighWaterResource;
import com.soltavex.tungsten.common.patterns.order.Sequence;
import com.soltavex.tungsten.router.manager.RouterException;

import java.util.Date;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One back-end server of a data service or, when composite, a whole site whose name is that of a
 * physical data service. It is built from, and written back to, properties with these keys:
 * <ul>
 * <li>name, dataServiceName, role (a DataSourceRole name, default undefined), isComposite
 * (default false)</li>
 * <li>driver (JDBC driver class), url (back-end JDBC URL), host (default: the host of the
 * url)</li>
 * <li>state (a ResourceState name, default ONLINE when available, else OFFLINE), isAvailable
 * (default false), lastError</li>
 * <li>appliedLatency (seconds, -1 = unknown, the default), updateTimestamp (epoch ms of the last
 * latency change)</li>
 * <li>highWaterEpoch and highWaterEventId (absent = no high water yet)</li>
 * <li>activeConnections, connectionsCreated, statementsCreated, preparedStatementsCreated,
 * callableStatementsCreated (counters, default 0)</li>
 * </ul>
 * Callers lock data sources with synchronized(ds), so no method here takes that monitor.
 */
public class DataSource
{
    private String                           name;
    private String                           dataServiceName;
    /**
     * Always a DataSourceRole constant's own name string, so the role checks below can compare
     * with ==.
     */
    private volatile String                  role;
    private volatile boolean                 isComposite;
    private volatile String                  driver;
    private volatile String                  url;
    private volatile String                  host;
    private volatile ResourceState           state;
    private volatile boolean                 isAvailable;
    private volatile String                  lastError;
    private volatile double                  appliedLatency;
    private volatile Date                    updateTimestamp;
    /**
     * Starts as an uninitialized high water rather than null; toProperties() and update() test
     * isInitialized() on it.
     */
    private volatile HighWaterResource       highWater                      = new HighWaterResource();
    /**
     * Stamps each registered connection; update() leaves it alone, so numbering continues across
     * cluster updates.
     */
    private final Sequence                   sequence                       = new Sequence();
    /**
     * A concurrent set, so connections are added and removed without the data source's monitor.
     */
    private final Set<DatabaseConnection>    activeConnections              = ConcurrentHashMap.newKeySet();
    /**
     * Kept apart from the set above: the counter methods never touch the set, and this count, not
     * the set's size, is written as activeConnections.
     */
    private final AtomicLong                 activeConnectionCount          = new AtomicLong();
    private final AtomicLong                 connectionsCreated             = new AtomicLong();
    private final AtomicLong                 statementsCreated              = new AtomicLong();
    private final AtomicLong                 preparedStatementsCreated      = new AtomicLong();
    private final AtomicLong                 callableStatementsCreated      = new AtomicLong();

    /**
     * Builds a data source from its properties.
     * 
     * @throws RouterException if a role, state or number cannot be read
     */
    public DataSource(TungstenProperties props) throws RouterException
    {
        try
        {
            name = props.getString("name");
            dataServiceName = props.getString("dataServiceName");
            // valueOf and then toString() keeps the enum's own name string, which the == role
            // checks rely on. An unknown or wrongly cased role throws IllegalArgumentException,
            // which becomes a RouterException below.
            role = DataSourceRole.valueOf(
                    props.getString("role", "undefined", true)).toString();
            isComposite = props.getBoolean("isComposite", "false", true);
            driver = props.getString("driver");
            url = props.getString("url");
            // The default comes from the url and is computed even when host is given; a null url
            // gives a null default.
            host = props.getString("host", extractHostFromJDBCUrl(url), true);
            isAvailable = props.getBoolean("isAvailable", "false", true);
            // isAvailable must be read first, because the default state depends on it.
            state = ResourceState.valueOf(props.getString("state",
                    isAvailable ? "ONLINE" : "OFFLINE", true));
            lastError = props.getString("lastError");
            // -1 means unknown; update() copies the latency of another data source only when it is
            // not -1.
            appliedLatency = props.getDouble("appliedLatency", "-1", true);
            // An absent timestamp gives the date at epoch millisecond 0.
            updateTimestamp = new Date(props.getLong("updateTimestamp", "0",
                    true));
            // The epoch key alone decides whether a high water is known. A missing event id then
            // becomes empty.
            if (props.getString("highWaterEpoch") != null)
                highWater = new HighWaterResource(props.getLong(
                        "highWaterEpoch", "-1", true), props.getString(
                        "highWaterEventId", "", true));
            activeConnectionCount.set(props.getLong("activeConnections", "0",
                    true));
            connectionsCreated.set(props.getLong("connectionsCreated", "0",
                    true));
            statementsCreated.set(props.getLong("statementsCreated", "0", true));
            preparedStatementsCreated.set(props.getLong(
                    "preparedStatementsCreated", "0", true));
            callableStatementsCreated.set(props.getLong(
                    "callableStatementsCreated", "0", true));
        }
        catch (IllegalArgumentException e)
        {
            // NumberFormatException and enum valueOf failures are both IllegalArgumentException,
            // so bad numbers, roles and states all end here.
            throw new RouterException("Malformed data source properties for '"
                    + props.getString("name") + "': " + e);
        }
    }

    /**
     * Writes this data source as properties with the keys read by the constructor.
     */
    public TungstenProperties toProperties()
    {
        TungstenProperties props = new TungstenProperties();
        props.setString("name", name);
        props.setString("dataServiceName", dataServiceName);
        props.setString("role", role);
        props.setString("isComposite", Boolean.toString(isComposite));
        props.setString("driver", driver);
        props.setString("url", url);
        props.setString("host", host);
        props.setString("state", state.toString());
        props.setString("isAvailable", Boolean.toString(isAvailable));
        props.setString("lastError", lastError);
        // Unknown latency is written as "-1.0", which getDouble reads back as exactly -1.
        props.setString("appliedLatency", Double.toString(appliedLatency));
        props.setString("updateTimestamp",
                Long.toString(updateTimestamp.getTime()));
        // The volatile field is read once, so that the epoch and the event id come from the same
        // object even if setHighWater runs meanwhile.
        HighWaterResource hw = highWater;
        // With no high water, neither key is written, so a rebuilt data source also starts
        // uninitialized.
        if (hw.isInitialized())
        {
            props.setString("highWaterEpoch", Long.toString(hw.getEpoch()));
            props.setString("highWaterEventId", hw.getEventId());
        }
        props.setString("activeConnections", activeConnectionCount.toString());
        props.setString("connectionsCreated", connectionsCreated.toString());
        props.setString("statementsCreated", statementsCreated.toString());
        props.setString("preparedStatementsCreated",
                preparedStatementsCreated.toString());
        props.setString("callableStatementsCreated",
                callableStatementsCreated.toString());
        return props;
    }

    /**
     * Copies the cluster fields of another data source into this one: role, state, availability,
     * driver, url, host, last error, and the latency and high water when they are known. The
     * connections, counters and sequence stay.
     */
    public void update(DataSource from)
    {
        role = from.role;
        isComposite = from.isComposite;
        driver = from.driver;
        url = from.url;
        host = from.host;
        state = from.state;
        isAvailable = from.isAvailable;
        lastError = from.lastError;
        // An unknown latency from the source keeps this side's value and its timestamp. The two
        // move together.
        if (from.appliedLatency != -1)
        {
            appliedLatency = from.appliedLatency;
            updateTimestamp = from.updateTimestamp;
        }
        // The other data source's high water object is shared, not copied.
        if (from.highWater.isInitialized())
            highWater = from.highWater;
    }

    /**
     * Returns the port of a JDBC URL such as jdbc:mysql://host:3307/db, or 3306 when it has none.
     */
    public static int extractPortFromJDBCUrl(String url)
    {
        String authority = extractAuthority(url);
        int colon = authority.indexOf(':');
        return colon < 0 ? 3306 : Integer.parseInt(authority
                .substring(colon + 1));
    }

    private static String extractHostFromJDBCUrl(String url)
    {
        if (url == null)
            return null;
        String authority = extractAuthority(url);
        int colon = authority.indexOf(':');
        return colon < 0 ? authority : authority.substring(0, colon);
    }

    private static String extractAuthority(String url)
    {
        // Takes the text after the first "//" up to the first '/' or '?'. With no "//", indexOf
        // gives -1 and everything after the first character is taken.
        return url.substring(url.indexOf("//") + 2).split("[/?]", 2)[0];
    }

    public String getName()
    {
        return name;
    }

    public String getDataServiceName()
    {
        return dataServiceName;
    }

    public void setDataServiceName(String dataServiceName)
    {
        this.dataServiceName = dataServiceName;
    }

    /**
     * Returns the DataSourceRole name, interned so that roles compare with ==.
     */
    public String getRole()
    {
        return role;
    }

    public boolean isMaster()
    {
        // This holds only while role is the same string object as the enum name, which the
        // constructor, update() and the enum guarantee here.
        return role == DataSourceRole.master.toString();
    }

    /**
     * True for slaves and relays, which are both served from the slave list.
     */
    public boolean isSlave()
    {
        return role == DataSourceRole.slave.toString() || isRelay();
    }

    public boolean isRelay()
    {
        return role == DataSourceRole.relay.toString();
    }

    public boolean isComposite()
    {
        return isComposite;
    }

    public String getHost()
    {
        return host;
    }

    public String getUrl()
    {
        return url;
    }

    public String getDriver()
    {
        return driver;
    }

    public ResourceState getState()
    {
        return state;
    }

    public boolean isAvailable()
    {
        return isAvailable;
    }

    /**
     * Needed for property mapping: this getter maps to the key isAvailable, which the constructor
     * reads, whereas isAvailable() maps to available.
     */
    public boolean getIsAvailable()
    {
        return isAvailable;
    }

    /**
     * Sets the availability and, with it, the state to ONLINE or OFFLINE.
     */
    public void setIsAvailable(boolean isAvailable)
    {
        this.isAvailable = isAvailable;
        // State and availability are set together, so that they never disagree after this call.
        state = isAvailable ? ResourceState.ONLINE : ResourceState.OFFLINE;
    }

    /**
     * Marks the data source FAILED and unavailable.
     */
    public void setFailed(String error)
    {
        lastError = error;
        isAvailable = false;
        state = ResourceState.FAILED;
    }

    /**
     * Marks the data source SHUNNED and unavailable.
     */
    public void setShunned(String reason)
    {
        lastError = reason;
        isAvailable = false;
        state = ResourceState.SHUNNED;
    }

    /**
     * Returns the applied latency in seconds, -1 when unknown.
     */
    public double getAppliedLatency()
    {
        return appliedLatency;
    }

    /**
     * Sets the applied latency in seconds and stamps the update time.
     */
    public void setAppliedLatency(double appliedLatency)
    {
        this.appliedLatency = appliedLatency;
        // The update time travels with the latency in update() and toProperties().
        updateTimestamp = new Date();
    }

    public Date getUpdateTimestamp()
    {
        return updateTimestamp;
    }

    /**
     * Returns the last known replication position; it is uninitialized, never null, when none is
     * known.
     */
    public HighWaterResource getHighWater()
    {
        return highWater;
    }

    public void setHighWater(long epoch, String eventId)
    {
        highWater = new HighWaterResource(epoch, eventId);
    }

    public void setHighWater(HighWaterResource highWater)
    {
        this.highWater = highWater;
    }

    public Sequence getSequence()
    {
        return sequence;
    }

    /**
     * Returns the live set of registered connections. Callers lock it to walk it.
     */
    public Set<DatabaseConnection> getActiveConnections()
    {
        return activeConnections;
    }

    /**
     * Registers a connection, stamping it with the next value of this data source's sequence.
     */
    public void addConnection(DatabaseConnection connection)
    {
        // The sequence is stamped before the connection joins the set, so a connection found by
        // walking the set always carries one.
        connection.setSequence(sequence.next());
        activeConnections.add(connection);
    }

    public void removeConnection(DatabaseConnection connection)
    {
        activeConnections.remove(connection);
    }

    /**
     * Sets only the counter written as activeConnections; the registered set is not changed.
     */
    public void setActiveConnectionCount(int count)
    {
        activeConnectionCount.set(count);
    }

    public void incrementActiveConnections()
    {
        activeConnectionCount.incrementAndGet();
    }

    public void decrementActiveConnections()
    {
        activeConnectionCount.decrementAndGet();
    }

    public void incrementConnectionsCreated()
    {
        connectionsCreated.incrementAndGet();
    }

    public void incrementStatementsCreated()
    {
        statementsCreated.incrementAndGet();
    }

    public void incrementPreparedStatementsCreated()
    {
        preparedStatementsCreated.incrementAndGet();
    }

    public void incrementCallableStatementsCreated()
    {
        callableStatementsCreated.incrementAndGet();
    }

    @Override
    public String toString()
    {
        return String.format(
                "DataSource %s.%s (role=%s, state=%s, isAvailable=%s, url=%s)",
                dataServiceName, name, role, state, isAvailable, url);
    }
}
