package org.soltavex.myosotis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.soltavex.tungsten.common.cluster.resource.DataSource;
import com.soltavex.tungsten.common.cluster.resource.DatabaseConnection;
import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.router.jdbc.TSRDriver;
import com.soltavex.tungsten.router.manager.RouterManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the connector as App does, with three listener files: one that authorizes no address
 * the tests connect from, and two in bridge mode (RO_RELAXED byte by byte, RW_STRICT buffered).
 * Start errors are checked on App run as a separate process.
 */
public class AppTest
{
    private static final String DIR = "src/test/resources/connector/";

    @BeforeClass
    public static void startConnector() throws Exception
    {
        System.setProperty("router.properties", "src/test/resources/router-connector.properties");
        System.setProperty("router.listeners.start", "false");
        App.main(new String[]{DIR + "unauthorized.properties", DIR + "bridge-ro.properties",
                DIR + "bridge-rw.properties"});
        Map<String, TungstenProperties> sources = new HashMap<String, TungstenProperties>();
        sources.put("db1", dataSource("db1", "master", 3307));
        sources.put("db2", dataSource("db2", "slave", 3308));
        Map<String, Map<String, TungstenProperties>> map = new HashMap<String, Map<String, TungstenProperties>>();
        map.put("demo", sources);
        RouterManager.getInstance().setClusterMap(map);
    }

    @Test
    public void startErrorsLogTheReasonAndExitWithOne() throws Exception
    {
        assertExit(1, "Please supply at least one configuration file!");
        assertExit(1, "Unable to load the configuration from " + DIR + "missing.properties: "
                + "java.io.FileNotFoundException", DIR + "missing.properties");
        // A good file before a bad one starts nothing either.
        assertExit(1, "java.lang.ClassNotFoundException: org.soltavex.myosotis.analyzer.NoSuchAnalyzer",
                DIR + "bridge-rw.properties", DIR + "bad-analyzer.properties");
    }

    @Test
    public void aDriverThatCannotStartExitsWithTwo() throws Exception
    {
        assertExit(2, "Please fix the above error and restart the connector",
                "-Drouter.properties=" + DIR + "missing-router.properties", DIR + "bridge-rw.properties");
    }

    @Test
    public void aHostNotInTheAuthorizedHostsIsRefusedAndDisconnected() throws Exception
    {
        SQLException e = assertThrows(SQLException.class, () -> connect(13403));
        assertTrue(e.getMessage(), e.getMessage().startsWith("The host at address 127.0.0.1 is "
                + "not explicitly authorized\nto connect to MySQL. Check the file "
                + "target/test-classes/connector/unauthorized_hosts"));

        try (Socket socket = new Socket("127.0.0.1", 13403))
        {
            socket.setSoTimeout(5000);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] greeting = readPacket(in);
            assertEquals(10, greeting[0]);
            // Any answer to the greeting gets the error, as packet 2, then the end of the stream.
            socket.getOutputStream().write(new byte[]{1, 0, 0, 1, 0});
            byte[] header = new byte[4];
            in.readFully(header);
            assertEquals(2, header[3]);
            byte[] error = new byte[(header[0] & 0xff) | (header[1] & 0xff) << 8];
            in.readFully(error);
            assertEquals(0xff, error[0] & 0xff);
            assertEquals(1130, (error[1] & 0xff) | (error[2] & 0xff) << 8);
            assertEquals("#HY000The host at address 127.0.0.1", new String(error, 3, 35,
                    StandardCharsets.UTF_8));
            assertEquals(-1, in.read());
        }
    }

    @Test
    public void bridgeModeRelaysTheDataSourceTheQoSPicks() throws Exception
    {
        // The greeting is the database server's own, not the connector's.
        try (Socket socket = new Socket("127.0.0.1", 13404))
        {
            socket.setSoTimeout(5000);
            String greeting = new String(readPacket(new DataInputStream(socket.getInputStream())),
                    StandardCharsets.ISO_8859_1);
            assertTrue(greeting, greeting.contains("MariaDB") && !greeting.contains("myosotis"));
        }
        try (Connection c = connect(13404))
        {
            assertEquals(3308, port(c));
            assertEquals(1, bridged("db2"));
        }
        try (Connection c = connect(13405))
        {
            assertEquals(3307, port(c));
            // More than one buffer each way
            char[] big = new char[100000];
            Arrays.fill(big, 'x');
            ResultSet rs = c.createStatement().executeQuery("SELECT LENGTH('" + new String(big)
                    + "'), REPEAT('x', 100000)");
            rs.next();
            assertEquals(100000, rs.getInt(1));
            assertEquals(new String(big), rs.getString(2));
            assertEquals(1, bridged("db1"));
        }
        // Once the client has gone, each bridge gives its data source connection back.
        for (long end = System.currentTimeMillis() + 5000; bridged("db1") + bridged("db2") > 0;)
        {
            assertTrue("bridged connections left open", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** Runs App in a process of its own and checks its exit status and what it logged. */
    private static void assertExit(int status, String logged, String... args) throws Exception
    {
        List<String> command = new ArrayList<String>(Arrays.asList(new File(System
                .getProperty("java.home"), "bin/java").getPath(), "-cp", System
                .getProperty("java.class.path"), "-Drouter.listeners.start=false"));
        int i = 0;
        for (; i < args.length && args[i].startsWith("-D"); i++)
            command.add(args[i]);
        command.add(App.class.getName());
        command.addAll(Arrays.asList(args).subList(i, args.length));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        try
        {
            String output = new String(process.getInputStream().readAllBytes(),
                    StandardCharsets.UTF_8);
            assertTrue("App still running", process.waitFor(20, TimeUnit.SECONDS));
            assertEquals(output, status, process.exitValue());
            assertTrue(output, output.contains(logged));
        }
        finally
        {
            process.destroyForcibly();
        }
    }

    private static Connection connect(int port) throws SQLException
    {
        Properties info = new Properties();
        info.setProperty("user", "app");
        info.setProperty("password", "secret");
        for (int attempt = 0;; attempt++)
        {
            try
            {
                return new com.mysql.cj.jdbc.Driver().connect("jdbc:mysql://127.0.0.1:" + port
                        + "/test?connectTimeout=5000", info);
            }
            catch (SQLException e)
            {
                // The listeners of App bind on their own threads.
                if (attempt == 50 || !String.valueOf(e.getCause()).contains("ConnectException"))
                    throw e;
            }
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
                throw new SQLException(e);
            }
        }
    }

    private static int port(Connection c) throws SQLException
    {
        ResultSet rs = c.createStatement().executeQuery("SELECT @@port");
        rs.next();
        return rs.getInt(1);
    }

    /** Counts the bridged connections the data source holds. */
    private static int bridged(String ds) throws Exception
    {
        DataSource source = TSRDriver.getInstance().getDataSourceMap("demo").get(ds);
        int count = 0;
        synchronized (source.getActiveConnections())
        {
            for (DatabaseConnection c : source.getActiveConnections())
                if (c.getType() == DatabaseConnection.ConnectionType.BRIDGED)
                    count++;
        }
        return count;
    }

    private static byte[] readPacket(DataInputStream in) throws Exception
    {
        byte[] header = new byte[4];
        in.readFully(header);
        byte[] payload = new byte[(header[0] & 0xff) | (header[1] & 0xff) << 8
                | (header[2] & 0xff) << 16];
        in.readFully(payload);
        return payload;
    }

    private static TungstenProperties dataSource(String name, String role, int port)
    {
        TungstenProperties p = new TungstenProperties();
        p.setString("name", name);
        p.setString("dataServiceName", "demo");
        p.setString("role", role);
        p.setString("driver", "com.mysql.jdbc.Driver");
        p.setString("url", "jdbc:mysql://127.0.0.1:" + port + "/");
        p.setString("isAvailable", "true");
        return p;
    }
}
