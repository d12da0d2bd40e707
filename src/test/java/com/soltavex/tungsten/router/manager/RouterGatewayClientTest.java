/*
 * Runs the router inside this JVM against a separate manager process, and checks the router's
 * behaviour by typing command lines to that process's standard input. A daemon pump thread copies
 * every output line of the process into the shared lines queue and counts connection lines in
 * connects. expect, cmd and the helpers built on them consume that queue in order, so commands
 * must be sent one at a time from the test thread. The class setup sets system properties, then
 * starts the manager, then loads the driver. cleanClusterView puts back a known state before each
 * test, relaunching the manager if a test killed it.
 */
package com.soltavex.tungsten.router.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soltavex.tungsten.common.cluster.resource.ResourceState;
import com.soltavex.tungsten.common.cluster.resource.notification.ClusterResourceNotification;
import com.soltavex.tungsten.common.cluster.resource.notification.SQLRouterNotification;
import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.common.patterns.notification.NotificationGroupMember;
import com.soltavex.tungsten.common.patterns.notification.ResourceNotificationListener;
import com.soltavex.tungsten.router.jdbc.TSRDriver;
import com.soltavex.tungsten.router.resource.DataService;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the stand-in manager (stubs/StandInManager) on 127.0.0.1:11998, then the router from
 * test/resources/router-gateway.properties (newer protocol) by loading TSRDriver, and drives the
 * router by typing command lines to the stand-in, as a user would, against the MariaDB servers on
 * 3307 (db1, master) and 3308 (db2, slave).
 */
public class RouterGatewayClientTest
{
    /**
     * Relaxed read-only URL: readPort on it shows where a read went, 3308 while db2 can take it
     * and 3307 when reads fall back to db1.
     */
    private static final String                RO       = "jdbc:t-router://demo/test?qos=RO_RELAXED&user=app&password=secret";
    /**
     * Prefix of a "p" command; because it ends with resourceName=, the data source name the tests
     * append becomes that property's value, followed by any notificationArgs.
     */
    private static final String                STATUS   = "p notification.clusterName=demo notification.state=ONLINE"
                                                                + " notification.notificationSource=DataServerMonitor notification.resourceName=";

    /**
     * The manager process; replaced by startManager whenever it is relaunched.
     */
    private static Process                     manager;
    /**
     * Autoflushing writer on the process's standard input, so each println reaches it at once.
     */
    private static PrintWriter                 managerIn;
    /**
     * Filled by the pump thread and drained by the test thread; cleared before each process start
     * and in cleanClusterView.
     */
    private static BlockingQueue<String>       lines    = new LinkedBlockingQueue<String>();
    /**
     * Counts " connected from " lines; tests compare it before and after a command to tell whether
     * the router reconnected.
     */
    private static AtomicInteger               connects = new AtomicInteger();
    /**
     * Captured during setup, because later tests change the cluster map and add notifications.
     */
    private static String                      connectedLine;
    private static String                      namesAtStart;
    private static List<SQLRouterNotification> startNotices;

    /** The router listener named in router-gateway.properties; records router notifications. */
    public static class Recorder implements ResourceNotificationListener
    {
        /**
         * A copy-on-write list lets the setup take a snapshot without locking against later adds.
         */
        static List<SQLRouterNotification> received = new CopyOnWriteArrayList<SQLRouterNotification>();
        static boolean                     started;

        /**
         * Only router notifications are kept; notifications of every other type are ignored.
         */
        public void notify(ClusterResourceNotification notification)
        {
            if (notification instanceof SQLRouterNotification)
                received.add((SQLRouterNotification) notification);
        }

        public void start()
        {
            started = true;
        }

        public void stop()
        {
        }

        public void prepare()
        {
        }

        public Map<String, NotificationGroupMember> getNotificationGroupMembers()
        {
            // A new empty map on each call, so the listener reports no group members.
            return new HashMap<String, NotificationGroupMember>();
        }
    }

    @BeforeClass
    public static void startManagerThenRouter() throws Exception
    {
        System.setProperty("router.properties", resource("/router-gateway.properties"));
        System.setProperty("dataservices.properties", resource("/dataservices-gateway.properties"));
        System.setProperty("tungsten.router.name", "gw#test");
        // The same pid appears in the handshake line, which the handshake test checks for "[4242]
        // connected from ".
        System.setProperty("wrapper.java.pid", "4242");
        // The manager is already listening when the driver loads, because startManager returns
        // only after seeing its listening line.
        startManager();
        Class.forName("com.soltavex.tungsten.router.jdbc.TSRDriver");
        connectedLine = expect(" connected from ");
        waitFor("router online", () -> RouterManager.getInstance().isOnline(), 10000);
        // A snapshot is taken now, because tests later remove db2 and reset the view.
        namesAtStart = RouterManager.getInstance().getDataSourceMap("demo").keySet().toString();
        startNotices = new ArrayList<SQLRouterNotification>(Recorder.received);
    }

    @AfterClass
    public static void stopManager() throws Exception
    {
        // Null only if setup failed before the first launch; waitFor makes sure the process has
        // ended before the JVM exits.
        if (manager != null)
            manager.destroyForcibly().waitFor();
    }

    /** Each test starts with a live manager, no trace vector, no maintenance mode, the map. */
    @Before
    public void cleanClusterView() throws Exception
    {
        // Tests that kill the manager leave it dead. It is relaunched here, and the method waits
        // until the router has connected to it again.
        if (!manager.isAlive())
        {
            startManager();
            expect(" connected from ");
        }
        // There is exactly one gateway client, as the handshake test asserts.
        RouterGatewayClient client = RouterGatewayClient.getInstances().get(0);
        waitFor("gateway connected", () -> client.isStartupFinished(), 5000);
        // Drops leftover output, so each cmd below reads the reply to its own command.
        lines.clear();
        // R resets the trace vectors, and c loads the cluster map again (db1, db2). An empty reply
        // is a success, since failures carry an error key.
        cmd("R");
        assertTrue(cmd("a maintenanceMode=off").isEmpty());
        assertTrue(cmd("e").isEmpty());
        assertTrue(cmd("c").isEmpty());
        // A failSafe failure in an earlier test can leave the router offline; n brings it back.
        if (!RouterManager.getInstance().isOnline())
            cmd("n");
    }

    private static String resource(String name) throws Exception
    {
        // Converting through the URI decodes escaped characters such as %20, which URL.getPath
        // would keep.
        return new File(RouterGatewayClientTest.class.getResource(name).toURI()).getPath();
    }

    private static void startManager() throws Exception
    {
        // A child JVM on the same class path; stderr is merged into stdout, so error lines reach
        // the queue where expect can fail on "Error:".
        manager = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "-Ddataservices.properties="
                        + System.getProperty("dataservices.properties"), "-Dstandin.clustermap="
                        + new File("stubs/clustermap.properties").getAbsolutePath(),
                "-Dstandin.keepAliveMs=1000", "StandInManager").redirectErrorStream(true).start();
        managerIn = new PrintWriter(manager.getOutputStream(), true);
        // Clears lines left by an earlier process before the new one's output is pumped.
        lines.clear();
        BufferedReader out = new BufferedReader(new InputStreamReader(manager.getInputStream()));
        // The lambda ends when the stream closes, that is, when the process exits. Making the
        // thread a daemon keeps it from holding the JVM open.
        Thread pump = new Thread(() -> out.lines().forEach(line -> {
            // The count is raised before the line is queued, so a thread that has read the line
            // also sees the new count.
            if (line.contains(" connected from "))
                connects.incrementAndGet();
            lines.add(line);
        }));
        pump.setDaemon(true);
        pump.start();
        // Blocks until the process says it is listening, so callers can send commands right away.
        expect("listening on 127.0.0.1:11998");
    }

    /** Skips the stand-in's output up to a line holding the fragment. */
    private static String expect(String fragment) throws Exception
    {
        while (true)
        {
            // The 10 s limit applies to each line, not to the whole search, so steady output can
            // keep the loop going for longer.
            String line = lines.poll(10, TimeUnit.SECONDS);
            assertNotNull("the stand-in printed no '" + fragment + "' for 10 s", line);
            if (line.contains(fragment))
                return line;
            // Error lines fail the test only when they lack the fragment; expect("") matches any
            // line, so cmd never fails here.
            if (line.startsWith("Error:") || line.equals("No router connected"))
                fail(line);
        }
    }

    /** Types a command line to the stand-in and returns the router's reply block. */
    private static TungstenProperties cmd(String line) throws Exception
    {
        managerIn.println(line);
        // Skips output up to the reply header.
        expect(" replied to ");
        StringBuilder block = new StringBuilder();
        // The block ends at the first empty line, and only key=value lines are kept.
        for (String l; !(l = expect("")).isEmpty();)
            if (l.contains("="))
                block.append(l).append('\n');
        // The added newline ends the last line. A reply with no key=value lines gives empty
        // properties, which tests treat as success.
        return TungstenProperties.createFromStream(new BufferedReader(new StringReader(block
                + "\n")));
    }

    /** Returns one property of a data source from the reply to m. */
    private static String ds(String name, String key) throws Exception
    {
        // Each call sends a fresh "m" command; the reply nests one property set per data source,
        // keyed by its name.
        return ((TungstenProperties) cmd("m serviceName=demo").getObject(name)).getString(key);
    }

    private static String names() throws Exception
    {
        // The top-level keys are the data source names, for example [db1, db2].
        return cmd("m serviceName=demo").keyNames().toString();
    }

    private static DataService service() throws Exception
    {
        // The router's own in-JVM view of the demo service, read directly rather than through the
        // manager.
        return TSRDriver.getInstance().getDataService("demo");
    }

    private static int readPort(String url) throws SQLException
    {
        // "select @@port" names the server the router picked; try-with-resources closes the
        // connection.
        try (Connection con = DriverManager.getConnection(url))
        {
            ResultSet rs = con.createStatement().executeQuery("select @@port");
            rs.next();
            return rs.getInt(1);
        }
    }

    private static void signalManager(String signal) throws Exception
    {
        // Sends a POSIX signal with kill: STOP freezes the process without closing its socket, and
        // CONT resumes it.
        new ProcessBuilder("kill", "-" + signal, Long.toString(manager.pid())).start().waitFor();
    }

    private static void waitFor(String what, Callable<Boolean> check, long ms) throws Exception
    {
        // Polls every 50 ms. The check runs before the deadline test, so a check that turns true
        // at the deadline still passes, and exceptions thrown inside check propagate.
        for (long end = System.currentTimeMillis() + ms; !check.call(); Thread.sleep(50))
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
    }

    @Test
    public void handshakeHandsOverIdTakesManagersAndClusterMapThenGoesOnline() throws Exception
    {
        // The router name gw#test appears as gw_test in the handshake line.
        assertTrue(connectedLine, connectedLine.startsWith("Router gw_test@"));
        assertTrue(connectedLine, connectedLine.contains("[4242] connected from "));
        assertEquals(1, RouterGatewayClient.getInstances().size());
        assertEquals("[127.0.0.1:11998]", RouterGatewayClient.getInstances().get(0).managers
                .toString());
        assertEquals("[db1, db2]", namesAtStart);
        assertEquals(":ONLINE", cmd("s").getString("result"));
    }

    @Test
    public void routerStateChangesReachTheConfiguredListener() throws Exception
    {
        assertTrue(Recorder.started);
        // The handshake configured the router while OFFLINE, then took it ONLINE.
        assertEquals(ResourceState.OFFLINE, startNotices.get(0).getState());
        SQLRouterNotification online = startNotices.get(startNotices.size() - 1);
        assertEquals(ResourceState.ONLINE, online.getState());
        assertEquals("demo/localhost/RouterManager/sql-router", online.getClusterName() + "/"
                + online.getMemberName() + "/" + online.getResourceName() + "/"
                + online.getServiceName());
        assertEquals("true", online.getResourceProps().getString("online"));
    }

    @Test
    public void updateMakingTheSlaveUnavailableMovesReadsToTheMaster() throws Exception
    {
        assertEquals(3308, readPort(RO));
        // An empty reply means the update was accepted; db2 then no longer takes reads.
        assertTrue(cmd("u serviceName=demo dsToUpdate=@db2 dsToUpdate.isAvailable=false").isEmpty());
        assertEquals("false", ds("db2", "isAvailable"));
        assertEquals(3307, readPort(RO));
        // An update that names db2 with no properties brings reads back to 3308, as the next
        // assertion checks.
        assertTrue(cmd("u serviceName=demo dsToUpdate=@db2").isEmpty());
        assertEquals(3308, readPort(RO));
    }

    @Test
    public void offlineAndOnlineCommandsTakeTheRouterOfflineAndBack() throws Exception
    {
        assertTrue(cmd("f").isEmpty());
        assertEquals(":OFFLINE", cmd("s").getString("result"));
        // While the router is offline, connect fails with the router-offline message.
        SQLException e = assertThrows(SQLException.class, () -> readPort(RO));
        assertTrue(e.getMessage(), e.getMessage().contains("SQL-Router is currently offline"));
        assertTrue(cmd("n").isEmpty());
        assertEquals(":ONLINE", cmd("s").getString("result"));
        assertEquals(3308, readPort(RO));
    }

    @Test
    public void statusNotificationsSetLatencyAndHighWaterOfTheirDataSource() throws Exception
    {
        // Sets latency 4.5, epoch 7 and an event id on db2. The update is applied asynchronously,
        // hence the waitFor that follows.
        assertTrue(cmd(STATUS + "db2 notificationArgs.applied_latency=4.5"
                + " notificationArgs.epoch_number=7 notificationArgs.eventid=mysql-bin.000002:321")
                .isEmpty());
        waitFor("db2 latency", () -> "4.5".equals(ds("db2", "appliedLatency")), 5000);
        assertEquals("7", ds("db2", "highWaterEpoch"));
        assertEquals("mysql-bin.000002:321", ds("db2", "highWaterEventId"));
        assertEquals("-1.0", ds("db1", "appliedLatency"));
        // Reads that allow less latency than db2 has go to the master.
        assertEquals(3307, readPort(RO + "&maxAppliedLatency=2"));
        assertEquals(3308, readPort(RO + "&maxAppliedLatency=5"));

        // The same notice from another source, carrying a service name, sets db2's latency to
        // 1.25.
        assertTrue(cmd(STATUS.replace("DataServerMonitor", "TungstenReplicatorChecker")
                + "db2 notification.serviceName=demo notificationArgs.applied_latency=1.25")
                .isEmpty());
        // One about an unknown data source is dropped; one without a latency keeps the last.
        assertTrue(cmd(STATUS + "db9 notificationArgs.applied_latency=9").isEmpty());
        assertTrue(cmd(STATUS + "db2 notificationArgs.epoch_number=3").isEmpty());
        // Waits for epoch 3 from the last notice. The latency check then shows that the 1.25
        // survived a notice without a latency, and names shows db9 was never added.
        waitFor("db2 high water", () -> "3".equals(ds("db2", "highWaterEpoch")), 5000);
        assertEquals("1.25", ds("db2", "appliedLatency"));
        assertEquals("[db1, db2]", names());
    }

    @Test
    public void lostManagerPutsServiceOnHoldThenOfflineAndItsReturnBringsItBack() throws Exception
    {
        // Killing the process closes the link at once, so loss is noticed without waiting for the
        // keep-alive.
        manager.destroyForcibly().waitFor();
        waitFor("service on hold", () -> service().isOnHold(), 3000);
        SQLException e = assertThrows(SQLException.class, () -> readPort(RO));
        assertTrue(e.getMessage(), e.getMessage().contains("Data service demo currently offline"));
        // Only the data service is held; the router itself stays online.
        assertTrue(RouterManager.getInstance().isOnline());
        // A held service turns offline within 6 s if no manager returns.
        waitFor("service offline", () -> service().isOffline(), 6000);
        startManager();
        waitFor("service online", () -> service().isOnline(), 5000);
        assertEquals(3308, readPort(RO));
    }

    @Test
    public void silentManagerIsLostAfterTheKeepAliveTimeoutAndFoundAgain() throws Exception
    {
        // STOP keeps the socket open but silent, so only the keep-alive timeout can reveal the
        // loss. The finally block resumes the process so later tests have a live manager.
        signalManager("STOP");
        try
        {
            waitFor("service on hold", () -> service().isOnHold(), 6000);
        }
        finally
        {
            signalManager("CONT");
        }
        waitFor("service online", () -> service().isOnline(), 8000);
        assertEquals(":ONLINE", cmd("s").getString("result"));
    }

    @Test
    public void inMaintenanceModeALostManagerLeavesTheServiceOnline() throws Exception
    {
        assertTrue(cmd("a maintenanceMode=maintenance").isEmpty());
        manager.destroyForcibly().waitFor();
        // Without maintenance mode the service would be OFFLINE by now.
        Thread.sleep(2500);
        assertTrue(service().isOnline());
        assertEquals(3308, readPort(RO));
    }

    @Test
    public void sessionStatisticsThenQuitIsAcknowledgedAndClientReconnects() throws Exception
    {
        // Opens a session first, so the statistics reply has something to report.
        readPort(RO);
        assertNotNull(cmd("t serviceName=demo").getString("activeSessions"));
        int before = connects.get();
        assertTrue(cmd("q").isEmpty());
        // A clean quit is no manager loss: the service is never put on hold.
        waitFor("reconnection", () -> {
            assertTrue(service().isOnline());
            return connects.get() > before;
        }, 5000);
        assertEquals(":ONLINE", cmd("s").getString("result"));
    }

    @Test
    public void failingCommandsGetAnErrorReplyAndTheLinkStaysUp() throws Exception
    {
        int before = connects.get();
        // The reply to an unknown command, to "n" while online and to a removal naming an unknown
        // source each carry an error key.
        String error = cmd("x").getString("error");
        assertTrue(error, error.contains("unknown command x (UNKNOWN(x))"));
        error = cmd("n").getString("error");
        assertTrue(error, error.contains("INVALID EVENT FOR STATE [ONLINE]"));
        error = cmd("r serviceName=demo dsToRemove=@db2 dsToRemove.name=db9").getString("error");
        assertTrue(error, error.contains("'db9' not found"));
        assertEquals(":ONLINE", cmd("s").getString("result"));
        assertEquals("[db1, db2]", names());
        // An unchanged count shows none of the errors dropped the link.
        assertEquals(before, connects.get());
    }

    @Test
    public void removedDataSourceIsNoLongerChosen() throws Exception
    {
        assertEquals(3308, readPort(RO));
        // db2 is restored for the next test by the "c" in cleanClusterView.
        assertTrue(cmd("r serviceName=demo dsToRemove=@db2").isEmpty());
        assertEquals("[db1]", names());
        assertEquals(3307, readPort(RO));
    }

    @Test
    public void traceVectorFailsCommandsAndAFailSafeFailureTakesRouterOffline() throws Exception
    {
        // T switches on one vector, E enables tracing as a whole, and L lists the vectors; with
        // both on, commands fail with a simulated error.
        String result = cmd("T vectorPath=router/command/2 enableFlag=true").getString("result");
        assertTrue(result, result.startsWith("router/command/2 enabled"));
        assertTrue(cmd("E enableFlag=true").getString("result").startsWith("trace enabled=true"));
        assertTrue(cmd("L").getString("result").contains("router/command/2 enabled"));
        String error = cmd("u serviceName=demo dsToUpdate=@db2 dsToUpdate.isAvailable=false")
                .getString("error");
        assertTrue(error, error.contains("Simulating an error executing UPDATE_DS"));
        // The failed update left db2 available.
        assertEquals("true", ds("db2", "isAvailable"));
        assertTrue(RouterManager.getInstance().isOnline());
        // With failSafe, a failed command also takes the router offline and resets its view.
        error = cmd("c failSafe=true").getString("error");
        assertTrue(error, error.contains("Simulating an error executing CONFIGURE"));
        assertEquals(":OFFLINE", cmd("s").getString("result"));
        assertEquals("[]", names());
        // R resets every vector, so no line shows " enabled -"; "c" then succeeds and loads db1
        // and db2 again.
        assertFalse(cmd("R").getString("result").contains(" enabled -"));
        assertTrue(cmd("c").isEmpty());
        assertEquals("[db1, db2]", names());
    }
}
