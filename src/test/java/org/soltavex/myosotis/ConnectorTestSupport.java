package org.soltavex.myosotis;

import static org.junit.Assert.assertTrue;

import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.common.mysql.MySQLPacket;
import com.soltavex.tungsten.router.jdbc.TSRDriver;
import com.soltavex.tungsten.router.manager.RouterManager;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * What the connector tests share: the router of router-connector.properties with data service
 * demo (master db1 on 3307, slave db2 on 3308), and a MySQL Connector/J client.
 */
public class ConnectorTestSupport
{
    public static final String DIR = "src/test/resources/connector/";

    /** Starts the router and gives it the cluster map, as a manager would. */
    public static void startRouter() throws Exception
    {
        // These properties must be set before TSRDriver is loaded on the next line.
        System.setProperty("router.properties", "src/test/resources/router-connector.properties");
        // Only the connector listeners of the tests accept clients; the router opens none of its
        // own.
        System.setProperty("router.listeners.start", "false");
        // Loading and initializing the class starts the router.
        Class.forName(TSRDriver.class.getName());
        Map<String, TungstenProperties> sources = new HashMap<String, TungstenProperties>();
        sources.put("db1", dataSource("db1", "master", 3307));
        sources.put("db2", dataSource("db2", "slave", 3308));
        Map<String, Map<String, TungstenProperties>> map = new HashMap<String, Map<String, TungstenProperties>>();
        map.put("demo", sources);
        RouterManager.getInstance().setClusterMap(map);
    }

    /** Properties of an available data source of service demo on a loopback MariaDB server. */
    public static TungstenProperties dataSource(String name, String role, int port)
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

    /**
     * Connects to database test with Connector/J; options start with '&amp;'. Listeners bind on
     * their own threads, so a refused connection is tried again for up to 5 s.
     */
    public static Connection connect(int port, String user, String password, String options)
            throws Exception
    {
        Properties info = new Properties();
        info.setProperty("user", user);
        info.setProperty("password", password);
        // Only a refused connection is retried, 50 times at 100 ms, about 5 s. Other failures,
        // such as access denied, are thrown at once.
        for (int attempt = 0;; attempt++)
        {
            try
            {
                return new com.mysql.cj.jdbc.Driver().connect("jdbc:mysql://127.0.0.1:" + port
                        + "/test?connectTimeout=5000" + options, info);
            }
            catch (SQLException e)
            {
                if (attempt == 50 || !String.valueOf(e.getCause()).contains("ConnectException"))
                    throw e;
            }
            Thread.sleep(100);
        }
    }

    /** Runs a request with execute(), since executeQuery() refuses the tungsten commands. */
    public static ResultSet query(Connection c, String sql) throws SQLException
    {
        Statement statement = c.createStatement();
        // execute() returns true only when the answer is a result set.
        assertTrue(sql, statement.execute(sql));
        return statement.getResultSet();
    }

    /** Returns the last column of the first row. */
    public static String string(Connection c, String sql) throws SQLException
    {
        ResultSet rs = query(c, sql);
        assertTrue(sql, rs.next());
        // Takes the last column so that "SHOW VARIABLES LIKE 'port'" gives the value, not the
        // name.
        return rs.getString(rs.getMetaData().getColumnCount());
    }

    /** Reads one MySQL packet and returns its payload. */
    public static byte[] readPacket(InputStream in) throws Exception
    {
        MySQLPacket packet = MySQLPacket.readPacket(in, false);
        // Only the payload; the 4-byte header is dropped.
        return packet.getBytes(packet.getDataLength());
    }
}
