/*
 * Holds the whole state of one session and moves it through three login states. The caller first
 * passes null to get the greeting, which also fills the scramble the password check needs, then
 * passes each packet read from the socket. processClientPacket rebuilds split requests and hands
 * them to authenticate until login succeeds and to processCommand afterwards; a true result from
 * either means the session must end. Every reply goes through send, which numbers packets from the
 * shared sequence field, and output is flushed once per incoming packet. Prepared statements live
 * in two maps keyed by a per-session id until closed, and close releases them with the router
 * connection.
 */
package org.soltavex.myosotis.protocol.mysql;

import com.mysql.cj.jdbc.JdbcConnection;
import com.soltavex.tungsten.common.cluster.resource.QualityOfService;
import com.soltavex.tungsten.common.cluster.resource.RouterURL;
import com.soltavex.tungsten.common.mysql.MySQLPacket;
import com.soltavex.tungsten.router.jdbc.TSRConnection;
import com.soltavex.tungsten.router.jdbc.TSRDriver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.soltavex.myosotis.EmbeddedPropertyProcessor;
import org.soltavex.myosotis.ServerThread;
import org.soltavex.myosotis.analyzer.AnalyzerResult;
import org.soltavex.myosotis.configuration.ConfigUpdater;
import org.soltavex.myosotis.configuration.Configuration;
import org.soltavex.myosotis.configuration.HostOption;
import org.soltavex.myosotis.configuration.UserMapItem;
import org.soltavex.myosotis.protocol.ProtocolHandler;

/**
 * Speaks the MySQL client/server protocol for one client session: it logs the
 * client in against the user map, then runs each request through the request
 * analyzer and a router connection, and sends back the replies.
 */
public class MySQLProtocolHandler implements ProtocolHandler
{
    private static Logger              logger                   = Logger.getLogger(MySQLProtocolHandler.class);

    // The 5.5.5- prefix is the way MariaDB servers, like the back ends, announce themselves
    private static final String        SERVER_VERSION           = "5.5.5-10.11.0-myosotis";
    /**
     * The only authentication method offered; a known user whose client names another plugin is
     * asked to switch to it.
     */
    private static final String        NATIVE_PASSWORD          = "mysql_native_password";

    // Capability flags
    private static final int           CLIENT_LONG_PASSWORD     = 0x1;
    private static final int           CLIENT_LONG_FLAG         = 0x4;
    private static final int           CLIENT_CONNECT_WITH_DB   = 0x8;
    private static final int           CLIENT_PROTOCOL_41       = 0x200;
    private static final int           CLIENT_TRANSACTIONS      = 0x2000;
    private static final int           CLIENT_SECURE_CONNECTION = 0x8000;
    private static final int           CLIENT_PLUGIN_AUTH       = 0x80000;
    private static final int           CLIENT_DEPRECATE_EOF     = 0x1000000;
    /**
     * Sent in the greeting as its low and high 16-bit halves; of the client's own flags only
     * DEPRECATE_EOF, CONNECT_WITH_DB and PLUGIN_AUTH are read.
     */
    private static final int           CAPABILITIES             = CLIENT_LONG_PASSWORD
                                                                        | CLIENT_LONG_FLAG
                                                                        | CLIENT_CONNECT_WITH_DB
                                                                        | CLIENT_PROTOCOL_41
                                                                        | CLIENT_TRANSACTIONS
                                                                        | CLIENT_SECURE_CONNECTION
                                                                        | CLIENT_PLUGIN_AUTH
                                                                        | CLIENT_DEPRECATE_EOF;

    // Server status flags
    private static final int           SERVER_STATUS_IN_TRANS   = 0x1;
    private static final int           SERVER_STATUS_AUTOCOMMIT = 0x2;

    // Commands
    private static final int           COM_QUIT                 = 0x01;
    private static final int           COM_INIT_DB              = 0x02;
    private static final int           COM_QUERY                = 0x03;
    private static final int           COM_PING                 = 0x0e;
    private static final int           COM_STMT_PREPARE         = 0x16;
    private static final int           COM_STMT_EXECUTE         = 0x17;
    private static final int           COM_STMT_SEND_LONG_DATA  = 0x18;
    private static final int           COM_STMT_CLOSE           = 0x19;
    private static final int           COM_STMT_RESET           = 0x1a;

    // Field types used here beside those of JDBCMySQLTypeConverter: a YEAR
    // parameter is a 2-byte integer, and built columns are strings
    private static final int           TYPE_YEAR                = 13;
    private static final int           TYPE_VAR_STRING          = 0xfd;

    /**
     * Character set ids: CS_UTF8 is announced in the greeting and for built text columns,
     * CS_BINARY for the placeholder parameter definitions of a prepare reply.
     */
    private static final int           CS_UTF8                  = 33;
    private static final int           CS_BINARY                = 63;

    // Login states
    private static final int           AWAITING_HANDSHAKE       = 0;
    private static final int           AWAITING_AUTH_SWITCH     = 1;
    private static final int           LOGGED_IN                = 2;

    /**
     * Must match the whole trimmed request: USE `shop`; gives shop in group 1, while a name
     * holding a space, backquote or semicolon, or any extra words, fails to match and the request
     * is routed instead.
     */
    private static final Pattern       USE_PATTERN              = Pattern.compile(
                                                                        "use\\s+`?([^`;\\s]+)`?\\s*;?",
                                                                        Pattern.CASE_INSENSITIVE);
    /**
     * Only the bare statement, with an optional semicolon, is answered locally; anything longer is
     * routed like any other request.
     */
    private static final Pattern       SHOW_SLAVE_STATUS        = Pattern.compile(
                                                                        "show\\s+slave\\s+status\\s*;?",
                                                                        Pattern.CASE_INSENSITIVE);

    /**
     * Shared by every handler, so each greeting announces a new id; the first greeting in the
     * process announces 1.
     */
    private static final AtomicInteger connectionIds            = new AtomicInteger();
    private static final SecureRandom  random                   = new SecureRandom();

    private final String               fromIp;
    private final String               fromHost;
    private final Configuration        config;
    private final OutputStream         out;

    /**
     * Filled anew by each greeting and used by the auth switch request and checkPassword, so a
     * greeting must come before any login packet.
     */
    private final byte[]               scramble                 = new byte[20];
    /**
     * Last sequence number received or sent; -1 makes the greeting packet 0, and a reply to client
     * packet 1 goes out as 2.
     */
    private byte                       sequence                 = -1;
    private int                        state                    = AWAITING_HANDSHAKE;
    /**
     * Non-null only while a request split over full-length packets is being gathered.
     */
    private ByteArrayOutputStream      pendingRequest           = null;
    private boolean                    deprecateEOF             = false;

    private String                     user                     = null;
    /**
     * Empty means no default database; the router URL path after the service name is then empty
     * too.
     */
    private String                     database                 = "";
    /**
     * Found at the handshake and kept across an auth switch, whose answer carries no user name.
     */
    private UserMapItem                userItem                 = null;
    private TSRConnection              connection               = null;
    /**
     * The routing the session falls back to: the analyzer gets a clone of it, persistent analyzer
     * results replace it, and USE sets its database.
     */
    private RouterURL                  currentURL               = null;

    /**
     * Both maps use the same id: statements holds the prepared statement with its parameter state,
     * statementSQL the text needed to route it and prepare it again on each execution.
     */
    private final Map<Integer, PreparedStatementWithParameterInfo> statements = new HashMap<Integer, PreparedStatementWithParameterInfo>();
    private final Map<Integer, String> statementSQL = new HashMap<Integer, String>();
    /**
     * Ids count up from 1 within a session; closing a statement does not free its number.
     */
    private int                        lastStatementId          = 0;

    /**
     * Creates the handler of one client session. Nothing is sent until
     * {@link #processClientPacket(MySQLPacket)} is called with null.
     */
    public MySQLProtocolHandler(String fromIp, String fromHost, int fromPort,
            String toIp, Configuration config, OutputStream out,
            ServerThread serverThread)
    {
        this.fromIp = fromIp;
        this.fromHost = fromHost;
        this.config = config;
        this.out = out;
    }

    /**
     * Sets the sequence number of the last packet received, so that the next
     * reply continues it.
     */
    public void setPacketSequence(byte packetNumber)
    {
        this.sequence = packetNumber;
    }

    /**
     * Sends an error packet refusing the connection.
     */
    public void denyAccess(String message) throws IOException
    {
        // Flushes itself because it is called outside processClientPacket, whose finally block
        // otherwise does the flushing.
        sendError(1130, "HY000", message);
        out.flush();
    }

    /**
     * Handles one packet from the client; null asks for the server greeting.
     * Packets of the maximum length are collected until the request is
     * complete.
     * 
     * @return true when the session is over
     */
    public boolean processClientPacket(MySQLPacket packet) throws IOException
    {
        // The finally block flushes everything written for this packet, also when an exception
        // leaves the method.
        try
        {
            if (packet == null)
            {
                sendGreeting();
                return false;
            }
            // Recording the client's number first lets every reply continue from it.
            setPacketSequence(packet.getPacketNumber());
            // A packet of exactly MAX_DATA_LENGTH bytes means more follow, and the first shorter
            // packet, possibly empty, ends the request; a request exactly MAX_DATA_LENGTH long
            // thus arrives as one full packet plus an empty one.
            boolean multiPacket = pendingRequest != null
                    || packet.getDataLength() == MySQLPacket.MAX_DATA_LENGTH;
            if (multiPacket)
            {
                if (pendingRequest == null)
                    pendingRequest = new ByteArrayOutputStream();
                pendingRequest.write(packet.getBytes(packet.getDataLength()));
                if (packet.getDataLength() == MySQLPacket.MAX_DATA_LENGTH)
                    return false;
                // The rebuilt packet carries the last packet's number, and multiPacket is handed
                // on so query tells the analyzer the request was split.
                packet = new MySQLPacket(packet.getPacketNumber(),
                        pendingRequest.toByteArray());
                pendingRequest = null;
            }
            // Until login completes, every packet is a handshake response or an auth switch
            // answer, never a command.
            if (state != LOGGED_IN)
                return authenticate(packet);
            return processCommand(packet, multiPacket);
        }
        finally
        {
            out.flush();
        }
    }

    /**
     * Releases the prepared statements and the router connection.
     */
    public void close()
    {
        // SQLExceptions while closing are only logged; the statement maps are left as they are.
        for (PreparedStatementWithParameterInfo info : statements.values())
            closeStatement(info);
        if (connection != null)
        {
            try
            {
                connection.close();
            }
            catch (SQLException e)
            {
                logger.warn("Error closing router connection", e);
            }
        }
    }

    private void sendGreeting() throws IOException
    {
        // Each byte lies between 33 and 126, never 0, so neither scramble part can cut short the
        // zero-terminated fields of the greeting.
        for (int i = 0; i < scramble.length; i++)
            scramble[i] = (byte) (33 + random.nextInt(94));
        sequence = -1;
        // Layout: protocol version 10, server version, 4-byte connection id, first 8 scramble
        // bytes and a 0 filler, low capability bits, character set, status, high capability bits,
        // auth data length 21 (20 scramble bytes plus terminator), 10 reserved zeros, the other 12
        // scramble bytes with a terminator, and the plugin name.
        send(new MySQLPacket().putByte(10)
                .putNullTerminatedString(SERVER_VERSION)
                .putInteger(connectionIds.incrementAndGet(), 4)
                .putBytes(Arrays.copyOf(scramble, 8)).putByte(0)
                .putInteger(CAPABILITIES, 2).putByte(CS_UTF8)
                .putInteger(SERVER_STATUS_AUTOCOMMIT, 2)
                .putInteger(CAPABILITIES >>> 16, 2)
                .putByte(scramble.length + 1).putBytes(new byte[10])
                .putBytes(Arrays.copyOfRange(scramble, 8, 20)).putByte(0)
                .putNullTerminatedString(NATIVE_PASSWORD));
    }

    private boolean authenticate(MySQLPacket packet) throws IOException
    {
        byte[] token;
        // An auth switch answer holds nothing but the token, computed from the same scramble.
        if (state == AWAITING_AUTH_SWITCH)
            token = packet.getBytes(packet.getRemainingBytes());
        else
        {
            long flags = packet.getInteger(4);
            deprecateEOF = (flags & CLIENT_DEPRECATE_EOF) != 0;
            packet.getBytes(4 + 1 + 23); // max packet size, charset, filler
            user = packet.getNullTerminatedString();
            // The token is read with a one-byte length prefix; a zero length gives the empty token
            // that checkPassword expects for an empty password.
            token = packet.getBytes(packet.getByte());
            // Database and plugin name are optional trailing fields, read only when the client's
            // flag is set and bytes remain.
            if ((flags & CLIENT_CONNECT_WITH_DB) != 0
                    && packet.getRemainingBytes() > 0)
                database = packet.getNullTerminatedString();
            String plugin = NATIVE_PASSWORD;
            if ((flags & CLIENT_PLUGIN_AUTH) != 0
                    && packet.getRemainingBytes() > 0)
                plugin = packet.getNullTerminatedString();

            // The user map is searched by client IP first, and by host name only when that fails
            // and the name differs from the IP.
            userItem = config.getUserMap().getConfigItem(user, fromIp);
            if (userItem == null && !fromIp.equals(fromHost))
                userItem = config.getUserMap().getConfigItem(user, fromHost);
            // Only a known user is offered the switch; an unknown user falls through and is
            // refused at once.
            if (userItem != null && !NATIVE_PASSWORD.equals(plugin))
            {
                state = AWAITING_AUTH_SWITCH;
                // Auth switch request: 0xfe header, plugin name, the same scramble and a
                // terminator; returning false waits for the client's answer.
                send(new MySQLPacket().putByte(0xfe)
                        .putNullTerminatedString(NATIVE_PASSWORD)
                        .putBytes(scramble).putByte(0));
                return false;
            }
        }
        // Returning true ends the session after the access denied error; the message says YES
        // whenever any token was sent.
        if (userItem == null || !checkPassword(userItem.getPassword(), token))
        {
            sendError(1045, "28000", String.format(
                    "Access denied for user '%s'@'%s' (using password: %s)",
                    user, fromIp, token.length > 0 ? "YES" : "NO"));
            return true;
        }
        // The router connection is opened only after the password check, and a failure to open it
        // also ends the session.
        try
        {
            connection = openConnection();
            currentURL = connection.getURL();
        }
        catch (Exception e)
        {
            logger.warn("Could not open a router connection for user " + user,
                    e);
            sendError(e);
            return true;
        }
        // LOGGED_IN is set only once connection and currentURL exist, so every command can rely on
        // them.
        state = LOGGED_IN;
        sendOK(0, 0);
        return false;
    }

    /**
     * Compares the client's token with SHA1(pwd) XOR SHA1(scramble +
     * SHA1(SHA1(pwd))); an empty password expects an empty token.
     */
    private boolean checkPassword(String password, byte[] token)
            throws IOException
    {
        if (password.isEmpty())
            return token.length == 0;
        try
        {
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            byte[] stage1 = sha.digest(password.getBytes(StandardCharsets.UTF_8));
            byte[] stage2 = sha.digest(stage1);
            // digest resets the MessageDigest, so this computes SHA1 of the scramble followed by
            // stage2, in the order the formula needs.
            sha.update(scramble);
            byte[] expected = sha.digest(stage2);
            for (int i = 0; i < expected.length; i++)
                expected[i] ^= stage1[i];
            // A token of another length, such as an empty one for a non-empty password, compares
            // unequal.
            return MessageDigest.isEqual(expected, token);
        }
        catch (NoSuchAlgorithmException e)
        {
            // Wrapped as IOException so it leaves processClientPacket instead of being answered
            // with an error packet.
            throw new IOException(e);
        }
    }

    /**
     * Opens the router connection for the logged-in user, with the options of
     * the user's map entry and of the client's address.
     */
    private TSRConnection openConnection() throws SQLException
    {
        // The back-end user name and password come from the map entry, not from the login name the
        // client sent.
        StringBuilder url = new StringBuilder("jdbc:t-router://")
                .append(userItem.getDataServiceName()).append('/')
                .append(database).append("?user=")
                .append(userItem.getUserName()).append("&password=")
                .append(userItem.getPassword());
        if (userItem.getPreferredSite() != null)
            url.append("&affinity=").append(userItem.getPreferredSite());
        // SmartScale keeps writes in RW_SESSION only when the URL starts there
        if (config.getUseSmartScale())
            url.append("&qos=").append(QualityOfService.RW_SESSION);
        HostOption hostOption = config.getUserMap().getUrlOptionsForAddress(
                fromIp);
        // A leading ? or & is stripped so the option joins as one more parameter: ?a=1 becomes
        // &a=1.
        if (hostOption != null)
            url.append('&').append(
                    hostOption.getOption().replaceFirst("^[?&]", ""));
        if (logger.isDebugEnabled())
            logger.debug("Opening router connection for user " + user
                    + " from " + fromIp);
        // A null result, which a JDBC driver gives for a URL it does not accept, is turned into
        // SQLException so the login fails with an error packet.
        TSRConnection conn = (TSRConnection) TSRDriver.getInstance().connect(
                url.toString(), new Properties());
        if (conn == null)
            throw new SQLException("Invalid router URL for user " + user);
        return conn;
    }

    private boolean processCommand(MySQLPacket packet, boolean multiPacket)
            throws IOException
    {
        try
        {
            // The first byte is the command; COM_QUIT ends the session with no reply.
            switch (packet.getByte())
            {
                case COM_QUIT :
                    return true;
                case COM_PING :
                    sendOK(0, 0);
                    break;
                case COM_INIT_DB :
                    useDatabase(packet.getNullTerminatedString());
                    break;
                case COM_QUERY :
                    // The request text is always decoded as UTF-8, whatever character set the
                    // client uses.
                    query(new String(packet.getBytes(packet.getRemainingBytes()),
                            StandardCharsets.UTF_8), multiPacket);
                    break;
                case COM_STMT_PREPARE :
                    prepare(new String(packet.getBytes(packet.getRemainingBytes()),
                            StandardCharsets.UTF_8));
                    break;
                case COM_STMT_EXECUTE :
                    execute(packet);
                    break;
                case COM_STMT_SEND_LONG_DATA :
                    sendLongData(packet);
                    break;
                case COM_STMT_CLOSE :
                    // COM_STMT_CLOSE gets no reply; an unknown id leaves both maps unchanged and
                    // passes null to closeStatement.
                    int id = (int) packet.getInteger(4);
                    statementSQL.remove(id);
                    closeStatement(statements.remove(id));
                    break;
                case COM_STMT_RESET :
                    resetStatement((int) packet.getInteger(4));
                    break;
                default :
                    sendError(1047, "08S01", "Unknown command");
            }
        }
        catch (IOException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            if (logger.isDebugEnabled())
                logger.debug("Request failed for user " + user, e);
            sendError(e);
        }
        return false;
    }

    /**
     * Runs a COM_QUERY request: the in-band tungsten commands, SHOW SLAVE
     * STATUS and USE are answered here, anything else is routed and run.
     */
    private void query(String sql, boolean truncated) throws Exception
    {
        String trimmed = sql.trim();
        String lower = trimmed.toLowerCase();
        Matcher use = USE_PATTERN.matcher(trimmed);
        // Commands are matched on the lower-cased text, but the original case is passed on:
        // tungsten connector X becomes connector X.
        if (lower.startsWith("tungsten connector"))
        {
            String message = new ConfigUpdater().setConfigItem(config,
                    trimmed.substring("tungsten ".length()));
            List<String[]> rows = new ArrayList<String[]>();
            rows.add(new String[]{message});
            sendTextResult(new String[]{"Message"}, rows);
        }
        else if (lower.startsWith("tungsten show"))
        {
            // The trailing semicolon is cut before trimming: tungsten show; leaves an empty
            // pattern, which becomes %, and tungsten show abc ; gives abc.
            String pattern = trimmed.substring("tungsten show".length())
                    .replaceFirst(";$", "").trim();
            List<String[]> rows = new ArrayList<String[]>();
            for (Map.Entry<String, String> entry : ConfigUpdater.getConfig(
                    config, pattern.isEmpty() ? "%" : pattern, user)
                    .entrySet())
                rows.add(new String[]{entry.getKey(), entry.getValue()});
            sendTextResult(new String[]{"Variable_name", "Value"}, rows);
        }
        else if (SHOW_SLAVE_STATUS.matcher(trimmed).matches())
        {
            String fileName = config.isShowRelativeSlaveStatus()
                    ? config.getShowSlaveStatusRelativeFilename()
                    : config.getShowSlaveStatusFilename();
            // The file is looked up beside the user map file; when that path has no directory the
            // parent is null, and the name is then taken relative to the working directory.
            File file = new File(new File(config.getUserMap()
                    .getUserMapFileName()).getParentFile(), fileName);
            String showSlaveStatusQuery;
            try
            {
                showSlaveStatusQuery = new String(Files.readAllBytes(file
                        .toPath()), StandardCharsets.UTF_8).trim();
            }
            catch (IOException e)
            {
                // Turning the read failure into SQLException makes processCommand answer it with
                // an error packet rather than end the session.
                throw new SQLException("Unable to read " + file, e);
            }
            // The clone is pointed at RO_RELAXED so the statement runs on a read channel, while
            // currentURL keeps its own routing.
            RouterURL url = (RouterURL) currentURL.clone();
            url.setQoS(QualityOfService.RO_RELAXED);
            connection.updateURL(url, true);
            runStatement(showSlaveStatusQuery);
        }
        else if (use.matches())
            useDatabase(use.group(1));
        else
        {
            route(sql, truncated);
            // A request holding nothing but comments, such as a one line QoS
            // hint, only changes the routing
            if (EmbeddedPropertyProcessor.removeComments(sql).isEmpty())
                sendOK(0, 0);
            else
                runStatement(sql);
        }
    }

    /**
     * Points the router connection at the URL the request analyzer gives for
     * this request. Reads use the user's direct connection URL when there is
     * one. A persistent result becomes the URL of the next requests.
     */
    private void route(String sql, boolean truncated) throws Exception
    {
        // The analyzer is told a transaction is open when the flags show one or show autocommit
        // off: 0x2 gives false, 0x0 and 0x3 give true.
        int status = serverStatus();
        boolean inTx = (status & SERVER_STATUS_IN_TRANS) != 0
                || (status & SERVER_STATUS_AUTOCOMMIT) == 0;
        // A clone is passed so the analyzer cannot change currentURL directly.
        AnalyzerResult result = config.getRequestAnalyzer().analyzeRequest(
                sql, truncated, inTx, (RouterURL) currentURL.clone());
        // With no result, the router connection keeps whatever URL it last had.
        if (result == null)
            return;
        RouterURL url = result.getURL();
        // For reads, the user's direct connection URL for the current database, when the map has
        // one, replaces the analyzer's URL.
        String direct = result.isRead() ? config.getUserMap()
                .getDirectConnectionURLForUser(user, database) : null;
        if (direct != null)
            url = new RouterURL(direct, null);
        connection.updateURL(url, result.isRead());
        // The analyzer's URL, never the direct one, becomes the default of the next requests.
        if (result.isPersistent())
            currentURL = result.getURL();
    }

    private void useDatabase(String db) throws Exception
    {
        // setCatalog runs first, so when it fails currentURL and database keep their old values
        // and the client gets an error.
        connection.setCatalog(db);
        currentURL.setDbname(db);
        database = db;
        sendOK(0, 0);
    }

    private void runStatement(String sql) throws SQLException, IOException
    {
        Statement statement = connection.createStatement();
        try
        {
            // RETURN_GENERATED_KEYS lets sendUpdateResult report an insert id; the finally block
            // closes the statement after its results are sent, even when sending fails.
            if (statement.execute(sql, Statement.RETURN_GENERATED_KEYS))
                sendResultSet(statement.getResultSet(), false);
            else
                sendUpdateResult(statement);
        }
        finally
        {
            statement.close();
        }
    }

    private void sendUpdateResult(Statement statement) throws SQLException,
            IOException
    {
        long insertId = 0;
        ResultSet keys = statement.getGeneratedKeys();
        // Only the first key of the first row is used; parsing through BigInteger keeps the low 64
        // bits of an unsigned key above Long.MAX_VALUE.
        if (keys.next())
            insertId = new BigInteger(keys.getString(1)).longValue();
        keys.close();
        // An update count of -1 is sent as 0 affected rows.
        sendOK(Math.max(statement.getUpdateCount(), 0), insertId);
    }

    private void prepare(String sql) throws Exception
    {
        // Routing first makes the statement get prepared on the channel the analyzer picks for it.
        route(sql, false);
        PreparedStatement ps = connection.prepareStatement(sql,
                Statement.RETURN_GENERATED_KEYS);
        int params = ps.getParameterMetaData().getParameterCount();
        ResultSetMetaData md = null;
        try
        {
            md = ps.getMetaData();
        }
        catch (SQLException e)
        {
            // Columns are then sent with the result of the execution
            if (logger.isDebugEnabled())
                logger.debug("No metadata at prepare for " + sql, e);
        }
        int columns = md == null ? 0 : md.getColumnCount();
        // The id is taken only after preparing succeeded, so a failed prepare consumes none.
        int id = ++lastStatementId;
        statements.put(id, new PreparedStatementWithParameterInfo(ps, params));
        statementSQL.put(id, sql);
        // Reply: status 0, statement id, column count, parameter count, a reserved byte and a
        // warning count of 0, then one placeholder definition per parameter and the column
        // definitions, each block closed by sendEOF.
        send(new MySQLPacket().putByte(0).putInteger(id, 4)
                .putInteger(columns, 2).putInteger(params, 2).putByte(0)
                .putInteger(0, 2));
        if (params > 0)
        {
            for (int i = 0; i < params; i++)
                send(columnDefinition("", "", "?", "", CS_BINARY, 0,
                        TYPE_VAR_STRING, 0x80, 0));
            sendEOF(false);
        }
        if (columns > 0)
        {
            for (int i = 1; i <= columns; i++)
                send(columnDefinition(md, i));
            sendEOF(false);
        }
    }

    private void execute(MySQLPacket packet) throws Exception
    {
        int id = (int) packet.getInteger(4);
        PreparedStatementWithParameterInfo info = statements.get(id);
        if (info == null)
        {
            sendError(1243, "HY000", "Unknown prepared statement handler ("
                    + id + ") given to mysqld_stmt_execute");
            return;
        }
        try
        {
            // An error recorded by sendLongData is reported here instead of running the statement.
            if (info.hadError())
            {
                sendError(info.getError(), "HY000",
                        "Incorrect arguments to mysqld_stmt_execute");
                return;
            }
            // Each execution is routed; the statement is prepared again when
            // the routing moved to another channel
            String sql = statementSQL.get(id);
            route(sql, false);
            // The prepared statement belongs to the channel it was prepared on; when routing now
            // points elsewhere, it is closed and prepared again on the current one.
            if (info.getPreparedStatement().getConnection() != connection
                    .getConnectionInUse().getConnection())
            {
                if (logger.isDebugEnabled())
                    logger.debug("Preparing statement " + id + " again");
                info.getPreparedStatement().close();
                info.preparedStatement = connection.prepareStatement(sql,
                        Statement.RETURN_GENERATED_KEYS);
            }
            packet.getBytes(5); // flags and iteration count
            int params = info.getNumberOfParameters();
            if (params > 0)
            {
                // NULL bitmap of one bit per parameter, rounded up to whole bytes, so 9 parameters
                // take 2 bytes.
                info.setNulls(packet.getBytes((params + 7) / 8));
                // Types follow only when this flag is 1; otherwise those of an earlier execution
                // are used, which clearLongData keeps.
                if (packet.getByte() == 1)
                {
                    for (int i = 0; i < params; i++)
                    {
                        info.setType(i, (byte) packet.getByte());
                        // The high bit of the second byte of each pair marks an unsigned
                        // parameter.
                        info.setUnsigned(i, (packet.getByte() & 0x80) != 0);
                    }
                }
                for (int i = 0; i < params; i++)
                    setParameter(info, i, packet);
            }
            PreparedStatement ps = info.getPreparedStatement();
            if (ps.execute())
                sendResultSet(ps.getResultSet(), true);
            else
                sendUpdateResult(ps);
        }
        finally
        {
            // Long data and values are cleared after every execution, whether it succeeded or not.
            clearLongData(info);
        }
    }

    /**
     * Sets parameter i from its long data or from the binary value in the
     * execute packet, according to the type the client gave.
     */
    private void setParameter(PreparedStatementWithParameterInfo info, int i,
            MySQLPacket packet) throws SQLException
    {
        PreparedStatement ps = info.getPreparedStatement();
        int jdbcType = JDBCMySQLTypeConverter.getJDBCType(info.getType(i));
        // The unsigned flag decides sign extension, so a TINYINT byte 0xff is set as 255 when
        // unsigned and -1 otherwise; long data and NULL parameters take no bytes from the packet,
        // which keeps later values aligned.
        boolean unsigned = info.isUnsigned(i);
        if (info.hasLongData(i))
            setBytesOrString(ps, i + 1, jdbcType, info.getLongData(i));
        else if (info.isNull(i) || jdbcType == Types.NULL)
            ps.setNull(i + 1, jdbcType);
        else if (jdbcType == Types.TINYINT)
            ps.setLong(i + 1, unsigned ? packet.getInteger(1)
                    : (byte) packet.getInteger(1));
        else if (jdbcType == Types.SMALLINT || info.getType(i) == TYPE_YEAR)
            ps.setLong(i + 1, unsigned ? packet.getInteger(2)
                    : (short) packet.getInteger(2));
        else if (jdbcType == Types.INTEGER)
            ps.setLong(i + 1, unsigned ? packet.getInteger(4)
                    : (int) packet.getInteger(4));
        else if (jdbcType == Types.BIGINT)
        {
            long value = packet.getInteger(8);
            // An unsigned value above Long.MAX_VALUE reads as negative and is passed as its
            // decimal text instead, so all 64 one bits give 18446744073709551615.
            if (unsigned && value < 0)
                ps.setBigDecimal(i + 1, new BigDecimal(Long
                        .toUnsignedString(value)));
            else
                ps.setLong(i + 1, value);
        }
        else if (jdbcType == Types.REAL)
            ps.setFloat(i + 1, Float.intBitsToFloat((int) packet.getInteger(4)));
        else if (jdbcType == Types.DOUBLE)
            ps.setDouble(i + 1, Double.longBitsToDouble(packet.getInteger(8)));
        else if (jdbcType == Types.DATE || jdbcType == Types.TIMESTAMP)
        {
            long[] v = new long[7];
            // The length byte is 0, 4, 7 or 11: 0 leaves every part 0, 4 gives year, month and
            // day, 7 adds hour, minute and second, and 11 adds microseconds.
            int length = packet.getByte();
            if (length >= 4)
            {
                v[0] = packet.getInteger(2);
                v[1] = packet.getByte();
                v[2] = packet.getByte();
            }
            for (int j = 3; j < 6 && length >= 7; j++)
                v[j] = packet.getByte();
            if (length >= 11)
                v[6] = packet.getInteger(4);
            ps.setString(i + 1, jdbcType == Types.DATE ? String.format(
                    "%04d-%02d-%02d", v[0], v[1], v[2]) : String.format(
                    "%04d-%02d-%02d %02d:%02d:%02d.%06d", v[0], v[1], v[2],
                    v[3], v[4], v[5], v[6]));
        }
        else if (jdbcType == Types.TIME)
        {
            long[] v = new long[6];
            // The length byte is 0, 8 or 12: 8 brings sign, days, hours, minutes and seconds, 12
            // adds microseconds; days fold into hours, so 1 day and 2 hours print as 26.
            int length = packet.getByte();
            if (length >= 8)
            {
                v[0] = packet.getByte();
                v[1] = packet.getInteger(4);
                for (int j = 2; j < 5; j++)
                    v[j] = packet.getByte();
            }
            if (length >= 12)
                v[5] = packet.getInteger(4);
            ps.setString(i + 1, String.format("%s%d:%02d:%02d.%06d",
                    v[0] == 1 ? "-" : "", v[1] * 24 + v[2], v[3], v[4], v[5]));
        }
        else
            setBytesOrString(ps, i + 1, jdbcType, packet.getBytes((int) packet
                    .getLengthEncodedInteger()));
    }

    /**
     * Sets a value as text when its type is not binary and it is valid UTF-8,
     * as bytes otherwise (clients send byte arrays as strings too).
     */
    private static void setBytesOrString(PreparedStatement ps, int index,
            int jdbcType, byte[] value) throws SQLException
    {
        // The strict decoder throws on malformed input where new String would replace bad bytes,
        // so such values fall through to setBytes.
        if (!isBinary(jdbcType))
        {
            try
            {
                ps.setString(index, StandardCharsets.UTF_8.newDecoder()
                        .decode(ByteBuffer.wrap(value)).toString());
                return;
            }
            catch (CharacterCodingException e)
            {
                // not text
            }
        }
        ps.setBytes(index, value);
    }

    private static boolean isBinary(int jdbcType)
    {
        // BIT counts as binary too, both for parameters and for reading result columns as bytes.
        return jdbcType == Types.BINARY || jdbcType == Types.VARBINARY
                || jdbcType == Types.LONGVARBINARY || jdbcType == Types.BLOB
                || jdbcType == Types.BIT;
    }

    private void sendLongData(MySQLPacket packet)
    {
        // No reply: an error is reported by the next execution
        PreparedStatementWithParameterInfo info = statements.get((int) packet
                .getInteger(4));
        // An index beyond the statement's parameters records an error for the next execution; an
        // unknown statement id is ignored.
        int param = (int) packet.getInteger(2);
        if (info != null && param < info.getNumberOfParameters())
            info.setLongData(param, packet);
        else if (info != null)
            info.setError(1210);
    }

    private void resetStatement(int id) throws Exception
    {
        PreparedStatementWithParameterInfo info = statements.get(id);
        if (info == null)
        {
            sendError(1243, "HY000", "Unknown prepared statement handler ("
                    + id + ") given to mysqld_stmt_reset");
            return;
        }
        // Only values are dropped; the parameter types survive for the next execution.
        clearLongData(info);
        sendOK(0, 0);
    }

    /**
     * Clears the long data, nulls and parameters of a statement but keeps the
     * parameter types, which clients send only when they change.
     */
    private static void clearLongData(PreparedStatementWithParameterInfo info)
            throws SQLException
    {
        byte[] types = info.types;
        boolean[] unsigneds = info.unsigneds;
        info.clearParameters();
        info.types = types;
        info.unsigneds = unsigneds;
    }

    /**
     * Accepts null, which COM_STMT_CLOSE passes for an id it does not know.
     */
    private void closeStatement(PreparedStatementWithParameterInfo info)
    {
        // COM_STMT_CLOSE has no reply, so errors are only logged
        if (info == null)
            return;
        try
        {
            info.getPreparedStatement().close();
        }
        catch (SQLException e)
        {
            logger.warn("Error closing prepared statement", e);
        }
    }

    /**
     * Sends a result set, as text rows or as binary rows of a prepared
     * statement execution.
     */
    private void sendResultSet(ResultSet rs, boolean binary)
            throws SQLException, IOException
    {
        ResultSetMetaData md = rs.getMetaData();
        int count = md.getColumnCount();
        // Indexed from 1 like JDBC columns; slot 0 stays unused.
        int[] jdbcTypes = new int[count + 1];
        send(new MySQLPacket().putLengthEncodedInteger(count));
        for (int i = 1; i <= count; i++)
        {
            jdbcTypes[i] = md.getColumnType(i);
            send(columnDefinition(md, i));
        }
        sendEOF(false);
        // Reused from row to row; every column slot is written again before it is read.
        byte[][] values = new byte[count + 1][];
        while (rs.next())
        {
            MySQLPacket row = new MySQLPacket();
            // Binary rows offset the NULL bitmap by two bits, so column i sits at bit i+1: with 7
            // columns the map takes 2 bytes and column 7 is bit 0 of the second byte.
            byte[] nulls = new byte[(count + 9) / 8];
            for (int i = 1; i <= count; i++)
            {
                // Binary columns are read as bytes, all others as text encoded to UTF-8.
                if (isBinary(jdbcTypes[i]))
                    values[i] = rs.getBytes(i);
                else
                {
                    String s = rs.getString(i);
                    values[i] = s == null ? null : s.getBytes(StandardCharsets.UTF_8);
                }
                if (values[i] == null)
                    nulls[(i + 1) / 8] |= 1 << ((i + 1) % 8);
            }
            // Only binary rows carry the 0 header and the bitmap, and in them a NULL column adds
            // no bytes.
            if (binary)
                row.putByte(0).putBytes(nulls);
            for (int i = 1; i <= count; i++)
            {
                if (!binary)
                    row.putLengthEncodedString(values[i]);
                else if (values[i] != null)
                    putBinaryValue(row, jdbcTypes[i], values[i]);
            }
            send(row);
        }
        sendEOF(true);
        rs.close();
    }

    /**
     * Appends one value of a binary result row, encoded for the field type
     * that JDBCMySQLTypeConverter announces for the column.
     */
    private static void putBinaryValue(MySQLPacket row, int jdbcType,
            byte[] value)
    {
        // Every value is parsed from its text form back into the binary encoding of its type.
        String s = new String(value, StandardCharsets.UTF_8).trim();
        switch (jdbcType)
        {
            case Types.TINYINT :
                row.putInteger(Long.parseLong(s), 1);
                break;
            case Types.SMALLINT :
                row.putInteger(Long.parseLong(s), 2);
                break;
            case Types.INTEGER :
                row.putInteger(Long.parseLong(s), 4);
                break;
            case Types.BIGINT :
                // BigInteger keeps the bit pattern of unsigned values above Long.MAX_VALUE.
                row.putInteger(new BigInteger(s).longValue(), 8);
                break;
            case Types.FLOAT :
            case Types.REAL :
                row.putInteger(Float.floatToIntBits(Float.parseFloat(s)), 4);
                break;
            case Types.DOUBLE :
                row.putInteger(Double.doubleToLongBits(Double.parseDouble(s)), 8);
                break;
            case Types.DATE :
            case Types.TIMESTAMP :
            {
                // Splitting on non-digits yields year, month, day, hours, minutes, seconds and
                // fraction; missing parts count as 0, and the length byte is always the full 4 or
                // 11.
                String[] p = s.split("\\D+");
                row.putByte(jdbcType == Types.DATE ? 4 : 11)
                        .putInteger(part(p, 0), 2).putByte(part(p, 1))
                        .putByte(part(p, 2));
                if (jdbcType == Types.TIMESTAMP)
                    row.putByte(part(p, 3)).putByte(part(p, 4))
                            .putByte(part(p, 5)).putInteger(micros(p, 6), 4);
                break;
            }
            case Types.TIME :
            {
                // The sign is removed before splitting so the first part is the hour count:
                // -26:03:04 becomes sign 1, 1 day, 2 hours, 3 minutes and 4 seconds.
                String[] p = s.replace("-", "").split("\\D+");
                int hours = part(p, 0);
                row.putByte(12).putByte(s.startsWith("-") ? 1 : 0)
                        .putInteger(hours / 24, 4).putByte(hours % 24)
                        .putByte(part(p, 1)).putByte(part(p, 2))
                        .putInteger(micros(p, 3), 4);
                break;
            }
            default :
                // Other types, such as strings and decimals, go as length-encoded text.
                row.putLengthEncodedString(value);
        }
    }

    private static int part(String[] parts, int index)
    {
        return index < parts.length ? Integer.parseInt(parts[index]) : 0;
    }

    private static int micros(String[] parts, int index)
    {
        // Pads a fraction to six digits, so 5 becomes 500000 and 12 becomes 120000; digits past
        // the sixth are cut.
        return index < parts.length ? Integer.parseInt((parts[index]
                + "00000").substring(0, 6)) : 0;
    }

    private static MySQLPacket columnDefinition(ResultSetMetaData md, int i)
            throws SQLException
    {
        int jdbcType = md.getColumnType(i);
        // The label becomes the column name and the underlying column name its original name; the
        // display size is sent as the length.
        return columnDefinition(md.getCatalogName(i), md.getTableName(i),
                md.getColumnLabel(i), md.getColumnName(i),
                JDBCMySQLTypeConverter.JDBCTypeToCharset(jdbcType),
                md.getColumnDisplaySize(i),
                JDBCMySQLTypeConverter.getMySQLType(jdbcType),
                JDBCMySQLTypeConverter.getMySQLFlagsForColumn(md, i),
                md.getScale(i));
    }

    private static MySQLPacket columnDefinition(String schema, String table,
            String name, String orgName, int charset, long length, int type,
            int flags, int decimals)
    {
        // The table is written twice, as table and original table; the catalog is always def.
        return new MySQLPacket().putLengthEncodedString("def")
                .putLengthEncodedString(schema).putLengthEncodedString(table)
                .putLengthEncodedString(table).putLengthEncodedString(name)
                .putLengthEncodedString(orgName).putByte(0x0c)
                .putInteger(charset, 2).putInteger(length, 4).putByte(type)
                .putInteger(flags, 2).putByte(decimals).putInteger(0, 2);
    }

    /**
     * Sends a result set of string columns built here.
     */
    private void sendTextResult(String[] columns, List<String[]> rows)
            throws IOException
    {
        send(new MySQLPacket().putLengthEncodedInteger(columns.length));
        for (String column : columns)
            send(columnDefinition("", "", column, column, CS_UTF8, 255,
                    TYPE_VAR_STRING, 0, 0));
        sendEOF(false);
        for (String[] values : rows)
        {
            MySQLPacket row = new MySQLPacket();
            for (String value : values)
                row.putLengthEncodedString(value);
            send(row);
        }
        sendEOF(true);
    }

    /**
     * Returns the transaction and autocommit flags of the write channel, or
     * of the channel in use when there is no write channel.
     */
    private int serverStatus()
    {
        try
        {
            // The flags are read through the Connector/J session of the underlying connection and
            // masked to the transaction and autocommit bits.
            return (connection.getWriteChannel() != null ? connection
                    .getWriteChannel() : connection.getConnectionInUse())
                    .getConnection().unwrap(JdbcConnection.class).getSession()
                    .getServerSession().getStatusFlags()
                    & (SERVER_STATUS_IN_TRANS | SERVER_STATUS_AUTOCOMMIT);
        }
        catch (SQLException e)
        {
            // When the flags cannot be read, the session is reported as autocommit with no open
            // transaction.
            return SERVER_STATUS_AUTOCOMMIT;
        }
    }

    private void send(MySQLPacket packet) throws IOException
    {
        // The number is a byte, so after 127 it continues from -128; write returns the number to
        // carry on from.
        sequence = packet.write(out, (byte) (sequence + 1));
    }

    private void sendOK(long affectedRows, long insertId) throws IOException
    {
        // OK packet: header 0, affected rows, insert id, status flags and a warning count of 0.
        send(new MySQLPacket().putByte(0).putLengthEncodedInteger(affectedRows)
                .putLengthEncodedInteger(insertId)
                .putInteger(serverStatus(), 2).putInteger(0, 2));
    }

    /**
     * Ends column definitions or rows with an EOF packet; a client that
     * deprecates EOF gets nothing after column definitions and an OK packet
     * with the EOF header after rows.
     */
    private void sendEOF(boolean endOfRows) throws IOException
    {
        if (!deprecateEOF)
            send(new MySQLPacket().putByte(0xfe).putInteger(0, 2)
                    .putInteger(serverStatus(), 2));
        else if (endOfRows)
            send(new MySQLPacket().putByte(0xfe).putLengthEncodedInteger(0)
                    .putLengthEncodedInteger(0).putInteger(serverStatus(), 2)
                    .putInteger(0, 2));
    }

    private void sendError(int code, String sqlState, String message)
            throws IOException
    {
        // Error packet: 0xff, 2-byte code, # and the SQL state, then the message with no
        // terminator.
        send(new MySQLPacket().putByte(0xff).putInteger(code, 2).putByte('#')
                .putBytes(sqlState.getBytes(StandardCharsets.US_ASCII))
                .putBytes(message.getBytes(StandardCharsets.UTF_8)));
    }

    private void sendError(Exception e) throws IOException
    {
        if (e instanceof SQLException)
        {
            SQLException s = (SQLException) e;
            // A zero code becomes 1105 and a missing SQL state HY000, so the packet always carries
            // both.
            sendError(s.getErrorCode() != 0 ? s.getErrorCode() : 1105,
                    s.getSQLState() != null ? s.getSQLState() : "HY000",
                    String.valueOf(s.getMessage()));
        }
        else
            sendError(1105, "HY000", e.getMessage() != null
                    ? e.getMessage()
                    : e.toString());
    }
}
