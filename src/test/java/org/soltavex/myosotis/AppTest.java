package org.soltavex.myosotis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.soltavex.myosotis.ConnectorTestSupport.DIR;
import static org.soltavex.myosotis.ConnectorTestSupport.connect;
import static org.soltavex.myosotis.ConnectorTestSupport.readPacket;
import static org.soltavex.myosotis.ConnectorTestSupport.string;

import com.soltavex.tungsten.common.cluster.resource.DataSource;
import com.soltavex.tungsten.common.cluster.resource.DatabaseConnection;
import com.soltavex.tungsten.router.jdbc.TSRDriver;

import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the connector through App.main with three listener files: one that authorizes no
 * address the tests connect from (13403), and two in bridge mode, RO_RELAXED byte by byte
 * (13404) and RW_STRICT buffered (13405). Start errors are checked on App run in a process of its
 * own.
 */
public class AppTest
{
    /**
     * Loading the driver class must follow startRouter, which sets the router system properties.
     * Listener threads bind asynchronously, which is why connect() retries refused connections.
     */
    @BeforeClass
    public static void startConnector() throws Exception
    {
        ConnectorTestSupport.startRouter();
        App.main(new String[]{DIR + "unauthorized.properties", DIR + "bridge-ro.properties",
                DIR + "bridge-rw.properties"});
    }

    @Test
    public void startErrorsLogTheReasonAndExitWithOne() throws Exception
    {
        assertExit(1, "Please supply at least one configuration file!");
        // A good file before a bad one starts nothing either.
        assertExit(1, "Unable to load the configuration from " + DIR + "bad-analyzer.properties: "
                + "java.lang.ClassNotFoundException: org.soltavex.myosotis.analyzer.NoSuchAnalyzer",
                DIR + "bridge-rw.properties", DIR + "bad-analyzer.properties");
    }

    @Test
    public void aDriverThatCannotStartExitsWithTwo() throws Exception
    {
        // The leading -D argument becomes a JVM option of the child process, so router.properties
        // points at a file that does not exist.
        assertExit(2, "Unable to instantiate router: Cannot read router configuration " + DIR
                + "missing-router.properties", "-Drouter.properties=" + DIR
                + "missing-router.properties", DIR + "bridge-rw.properties");
    }

    @Test
    public void aHostNotInTheAuthorizedHostsIsRefusedAndDisconnected() throws Exception
    {
        // Port 13403 is the listener whose authorized hosts leave out 127.0.0.1.
        SQLException e = assertThrows(SQLException.class, () -> connect(13403, "app", "secret", ""));
        assertTrue(e.getMessage(), e.getMessage().startsWith("The host at address 127.0.0.1 is "
                + "not explicitly authorized\nto connect to MySQL. Check the file "
                + "target/test-classes/connector/unauthorized_hosts"));

        try (Socket socket = new Socket("127.0.0.1", 13403))
        {
            socket.setSoTimeout(5000);
            InputStream in = socket.getInputStream();
            // The server greeting comes first; its first payload byte is protocol version 10.
            assertEquals(10, readPacket(in)[0]);
            // Any answer to the greeting gets the error, then the end of the stream.
            socket.getOutputStream().write(new byte[]{1, 0, 0, 1, 0});
            byte[] error = readPacket(in);
            assertEquals(0xff, error[0] & 0xff);
            // The error code is two bytes, little-endian, after the 0xff marker.
            assertEquals(1130, (error[1] & 0xff) | (error[2] & 0xff) << 8);
            assertEquals("#HY000The host at address 127.0.0.1", new String(error, 3, 35,
                    StandardCharsets.UTF_8));
            assertEquals(-1, in.read());
        }
    }

    @Test
    public void bridgeModeRelaysTheDataSourceTheQoSPicks() throws Exception
    {
        // Counted from what is there, so that a bridge another test left is no matter
        int slave = bridged("db2"), master = bridged("db1");
        // The greeting is the database server's own, not the connector's.
        try (Socket socket = new Socket("127.0.0.1", 13404))
        {
            socket.setSoTimeout(5000);
            InputStream in = socket.getInputStream();
            String greeting = new String(readPacket(in), StandardCharsets.ISO_8859_1);
            // ISO-8859-1 maps every byte to a char, so the binary parts of the greeting cannot
            // fail to decode.
            assertTrue(greeting, greeting.contains("MariaDB") && !greeting.contains("myosotis"));
            // A bad answer makes the server close the link.
            socket.getOutputStream().write(new byte[]{1, 0, 0, 1, 0});
            assertEquals(0xff, readPacket(in)[0] & 0xff);
        }
        // The bridge of the raw socket must have returned its connection before the counts below
        // are compared.
        waitForBridges(master + slave);
        try (Connection c = connect(13404, "app", "secret", ""))
        {
            assertEquals("3308", string(c, "SELECT @@port"));
            // RO_RELAXED on 13404 went to the slave, so only db2 gained a bridge while this client
            // is open.
            assertEquals(slave + 1, bridged("db2"));
        }
        try (Connection c = connect(13405, "app", "secret", ""))
        {
            assertEquals("3307", string(c, "SELECT @@port"));
            // More than one buffer each way
            char[] big = new char[100000];
            Arrays.fill(big, 'x');
            ResultSet rs = c.createStatement().executeQuery("SELECT LENGTH('" + new String(big)
                    + "'), REPEAT('x', 100000)");
            rs.next();
            assertEquals(100000, rs.getInt(1));
            assertEquals(new String(big), rs.getString(2));
            // RW_STRICT on 13405 went to the master, db1.
            assertEquals(master + 1, bridged("db1"));
        }
        waitForBridges(master + slave);
    }

    @Test
    public void aBridgeEndsWhenTheServerDropsTheLink() throws Exception
    {
        int before = bridged("db1") + bridged("db2");
        try (Connection c = connect(13405, "app", "secret", ""))
        {
            // The server drops the link once it has been idle for a second; the client's goes
            // with it.
            c.createStatement().execute("SET SESSION wait_timeout = 1");
            // The count falls back only once the server has closed the idle link and the bridge
            // has given its connection back.
            waitForBridges(before);
            assertThrows(SQLException.class, () -> string(c, "SELECT 1"));
        }
    }

    /** Runs App in a process of its own and checks its exit status and what it logged. */
    private static void assertExit(int status, String logged, String... args) throws Exception
    {
        List<String> command = new ArrayList<String>(Arrays.asList(new File(System
                .getProperty("java.home"), "bin/java").getPath(), "-cp", System
                .getProperty("java.class.path"), "-Drouter.listeners.start=false"));
        int i = 0;
        // Leading -D arguments go before the main class as JVM options; the rest are App's
        // arguments.
        for (; i < args.length && args[i].startsWith("-D"); i++)
            command.add(args[i]);
        command.add(App.class.getName());
        command.addAll(Arrays.asList(args).subList(i, args.length));
        // Merging stderr into stdout captures the log whichever stream it goes to.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        try
        {
            // Reading to the end before waitFor keeps the child from blocking on a full output
            // pipe.
            String output = new String(process.getInputStream().readAllBytes(),
                    StandardCharsets.UTF_8);
            assertTrue("App still running", process.waitFor(20, TimeUnit.SECONDS));
            assertEquals(output, status, process.exitValue());
            assertTrue(output, output.contains(logged));
        }
        finally
        {
            // Kills the child if an assertion fails before it has exited.
            process.destroyForcibly();
        }
    }

    /** Counts the bridged connections the data source holds. */
    private static int bridged(String ds) throws Exception
    {
        DataSource source = TSRDriver.getInstance().getDataSourceMap("demo").get(ds);
        int count = 0;
        // Connector threads change this collection while the tests run; iteration holds its lock.
        synchronized (source.getActiveConnections())
        {
            for (DatabaseConnection c : source.getActiveConnections())
                if (c.getType() == DatabaseConnection.ConnectionType.BRIDGED)
                    count++;
        }
        return count;
    }

    /** Once its client has gone, a bridge gives its data source connection back. */
    private static void waitForBridges(int count) throws Exception
    {
        // Polls every 50 ms for up to 5 s until no more than count bridges remain in db1 and db2
        // together.
        for (long end = System.currentTimeMillis() + 5000; bridged("db1") + bridged("db2") > count;)
        {
            assertTrue("bridged connections left open", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
