package com.soltavex.tungsten.router.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.soltavex.myosotis.ConnectorTestSupport.dataSource;

import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.router.jdbc.TSRDriver;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.management.JMX;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the router from test/resources/router-jmx.properties (older protocol) by loading
 * TSRDriver, and manages it as a JMX client would, against the MariaDB servers on 3307 and 3308.
 */
public class RouterManagerTest
{
    /**
     * Strict read-write QoS, so connections reach the master, db1 on 3307.
     */
    private static final String      URL = "jdbc:t-router://demo/test?qos=RW_STRICT&user=app&password=secret";

    private static String            statusAtStart;
    private static RouterManagerMBean router;

    @BeforeClass
    public static void startRouter() throws Exception
    {
        // Must be set before TSRDriver is loaded, since loading it starts the router from this
        // file.
        System.setProperty("router.properties", RouterManagerTest.class
                .getResource("/router-jmx.properties").getPath());
        Class.forName("com.soltavex.tungsten.router.jdbc.TSRDriver");
        // Read in-process, before any JMX connection exists.
        statusAtStart = RouterManager.getInstance().status();
        JMXConnector connector = JMXConnectorFactory.connect(new JMXServiceURL(
                "service:jmx:rmi:///jndi/rmi://127.0.0.1:10998/sql-router"));
        // Calls on this proxy are forwarded over the connector to the registered RouterManager
        // MBean.
        router = JMX.newMBeanProxy(connector.getMBeanServerConnection(),
                new ObjectName("com.soltavex.tungsten.router.manager:type=RouterManager"),
                RouterManagerMBean.class);
    }

    /** Each test starts ONLINE with the demo map: db1 master on 3307, db2 slave on 3308. */
    @Before
    public void onlineWithDemoMap() throws Exception
    {
        // Online on an already online router throws, as onlineWhenOnlineIsRejectedAndStateKept
        // shows, so the state is checked first.
        if (!router.isOnline())
            router.online();
        router.setClusterMap(demo(dataSource("db1", "master", 3307), dataSource("db2", "slave", 3308)));
    }

    private static Map<String, Map<String, TungstenProperties>> demo(TungstenProperties... sources)
    {
        Map<String, TungstenProperties> dsMap = new HashMap<String, TungstenProperties>();
        for (TungstenProperties props : sources)
            dsMap.put(props.getString("name"), props);
        Map<String, Map<String, TungstenProperties>> map = new HashMap<String, Map<String, TungstenProperties>>();
        map.put("demo", dsMap);
        return map;
    }

    private static int port(Connection con) throws SQLException
    {
        ResultSet rs = con.createStatement().executeQuery("select @@port");
        rs.next();
        return rs.getInt(1);
    }

    @Test
    public void loadingDriverStartsRouterOnlineFromSettingsFile() throws Exception
    {
        // The port is the one of router-jmx.properties, so that file was read.
        assertEquals("10998:ONLINE", statusAtStart);
        assertEquals(1, TSRDriver.getWaitForDisconnectTimeout());
        assertTrue(TSRDriver.isEnabled());

        // A reload from a missing file fails and leaves the settings read at start.
        String file = System.getProperty("router.properties");
        // Points reconfiguration at a file that does not exist; finally restores the real path so
        // later reloads read it.
        System.setProperty("router.properties", file + ".missing");
        try
        {
            assertThrows(RouterException.class, () -> RouterManager.getInstance().configure());
        }
        finally
        {
            System.setProperty("router.properties", file);
        }
        assertEquals("10998:ONLINE", router.status());
    }

    @Test
    public void jmxClusterMapAndUpdateDsRouteConnections() throws Exception
    {
        // Clears the view, sets a one-source map, and then adds db2 through updateDs.
        router.resetClusterView();
        router.setClusterMap(demo(dataSource("db1", "master", 3307)));
        router.updateDs("demo", dataSource("db2", "slave", 3308));

        Map<String, TungstenProperties> dsMap = router.getDataSourceMap("demo");
        assertEquals("[db1, db2]", dsMap.keySet().toString());
        assertEquals("slave", dsMap.get("db2").getString("role"));
        try (Connection con = DriverManager.getConnection(URL))
        {
            assertEquals(3307, port(con));
        }
    }

    @Test
    public void traceVectorsOfManagerAndGatewayClientAreSwitchedOverJmx()
            throws Exception
    {
        // Created only to call injectFaultIfApplicable, using the running router's config.
        RouterGatewayClient client = new RouterGatewayClient(RouterManager
                .getInstance().getConfig(), "demo");
        String list = router.traceList();
        for (String path : new String[]{"router/RouterManager/1",
                "router/RouterManager/2", "router/RouterManager/3",
                "router/command/1", "router/command/2"})
            assertTrue(list, list.contains(path + " disabled"));

        assertTrue(router.trace("router/command/2", true).startsWith(
                "router/command/2 enabled"));
        assertTrue(router.traceEnable(true).startsWith("trace enabled=true"));
        // With vector router/command/2 and tracing both enabled, the call for 'x' throws.
        assertThrows(RouterException.class, () -> client.injectFaultIfApplicable('x'));

        // After the reset no vector is enabled, so the same call returns normally.
        assertFalse(router.traceReset().contains(" enabled -"));
        client.injectFaultIfApplicable('x');
        router.traceEnable(false);
    }

    @Test
    public void offlineCancelsConnectionsAndOnlineRestoresService()
            throws Exception
    {
        // Held open across offline to show that offline cancels it.
        Connection held = DriverManager.getConnection(URL);
        router.offline();
        assertEquals("10998:OFFLINE", router.status());
        assertTrue(router.isOffline());
        // The held connection was cancelled after waitForDisconnectTimeout; new ones are refused.
        assertThrows(SQLException.class, () -> port(held));
        assertThrows(SQLException.class, () -> DriverManager.getConnection(URL));

        router.online();
        assertEquals("10998:ONLINE", router.status());
        try (Connection con = DriverManager.getConnection(URL))
        {
            assertEquals(3307, port(con));
        }
    }

    @Test
    public void offlineWaitsForTheConnectionsOfEveryDataSourceWithinOneTimeout()
            throws Exception
    {
        // Worked timing: db1's connection closes at about 300 ms and db2's at about 1500 ms.
        // Offline should return after the last close, at least 1400 ms with some clock slack, and
        // well before 4000 ms, far short of the 5 s timeout.
        router.setDynamicProperty("waitForDisconnectTimeout", "5");
        // Round-robin slave balancing sends the relaxed connection to db2 on 3308.
        router.setDynamicProperty("dataSourceLoadBalancer_RO_RELAXED",
                "com.soltavex.tungsten.router.resource.loadbalancer.RoundRobinSlaveLoadBalancer");
        Connection master = DriverManager.getConnection(URL);
        Connection slave = DriverManager.getConnection(URL.replace("RW_STRICT", "RO_RELAXED"));
        assertEquals(3308, port(slave));
        ExecutorService pool = Executors.newSingleThreadExecutor();
        try
        {
            pool.submit(() ->
            {
                Thread.sleep(300);
                master.close();
                Thread.sleep(1200);
                slave.close();
                return null;
            });
            long start = System.currentTimeMillis();
            router.offline();
            long took = System.currentTimeMillis() - start;
            assertTrue("took " + took, took >= 1400 && took < 4000);
        }
        finally
        {
            // Restores the 1 s value that the start test asserts.
            router.setDynamicProperty("waitForDisconnectTimeout", "1");
            pool.shutdownNow();
        }
    }

    @Test
    public void onlineWhenOnlineIsRejectedAndStateKept() throws Exception
    {
        RouterException e = assertThrows(RouterException.class, () -> router.online());
        assertTrue(e.getMessage(), e.getMessage().contains("INVALID EVENT FOR STATE [ONLINE]"));
        assertTrue(router.isOnline());
    }

    @Test
    public void dynamicWaitIfDisabledMakesConnectWaitForOnline()
            throws Exception
    {
        // The router is taken offline before waiting is enabled, so the connect below blocks
        // instead of failing.
        router.offline();
        router.setDynamicProperty("waitIfDisabled", "true");
        ExecutorService pool = Executors.newSingleThreadExecutor();
        try
        {
            Future<Integer> waiting = pool.submit(() ->
            {
                try (Connection con = DriverManager.getConnection(URL))
                {
                    return port(con);
                }
            });
            // Still blocked after 1 s, so the connect is waiting rather than refused.
            assertThrows(TimeoutException.class, () -> waiting.get(1, TimeUnit.SECONDS));
            router.online();
            // The cluster map was kept by the reconfiguration.
            assertEquals(3307, (int) waiting.get(10, TimeUnit.SECONDS));
        }
        finally
        {
            router.setDynamicProperty("waitIfDisabled", "false");
            pool.shutdownNow();
        }
    }

    @Test
    public void waitIfDisabledEndsAtItsTimeoutOrWhenTheWaiterIsInterrupted()
            throws Exception
    {
        // A 1 s wait limit makes the offline connect fail with an SQLException well inside the 10
        // s get.
        router.setDynamicProperty("waitIfDisabled", "true");
        router.setDynamicProperty("waitIfDisabledTimeout", "1");
        ExecutorService pool = Executors.newSingleThreadExecutor();
        try
        {
            router.offline();
            Future<Connection> waiting = pool.submit(() -> DriverManager.getConnection(URL));
            ExecutionException e = assertThrows(ExecutionException.class,
                    () -> waiting.get(10, TimeUnit.SECONDS));
            assertTrue(e.getCause() instanceof SQLException);

            // A data service on hold makes connect wait until it is interrupted.
            router.online();
            // A held data service makes connect wait with no limit; shutdownNow interrupts the
            // worker, and termination within 5 s shows the interrupted connect returned.
            TSRDriver.getInstance().getDataService("demo").setOnHold();
            Future<Connection> onHold = pool.submit(() -> DriverManager.getConnection(URL));
            assertThrows(TimeoutException.class, () -> onHold.get(500, TimeUnit.MILLISECONDS));
            pool.shutdownNow();
            assertTrue(pool.awaitTermination(5, TimeUnit.SECONDS));
        }
        finally
        {
            // Puts the service and both wait properties back for the tests that follow.
            TSRDriver.getInstance().getDataService("demo").setOnline();
            router.setDynamicProperty("waitIfDisabled", "false");
            router.setDynamicProperty("waitIfDisabledTimeout", "0");
            pool.shutdownNow();
        }
    }
}
