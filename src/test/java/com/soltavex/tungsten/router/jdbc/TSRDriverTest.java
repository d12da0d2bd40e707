/*
 * Checks end to end how the router JDBC driver picks a data source for each quality of service,
 * load balancer, latency limit, affinity and session high water, and how it reacts to status
 * changes. startRouter loads TSRDriver once and keeps the RouterManager, through which the tests
 * feed the cluster map, replication status and availability as a manager would. Each test opens
 * connections through DriverManager, and pick and port check which MariaDB server really answered.
 * Before every test resetCluster puts back three available data sources with zero latency and the
 * high water BELOW. slavePositionAtLeast goes straight to the replica to wait for real
 * replication.
 */
package com.soltavex.tungsten.router.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.soltavex.tungsten.common.cluster.resource.QualityOfService;
import com.soltavex.tungsten.common.cluster.resource.RouterURL;
import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.common.patterns.order.HighWaterResource;
import com.soltavex.tungsten.router.manager.RouterManager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.soltavex.myosotis.ConnectorTestSupport;

/**
 * Tests the router JDBC driver against the two MariaDB servers: data service demo with master
 * db1 (3307) and slaves db2 and db3 (both 3308, told apart by the data source chosen). The
 * cluster map, status and availability reach the router through RouterManager, as from a manager.
 */
public class TSRDriverTest
{
    private static final String LB    = "com.soltavex.tungsten.router.resource.loadbalancer.";
    private static final String URL   = "jdbc:t-router://demo/test?user=app&password=secret&";
    /**
     * Same form as the positions built in slavePositionAtLeast; with file "binlog.000000" and
     * offset zero it sorts below any real position, so no slave counts as caught up until report
     * gives it a newer one.
     */
    private static final String BELOW = "binlog.000000:0000000000000000";

    private static RouterManager manager;

    @BeforeClass
    public static void startRouter() throws Exception
    {
        // Both properties are set before TSRDriver is loaded and the manager is fetched.
        System.setProperty("router.properties", "src/test/resources/router-driver.properties");
        System.setProperty("router.listeners.start", "false");
        Class.forName(TSRDriver.class.getName());
        manager = RouterManager.getInstance();
    }

    /** Gives every test the same cluster: all available, no lag, slaves below any write. */
    @Before
    public void resetCluster() throws Exception
    {
        // Replaces the whole cluster map so latency, high water and availability set by one test
        // do not decide the next.
        Map<String, TungstenProperties> sources = new HashMap<String, TungstenProperties>();
        sources.put("db1", dataSource("db1", "master", 3307));
        sources.put("db2", dataSource("db2", "slave", 3308));
        sources.put("db3", dataSource("db3", "slave", 3308));
        Map<String, Map<String, TungstenProperties>> map = new HashMap<String, Map<String, TungstenProperties>>();
        map.put("demo", sources);
        manager.setClusterMap(map);
    }

    @Test
    public void strictRunsOnMasterAndRelaxedOnMasterUnlessASlaveBalancerIsNamed() throws Exception
    {
        // With DefaultLoadBalancer a relaxed read still lands on the master db1.
        balance(QualityOfService.RO_RELAXED, "DefaultLoadBalancer");
        assertEquals("db1", pick("qos=RW_STRICT"));
        assertEquals("db1", pick("qos=RO_RELAXED"));

        balance(QualityOfService.RO_RELAXED, "RoundRobinSlaveLoadBalancer");
        // Round robin over the two slaves: the second pick differs from the first and the third
        // comes back to the first.
        String first = pick("qos=RO_RELAXED");
        String second = pick("qos=RO_RELAXED");
        assertTrue(first, first.equals("db2") || first.equals("db3"));
        assertNotEquals(first, second);
        assertEquals(first, pick("qos=RO_RELAXED"));
        assertEquals("db1", pick("qos=RW_STRICT"));
    }

    @Test
    public void sessionReadsGoToASlaveOnlyOnceItHasTheSessionsLastCommit() throws Exception
    {
        balance(QualityOfService.RW_SESSION, "HighWaterSlaveLoadBalancer");
        try (TSRConnection c = open("qos=RW_SESSION"))
        {
            // Port 3307 shows the session starts on the master.
            assertEquals(3307, port(c));
            HighWaterResource connected = c.getSession().getHighWater();
            c.createStatement().execute(
                    "CREATE TABLE IF NOT EXISTS tsr_driver_test (v VARCHAR(40) PRIMARY KEY)");
            c.setAutoCommit(false);
            String value = UUID.randomUUID().toString();
            PreparedStatement insert = c.prepareStatement("INSERT INTO tsr_driver_test VALUES (?)");
            insert.setString(1, value);
            insert.executeUpdate();
            c.commit();
            HighWaterResource written = c.getSession().getHighWater();
            // The commit must move the session's high water above where it stood at connect time.
            assertTrue(written + " after " + connected, written.compareTo(connected) > 0);

            c.useReadChannel();
            // Both slaves still report BELOW, which is behind the commit, so the read channel
            // stays on db1.
            assertEquals("slaves behind the commit", "db1", c.getDsName());

            // Only db3 gets a position at or past the commit, and only once the replica has really
            // applied it, so db3 becomes the only slave eligible and the SELECT must find the new
            // row.
            report("db3", 0.0, slavePositionAtLeast(written.getEventId()));
            c.useReadChannel();
            assertEquals("db3", c.getDsName());
            assertEquals(3308, port(c));
            PreparedStatement read = c.prepareStatement("SELECT COUNT(*) FROM tsr_driver_test WHERE v = ?");
            read.setString(1, value);
            ResultSet rs = read.executeQuery();
            rs.next();
            assertEquals(1, rs.getInt(1));
        }
    }

    @Test
    public void updateURLToSessionTracksTheSessionsWrites() throws Exception
    {
        try (TSRConnection c = open("qos=RW_STRICT"))
        {
            // A clone is changed, so the connection's own URL object is not edited in place.
            RouterURL url = (RouterURL) c.getURL().clone();
            url.setQoS(QualityOfService.RW_SESSION);
            c.updateURL(url, false);
            c.createStatement().execute(
                    "CREATE TABLE IF NOT EXISTS tsr_driver_test (v VARCHAR(40) PRIMARY KEY)");
            c.setAutoCommit(false);
            PreparedStatement insert = c.prepareStatement("INSERT INTO tsr_driver_test VALUES (?)");
            insert.setString(1, UUID.randomUUID().toString());
            insert.executeUpdate();
            c.commit();
            // After the QoS switch to RW_SESSION, the commit on this connection must set the
            // session high water.
            assertTrue(c.getSession().getHighWater().isInitialized());
        }
    }

    @Test
    public void latencyPicksTheLowestAndMaxAppliedLatencyExcludesLaggingSlaves() throws Exception
    {
        report("db2", 5.0, null);
        report("db3", 1.0, null);
        balance(QualityOfService.RO_RELAXED, "LowestLatencySlaveLoadBalancer");
        // db3 reports 1.0 against db2's 5.0, so the lowest-latency balancer picks db3 each time.
        assertEquals("db3", pick("qos=RO_RELAXED"));
        assertEquals("db3", pick("qos=RO_RELAXED"));
        // A limit of 0.5 rules out both slaves and the read falls back to the master.
        assertEquals("no slave close enough", "db1", pick("qos=RO_RELAXED&maxAppliedLatency=0.5"));

        balance(QualityOfService.RO_RELAXED, "RoundRobinSlaveLoadBalancer");
        // A limit of 2 leaves only db3, so round robin has just one slave to pick twice.
        assertEquals("db3", pick("qos=RO_RELAXED&maxAppliedLatency=2"));
        assertEquals("db3", pick("qos=RO_RELAXED&maxAppliedLatency=2"));
    }

    @Test
    public void mostAdvancedPicksTheHighestHighWater() throws Exception
    {
        balance(QualityOfService.RO_RELAXED, "MostAdvancedSlaveLoadBalancer");
        // Latency -1 leaves latency as it was; only positions change. Zero-padded offsets make
        // string order match numeric order: offset 200 beats 100 in the same file.
        report("db2", -1.0, "binlog.000001:0000000000000200");
        report("db3", -1.0, "binlog.000001:0000000000000100");
        assertEquals("db2", pick("qos=RO_RELAXED"));
        assertEquals("db2", pick("qos=RO_RELAXED"));
        // The file name sorts first, so "binlog.000002" with offset 4 beats db2's offset 200 in
        // "binlog.000001".
        report("db3", -1.0, "binlog.000002:0000000000000004");
        assertEquals("db3", pick("qos=RO_RELAXED"));
    }

    @Test
    public void affinityWinsOverTheBalancerWhileItsDataSourceIsAvailable() throws Exception
    {
        balance(QualityOfService.RO_RELAXED, "LowestLatencySlaveLoadBalancer");
        report("db2", 5.0, null);
        report("db3", 1.0, null);
        // Affinity overrides the balancer, which would pick db3, and even sends a relaxed read to
        // the master db1.
        assertEquals("db2", pick("qos=RO_RELAXED&affinity=db2"));
        assertEquals("db1", pick("qos=RO_RELAXED&affinity=db1"));
        manager.setIsAvailable("demo", "db2", false);
        // Once db2 is marked unavailable its affinity is ignored and the balancer picks db3.
        assertEquals("db3", pick("qos=RO_RELAXED&affinity=db2"));
    }

    @Test
    public void slaveReportedDownIsDroppedAndItsConnectionsClosedUntilBackOnline() throws Exception
    {
        balance(QualityOfService.RO_RELAXED, "RoundRobinSlaveLoadBalancer");
        // The same checks run for each of the three ways a slave can go down; db2 is brought back
        // online at the end of each pass so the next one starts from the same cluster.
        for (String state : new String[]{"OFFLINE", "FAILED", "SHUNNED"})
        {
            // Two connections pinned to db2 show that every connection to it is closed, not just
            // the latest.
            TSRConnection older = open("qos=RO_RELAXED&affinity=db2");
            TSRConnection held = open("qos=RO_RELAXED&affinity=db2");
            assertEquals("db2", held.getDsName());
            long start = System.currentTimeMillis();
            if (state.equals("OFFLINE"))
                manager.dataSourceOffline("demo", "db2");
            else if (state.equals("FAILED"))
                manager.setFailed("demo", "db2", "test");
            else
                manager.setShunned("demo", "db2", "test");
            long took = System.currentTimeMillis() - start;

            assertTrue(state, older.isClosed() && held.isClosed());
            // OFFLINE waits waitForDisconnectTimeout (1 s) first; FAILED and SHUNNED do not wait
            assertEquals(state + " took " + took, state.equals("OFFLINE"), took >= 900);
            assertEquals(state, "db3", pick("qos=RO_RELAXED"));
            assertEquals(state, "db3", pick("qos=RO_RELAXED"));
            // While db2 is down, even affinity to it leads to db3.
            assertEquals(state, "db3", pick("qos=RO_RELAXED&affinity=db2"));

            manager.dataSourceOnline("demo", "db2");
            assertEquals(state, "db2", pick("qos=RO_RELAXED&affinity=db2"));
            older.close();
            held.close();
        }
    }

    @Test
    public void compositeServiceConnectsThroughItsPhysicalServiceOnlyWhileThatIsOnline()
            throws Exception
    {
        // The composite service "global" has one data source "demo" pointing to the physical
        // service demo, whose current sources are put back unchanged.
        TungstenProperties composite = dataSource("demo", "master", 3307);
        composite.setString("dataServiceName", "global");
        composite.setString("isComposite", "true");
        Map<String, TungstenProperties> sources = new HashMap<String, TungstenProperties>();
        sources.put("demo", composite);
        Map<String, Map<String, TungstenProperties>> map = new HashMap<String, Map<String, TungstenProperties>>();
        map.put("global", sources);
        map.put("demo", manager.getDataSourceMap("demo"));
        manager.setClusterMap(map);
        String url = "jdbc:t-router://global/test?user=app&password=secret&qos=RW_STRICT";
        try (Connection c = DriverManager.getConnection(url))
        {
            // Port 3307 shows a strict connection through global reaches demo's master.
            assertEquals(3307, port(c));
        }
        TSRDriver.getInstance().getDataService("demo").setOnHold();
        try
        {
            SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(url));
            assertTrue(e.getMessage(), e.getMessage().contains("demo currently offline"));
        }
        finally
        {
            // Put back online in finally so later tests can still use demo.
            TSRDriver.getInstance().getDataService("demo").setOnline();
        }
    }

    /**
     * The timeout makes a hanging connection attempt count as a failed test.
     */
    @Test(timeout = 20000)
    public void errorsComeAsSQLExceptionsWithoutWaiting() throws Exception
    {
        SQLException e = assertThrows(SQLException.class,
                () -> DriverManager.getConnection("jdbc:t-router://nosuch/test?user=app"));
        assertTrue(e.getMessage(), e.getMessage().contains("nosuch"));

        // Each URL is rejected while parsed: no service, an unknown QoS name, a non-numeric
        // latency, qos without a value and a different scheme.
        for (String url : new String[]{"jdbc:t-router:///test", "jdbc:t-router://demo/test?qos=FAST",
                "jdbc:t-router://demo/test?maxAppliedLatency=soon", "jdbc:t-router://demo/test?qos",
                "jdbc:mysql://127.0.0.1:3307/test"})
            assertThrows(url, SQLException.class, () -> new RouterURL(url, null));

        // With the only master offline, a strict connection has nowhere to go.
        manager.dataSourceOffline("demo", "db1");
        e = assertThrows(SQLException.class, () -> open("qos=RW_STRICT"));
        assertTrue(e.getMessage(), e.getMessage().contains("No datasource available"));
    }

    private static TungstenProperties dataSource(String name, String role, int port)
    {
        // The status fields added here are what the balancers read: zero latency, epoch 0 and the
        // high water BELOW.
        TungstenProperties p = ConnectorTestSupport.dataSource(name, role, port);
        p.setString("appliedLatency", "0.0");
        p.setString("highWaterEpoch", "0");
        p.setString("highWaterEventId", BELOW);
        return p;
    }

    private static void balance(QualityOfService qos, String balancer) throws Exception
    {
        // The key ends with the QoS's string form, such as "dataSourceLoadBalancer_RO_RELAXED",
        // and the value is the balancer's full class name.
        manager.setDynamicProperty("dataSourceLoadBalancer_" + qos, LB + balancer);
    }

    /** Reports a slave's status as a manager does; latency -1 or a null event id keeps the old. */
    private static void report(String ds, double latency, String eventId) throws Exception
    {
        TungstenProperties status = new TungstenProperties();
        status.setString("applied_latency", Double.toString(latency));
        // Epoch and event id are set together, and only when a position is given.
        if (eventId != null)
        {
            status.setString("epoch_number", "0");
            status.setString("eventid", eventId);
        }
        manager.updateStatus("demo", ds, status);
    }

    private static TSRConnection open(String params) throws SQLException
    {
        return (TSRConnection) DriverManager.getConnection(URL + params);
    }

    /** Connects, checks the server matches the data source chosen and returns its name. */
    private static String pick(String params) throws SQLException
    {
        // The connection is closed before returning, so a pick holds no connection open.
        try (TSRConnection c = open(params))
        {
            // db2 and db3 share port 3308, so this confirms only master against slave: db1 must
            // answer on 3307 and any other name on 3308.
            assertEquals(c.getDsName(), c.getDsName().equals("db1") ? 3307 : 3308, port(c));
            return c.getDsName();
        }
    }

    private static int port(Connection c) throws SQLException
    {
        // @@port is read from the server itself, so it shows where the connection really went,
        // whatever name the router gives.
        ResultSet rs = c.createStatement().executeQuery("SELECT @@port");
        rs.next();
        return rs.getInt(1);
    }

    /** Waits until the real slave has applied the master position given, and returns its own. */
    private static String slavePositionAtLeast(String eventId) throws Exception
    {
        Properties info = new Properties();
        info.setProperty("user", "app");
        info.setProperty("password", "secret");
        // Connects with the MySQL driver straight to the replica on 3308, past the router, to read
        // its own replication status.
        try (Connection slave = new com.mysql.cj.jdbc.Driver().connect("jdbc:mysql://127.0.0.1:3308/", info))
        {
            // Up to 100 polls 100 ms apart, about ten seconds in all.
            for (int i = 0; i < 100; i++)
            {
                ResultSet rs = slave.createStatement().executeQuery("SHOW SLAVE STATUS");
                rs.next();
                // Builds the same form as the event ids: file "binlog.000001" at offset 1234 gives
                // "binlog.000001:0000000000001234", so compareTo orders by file, then offset.
                String position = String.format("%s:%016d", rs.getString("Relay_Master_Log_File"),
                        rs.getLong("Exec_Master_Log_Pos"));
                if (position.compareTo(eventId) >= 0)
                    return position;
                Thread.sleep(100);
            }
        }
        throw new AssertionError("slave never reached " + eventId);
    }
}
