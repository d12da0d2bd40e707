/*
 * Runs integration tests over JDBC and raw sockets against two listeners: login against the user
 * map, results and errors, EOF packets for an old-style client, routing of reads to the master on
 * 3307 or the slave on 3308, regex rules, server-prepared statements, tungsten commands and SHOW
 * SLAVE STATUS. The user map file and the listener settings are shared state that every test may
 * change, so the @After step rewrites the map and resets the settings through the 13401 listener.
 * Tables made through the connector land on the master and are dropped there once all tests have
 * run.
 */
package org.soltavex.myosotis.protocol.mysql;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.soltavex.myosotis.ConnectorTestSupport.DIR;
import static org.soltavex.myosotis.ConnectorTestSupport.connect;
import static org.soltavex.myosotis.ConnectorTestSupport.query;
import static org.soltavex.myosotis.ConnectorTestSupport.readPacket;
import static org.soltavex.myosotis.ConnectorTestSupport.string;

import com.soltavex.tungsten.common.mysql.MySQLPacket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.soltavex.myosotis.ConnectorTestSupport;
import org.soltavex.myosotis.ServerThread;
import org.soltavex.myosotis.configuration.Configuration;

/**
 * Talks to two connector listeners started in this JVM as App starts them: 13401 with the
 * default request analyzer, 13402 with the regex one. Their user map (app, no direct reads) is
 * rewritten by some tests and put back after each.
 */
public class MySQLProtocolHandlerTest
{
    /**
     * The copy under target/test-classes, which the listeners read; tests rewrite it through
     * writeUserMap.
     */
    private static final File USER_MAP = new File("target/test-classes/connector/user.map");
    /**
     * The map as it was before any test ran, read once and written back after each test.
     */
    private static byte[]     userMap;

    @BeforeClass
    public static void startConnector() throws Exception
    {
        // The router and the demo cluster map must exist before the listeners start, since they
        // route through it.
        ConnectorTestSupport.startRouter();
        userMap = Files.readAllBytes(USER_MAP.toPath());
        // Each listener binds on its own thread, so the first connect may be refused; connect
        // retries that case.
        for (String file : new String[]{"handler", "regex"})
            Executors.newSingleThreadExecutor().execute(new ServerThread(new Configuration(DIR
                    + file + ".properties")));
    }

    @After
    public void restoreUserMapAndSettings() throws Exception
    {
        // writeUserMap also moves the modification time, so the listener reloads the original map
        // before the next login.
        writeUserMap(new String(userMap, StandardCharsets.UTF_8));
        try (Connection c = connect(13401, "app", "secret", ""))
        {
            // These settings belong to the listener, not the connection, so a value a test set
            // would carry over into later tests.
            string(c, "tungsten connector usesmartscale=false");
            string(c, "tungsten connector showrelativeslavestatus=false");
        }
    }

    @AfterClass
    public static void dropTables() throws Exception
    {
        // Connects to the master directly, bypassing the connector.
        try (Connection c = connect(3307, "app", "secret", ""))
        {
            c.createStatement().execute("DROP TABLE IF EXISTS handler_test_rows, handler_test_stmt");
        }
    }

    @Test
    public void loginChecksTheUserMapAsItIsAtEachLogin() throws Exception
    {
        // The map as shipped lets app in, so each later denial comes from a rewritten map.
        connect(13401, "app", "secret", "").close();
        assertDenied("app", "wrong", "Access denied for user 'app'@'127.0.0.1' (using password: YES)");
        assertDenied("nosuch", "secret", "Access denied for user 'nosuch'");
        // Only user other is listed now, so app is refused even with its right password.
        writeUserMap("other secret demo\n");
        assertDenied("app", "secret", "Access denied for user 'app'");
        // A script gives the map, here more of it than a pipe holds.
        writeUserMap("@script sh -c 'yes \"# filler\" | head -n 10000; echo app secret demo'\n");
        // The longer socket timeout leaves the login time while the script writes its 10000 lines.
        connect(13401, "app", "secret", "&socketTimeout=10000").close();
    }

    @Test
    public void userMapHostsMatchTheClientAddressOrNameAndOtherPluginsAreSwitched() throws Exception
    {
        // An empty password is reported as "using password: NO".
        assertDenied("app", "", "Access denied for user 'app'@'127.0.0.1' (using password: NO)");
        writeUserMap("app@127.0.0.2 secret demo\n");
        assertDenied("app", "secret", "Access denied for user 'app'");
        writeUserMap("app@127.0.0.2 secret demo\napp@localhost secret demo\n");
        // The second entry names the client by host name instead of address and lets it in.
        connect(13401, "app", "secret", "").close();
        // The client starts with another plugin; the listener switches it and the login still
        // succeeds.
        connect(13401, "app", "secret", "&defaultAuthenticationPlugin=caching_sha2_password").close();
    }

    @Test
    public void queriesAnswerResultSetsUpdateCountsAndErrors() throws Exception
    {
        try (Connection c = connect(13401, "app", "secret", ""))
        {
            Statement s = c.createStatement();
            s.execute("DROP TABLE IF EXISTS handler_test_rows");
            s.execute("CREATE TABLE handler_test_rows (id INT AUTO_INCREMENT PRIMARY KEY, "
                    + "name VARCHAR(20), amount DECIMAL(6,2), born DATE, data BLOB)");
            // On the fresh table the generated key is 1, read back just below.
            assertEquals(1, s.executeUpdate("INSERT INTO handler_test_rows (name, amount, born, data)"
                    + " VALUES ('ann', 12.50, '2001-02-03', x'00ff')", Statement.RETURN_GENERATED_KEYS));
            assertEquals("1", column(s.getGeneratedKeys(), 1));
            assertEquals(2, s.executeUpdate("INSERT INTO handler_test_rows (name) VALUES ('bob'), ('cy')"));
            // A statement that changes no rows still answers with an update count, here 0.
            assertEquals(0, s.executeUpdate("DELETE FROM handler_test_rows WHERE id > 9"));
            ResultSet rs = s.executeQuery("SELECT * FROM handler_test_rows ORDER BY id");
            // The column type comes through from the server's column definition unchanged.
            assertEquals(Types.DECIMAL, rs.getMetaData().getColumnType(3));
            assertTrue(rs.next());
            assertEquals(1, rs.getInt(1));
            assertEquals("ann", rs.getString(2));
            assertEquals(new BigDecimal("12.50"), rs.getBigDecimal(3));
            assertEquals(Date.valueOf("2001-02-03"), rs.getDate(4));
            assertArrayEquals(new byte[]{0, (byte) 0xff}, rs.getBytes(5));
            // Skips bob's row to reach cy's, whose amount and data were never set and so come back
            // as SQL NULL.
            assertTrue(rs.next() && rs.next());
            assertEquals("cy", rs.getString(2));
            assertNull(rs.getBigDecimal(3));
            assertNull(rs.getBytes(5));
            assertFalse(rs.next());

            // The server's error code and SQL state reach the client unchanged.
            SQLException e = assertThrows(SQLException.class, () -> s.execute("SELEC 1"));
            assertEquals(1064, e.getErrorCode());
            assertEquals("42000", e.getSQLState());
            // Both a use statement and setCatalog change the default database that DATABASE()
            // reports.
            s.execute("use mysql");
            assertEquals("mysql", string(c, "SELECT DATABASE()"));
            c.setCatalog("test");
            assertEquals("test", string(c, "SELECT DATABASE()"));
            assertTrue(c.isValid(5));
        }
    }

    @Test
    public void aClientWithoutDeprecateEOFGetsEOFPackets() throws Exception
    {
        try (Socket socket = new Socket("127.0.0.1", 13401))
        {
            socket.setSoTimeout(5000);
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            // The greeting payload has the protocol version at index 0, then the server version up
            // to a zero byte, where at stops.
            byte[] greeting = readPacket(in);
            int at = 1;
            while (greeting[at] != 0)
                at++;
            byte[] scramble = new byte[20];
            // After the zero byte: 4 bytes of connection id, then 8 scramble bytes at at+5; then a
            // filler byte, capabilities, charset, status, more capabilities, the auth data length
            // and 10 reserved bytes put the other 12 at at+32.
            System.arraycopy(greeting, at + 5, scramble, 0, 8);
            System.arraycopy(greeting, at + 32, scramble, 8, 12);
            // mysql_native_password: token = SHA1(password) XOR SHA1(scramble followed by
            // SHA1(SHA1(password))).
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            byte[] stage1 = sha.digest("secret".getBytes(StandardCharsets.UTF_8));
            byte[] stage2 = sha.digest(stage1);
            sha.update(scramble);
            byte[] token = sha.digest(stage2);
            for (int i = 0; i < token.length; i++)
                token[i] ^= stage1[i];
            // CLIENT_CONNECT_WITH_DB, CLIENT_PROTOCOL_41 and CLIENT_SECURE_CONNECTION only
            ByteArrayOutputStream login = new ByteArrayOutputStream();
            // Capabilities 0x8208 little-endian (0x0008, 0x0200, 0x8000), then max packet size
            // 0x01000000, then charset 33.
            login.write(new byte[]{0x08, (byte) 0x82, 0, 0, 0, 0, 0, 1, 33});
            // 23 reserved zero bytes end the fixed part of the login packet.
            login.write(new byte[23]);
            login.write("app\0".getBytes(StandardCharsets.US_ASCII));
            // CLIENT_SECURE_CONNECTION sends the 20-byte token prefixed by its length.
            login.write(token.length);
            login.write(token);
            login.write("test\0".getBytes(StandardCharsets.US_ASCII));
            // Sequence 1 because the greeting used 0.
            send(out, 1, login.toByteArray());
            // An OK packet starts with 0.
            assertEquals(0, readPacket(in)[0]);

            // Command byte 3 is COM_QUERY; each new command restarts the sequence at 0.
            send(out, 0, "\3SELECT NULL, 'x'".getBytes(StandardCharsets.UTF_8));
            // Column count 2, then two column definitions.
            assertArrayEquals(new byte[]{2}, readPacket(in));
            readPacket(in);
            readPacket(in);
            // Without CLIENT_DEPRECATE_EOF the definitions end with an EOF packet: 0xfe plus 2
            // bytes of warnings and 2 of status.
            byte[] eof = readPacket(in);
            assertEquals(5, eof.length);
            assertEquals(0xfe, eof[0] & 0xff);
            // The row: 0xfb marks the NULL, then 'x' with length 1.
            assertArrayEquals(new byte[]{(byte) 0xfb, 1, 'x'}, readPacket(in));
            // Rows end with an EOF packet equal to the one after the definitions.
            assertArrayEquals(eof, readPacket(in));
        }
    }

    @Test
    public void readsAndWritesGoWhereHintsDirectReadsAndTransactionsSay() throws Exception
    {
        try (Connection c = connect(13401, "app", "secret", ""))
        {
            // Without SmartScale or a direct entry the QoS is never forced.
            assertEquals("3307", string(c, "SELECT @@port"));
            // The @direct entry sends app's reads to the slave outside transactions.
            writeUserMap("app secret demo\n@direct app\n");
            assertEquals("3308", string(c, "SELECT @@port"));
            assertEquals("3308", string(c, "SHOW VARIABLES LIKE 'port'"));
            // A tungsten use hint overrides the user map and sends this read to the master.
            assertEquals("3307", string(c, "/* tungsten use RW_STRICT */ SELECT @@port"));
            // A hint without a QoS name is rejected instead of ignored.
            SQLException e = assertThrows(SQLException.class,
                    () -> string(c, "/* tungsten use*/ SELECT @@port"));
            assertTrue(e.getMessage(), e.getMessage().startsWith("QoS not found"));
            // A locking read goes to the master despite @direct.
            assertEquals("3307", string(c, "SELECT @@port FROM dual FOR UPDATE"));
            // Inside a transaction reads stay on the master; once it ends and autocommit is back,
            // they return to the slave.
            c.setAutoCommit(false);
            assertEquals("3307", string(c, "SELECT @@port"));
            c.commit();
            c.setAutoCommit(true);
            assertEquals("3308", string(c, "SELECT @@port"));
        }
    }

    @Test
    public void regexRulesAreTriedInNameOrderAndOutsideTransactionsOnly() throws Exception
    {
        try (Connection c = connect(13402, "app", "secret", ""))
        {
            // This listener sends a plain read to the slave with no @direct entry; the locking
            // read and the route comment go to the master.
            assertEquals("3308", string(c, "SELECT @@port"));
            assertEquals("3307", string(c, "SELECT @@port FROM dual FOR UPDATE"));
            assertEquals("3307", string(c, "/* route=rw_strict */ SELECT @@port"));
            // Inside a transaction the rules are not applied and the read stays on the master.
            c.setAutoCommit(false);
            assertEquals("3307", string(c, "SELECT @@port"));
            c.commit();
        }
    }

    @Test
    public void regexRulesServeClientsAtOnce() throws Exception
    {
        List<Callable<Object>> clients = new ArrayList<Callable<Object>>();
        // Four clients of 100 reads each share the listener's rules at once; each read must still
        // get the slave.
        for (int i = 0; i < 4; i++)
            clients.add(() -> {
                try (Connection c = connect(13402, "app", "secret", ""))
                {
                    for (int j = 0; j < 100; j++)
                        assertEquals("3308", string(c, "SELECT @@port"));
                }
                return null;
            });
        // invokeAll waits for every client; get rethrows an assertion failure from any of them.
        for (Future<Object> client : Executors.newFixedThreadPool(4).invokeAll(clients))
            client.get();
    }

    @Test
    public void regexRulesAreReadAgainAfterTheirFileWasMissing() throws Exception
    {
        // The rules file the regex listener reads.
        File rules = new File("target/test-classes/connector/regex-rules.properties");
        byte[] original = Files.readAllBytes(rules.toPath());
        try (Connection c = connect(13402, "app", "secret", ""))
        {
            assertEquals("3308", string(c, "SELECT @@port"));
            assertTrue(rules.delete());
            // The rules already read stay in use.
            assertEquals("3308", string(c, "SELECT @@port"));
            // One rule matching every statement with RW_STRICT, so a read landing on 3307 proves
            // the new file was read.
            Files.write(rules.toPath(), "a.regex=.*\na.type=EXACT_MATCH\na.qos=RW_STRICT\n"
                    .getBytes(StandardCharsets.UTF_8));
            assertEquals("3307", string(c, "SELECT @@port"));
        }
        finally
        {
            // Puts the rules back even when an assertion fails, so later tests see them.
            Files.write(rules.toPath(), original);
        }
    }

    @Test
    public void serverPreparedStatementsTakeParametersNullsAndLongData() throws Exception
    {
        // useServerPrepStmts makes Connector/J prepare and execute on the server instead of
        // inlining parameters.
        try (Connection c = connect(13401, "app", "secret", "&useServerPrepStmts=true"))
        {
            c.createStatement().execute("DROP TABLE IF EXISTS handler_test_stmt");
            c.createStatement().execute("CREATE TABLE handler_test_stmt (id INT AUTO_INCREMENT "
                    + "PRIMARY KEY, name VARCHAR(20), note VARCHAR(20), data BLOB, amount DOUBLE, born DATE)");
            PreparedStatement insert = c.prepareStatement("INSERT INTO handler_test_stmt (name, "
                    + "note, data, amount, born) VALUES (?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS);
            // 40000 bytes cycling through every byte value, larger than one buffer.
            byte[] data = new byte[40000];
            for (int i = 0; i < data.length; i++)
                data[i] = (byte) i;
            // A second execution with new long data
            for (byte[] value : new byte[][]{data, {7}})
            {
                insert.setString(1, value == data ? "ann" : "bob");
                insert.setNull(2, Types.VARCHAR);
                insert.setBinaryStream(3, new ByteArrayInputStream(value), value.length);
                // 40000 / 16 = 2500 and 1 / 16 = 0.0625, read back below.
                insert.setDouble(4, value.length / 16.0);
                insert.setDate(5, Date.valueOf(value == data ? "1999-12-31" : "2020-02-29"));
                assertEquals(1, insert.executeUpdate());
                // The generated keys are 1 and then 2, one per execution.
                assertEquals(value == data ? "1" : "2", column(insert.getGeneratedKeys(), 1));
            }

            PreparedStatement select = c.prepareStatement("SELECT note, data, amount, born "
                    + "FROM handler_test_stmt WHERE name = ?");
            select.setString(1, "ann");
            ResultSet rs = select.executeQuery();
            assertTrue(rs.next());
            assertNull(rs.getString(1));
            assertArrayEquals(data, rs.getBytes(2));
            assertEquals(2500, rs.getDouble(3), 0);
            assertEquals(Date.valueOf("1999-12-31"), rs.getDate(4));
            select.setString(1, "bob");
            rs = select.executeQuery();
            assertTrue(rs.next());
            assertArrayEquals(new byte[]{7}, rs.getBytes(2));
            assertEquals(0.0625, rs.getDouble(3), 0);
            assertEquals(Date.valueOf("2020-02-29"), rs.getDate(4));
        }
    }

    @Test
    public void aPreparedReadFollowsTheRoutingOfEachExecution() throws Exception
    {
        // With @direct, app's reads outside transactions go to the slave.
        writeUserMap("app secret demo\n@direct app\n");
        try (Connection c = connect(13401, "app", "secret", "&useServerPrepStmts=true"))
        {
            c.setAutoCommit(false);
            // Adding 0 gives the port; the parameter makes this a server-prepared statement with
            // an execution step.
            PreparedStatement port = c.prepareStatement("SELECT @@port + ?");
            port.setInt(1, 0);
            assertEquals("3307", column(port.executeQuery(), 1));
            c.commit();
            c.setAutoCommit(true);
            // The same statement, prepared once, is routed again on this execution and now reaches
            // the slave.
            assertEquals("3308", column(port.executeQuery(), 1));
        }
    }

    @Test
    public void tungstenCommandsChangeAndListTheListenerSettings() throws Exception
    {
        try (Connection c = connect(13401, "app", "secret", ""))
        {
            // The reply is a one-row result carrying the confirmation text.
            assertEquals("New value \"true\" for usesmartscale",
                    string(c, "tungsten connector usesmartscale=true"));
            // The pattern works like LIKE; each row is a setting name and its value.
            ResultSet rs = query(c, "tungsten show %");
            assertEquals(2, rs.getMetaData().getColumnCount());
            Map<String, String> settings = new HashMap<String, String>();
            while (rs.next())
                settings.put(rs.getString(1), rs.getString(2));
            assertEquals("true", settings.get("UseSmartScale"));
            assertEquals("false", settings.get("DirectReads"));
            assertEquals("13401", settings.get("ServerPort"));
            // useSmart% matches UseSmartScale although the first letter's case differs, and it
            // matches no other setting.
            rs = query(c, "tungsten show useSmart%");
            assertEquals("UseSmartScale", column(rs, 1));
            assertFalse(rs.next());
        }
    }

    @Test
    public void showSlaveStatusRunsTheQueryOfItsFileOnTheSlave() throws Exception
    {
        try (Connection c = connect(13401, "app", "secret", ""))
        {
            // The answer comes from the query of a file run on the slave: its first column names
            // the file, absolute here, and Server_Port shows 3308.
            ResultSet rs = query(c, "SHOW SLAVE STATUS");
            assertEquals("absolute", column(rs, 1));
            assertEquals(3308, rs.getInt("Server_Port"));
            // The SHOW SLAVE STATUS query does not change where plain reads go.
            assertEquals("3307", string(c, "SELECT @@port"));
            string(c, "tungsten connector showRelativeSlaveStatus=true");
            // Lower case with a trailing semicolon is still recognized, and the relative file is
            // used now.
            rs = query(c, "show slave status;");
            assertEquals("relative", column(rs, 1));
            assertEquals(3308, rs.getInt("Server_Port"));
        }
    }

    /** Returns a column of the next row. */
    private static String column(ResultSet rs, int column) throws SQLException
    {
        // Moves the cursor forward, so a caller can then check that no row is left.
        assertTrue(rs.next());
        return rs.getString(column);
    }

    private static void writeUserMap(String text) throws Exception
    {
        // The write could fall in the same second as the last one, which on a coarse file clock
        // would leave the time unchanged; setting it 1 s later always changes it.
        long before = USER_MAP.lastModified();
        Files.write(USER_MAP.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // The map is reloaded when its modification time changes.
        USER_MAP.setLastModified(before + 1000);
    }

    private static void assertDenied(String user, String password, String message)
    {
        // 1045 is the server's access-denied error code.
        SQLException e = assertThrows(SQLException.class, () -> connect(13401, user, password, ""));
        assertEquals(1045, e.getErrorCode());
        assertTrue(e.getMessage(), e.getMessage().startsWith(message));
    }

    private static void send(OutputStream out, int sequence, byte[] payload) throws Exception
    {
        // Writes the payload behind a MySQL header carrying its length and the given sequence
        // number.
        new MySQLPacket().putBytes(payload).write(out, (byte) sequence);
    }
}
