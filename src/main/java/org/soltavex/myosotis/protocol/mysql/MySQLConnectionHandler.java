/*
 * Serves one accepted client connection for the MySQL-speaking proxy. run configures the socket
 * and then takes one of three paths. A host missing from the authorized list gets the greeting
 * followed by an access-denied error. A bridge mode other than OFF hands the socket to MySQLBridge
 * for raw relaying. Otherwise packets are read in a loop and passed to MySQLProtocolHandler until
 * it reports the session finished or the client closes. cleanup always runs afterwards, and the
 * static prepare checks at startup that the show-slave-status query file is readable.
 */
package org.soltavex.myosotis.protocol.mysql;

import com.soltavex.tungsten.common.mysql.MySQLPacket;
import com.soltavex.tungsten.common.mysql.Utils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.Socket;

import org.apache.log4j.Logger;
import org.soltavex.myosotis.ServerThread;
import org.soltavex.myosotis.configuration.Configuration;
import org.soltavex.myosotis.protocol.ConnectionHandler;
import org.soltavex.myosotis.protocol.ConnectionHandlerFactory;
import org.soltavex.myosotis.protocol.ProtocolHandler;

/**
 * MySQLConnectionHandler wraps a client socket and processes client requests
 */
public class MySQLConnectionHandler implements ConnectionHandler
{

    private static final Logger logger          = Logger
                                                        .getLogger(MySQLConnectionHandler.class);

    private final Socket        socket;

    private final Configuration config;

    ServerThread                serverThread;

    /**
     * Created only on the deny and normal paths and left null in bridge mode, so cleanup and
     * getProtocolHandler must allow null.
     */
    private MySQLProtocolHandler protocolHandler = null;

    private DataInputStream      in              = null;

    private BufferedOutputStream out             = null;

    /**
     * 
     * @param socket
     * @param config
     * @param serverThread
     */
    public MySQLConnectionHandler(Socket socket, Configuration config,
            ServerThread serverThread)
    {
        super();
        this.socket = socket;
        this.config = config;
        this.serverThread = serverThread;
    }

    /**
     * {@inheritDoc}
     * 
     * @see org.soltavex.myosotis.protocol.ConnectionHandler#run()
     */
    public void run()
    {
        try
        {
            if (logger.isDebugEnabled())
                logger.debug("Start serving client: "
                        + socket.getRemoteSocketAddress());
            // Disabling Nagle sends small protocol packets at once. Reads time out after the
            // configured idle period (0 waits forever), and a timeout surfaces as an IOException
            // that ends the session.
            socket.setTcpNoDelay(true);
            socket.setSoTimeout(this.config.getConnectionCloseIdleTimeout());
            final String connectedFromIPAddress = socket.getInetAddress()
                    .getHostAddress();
            // getHostName may perform a reverse DNS lookup.
            final String connectedFromHostName = socket.getInetAddress()
                    .getHostName();

            final int connectedFromPort = socket.getPort();
            final String connectedToIPAddress = socket.getLocalAddress()
                    .getHostAddress();

            boolean finished = false;

            // Authorization is checked before bridge mode, so unauthorized hosts are refused in
            // bridge mode too.
            if (!Utils.isAuthorizedIP(connectedFromIPAddress, this.config
                    .getAuthorizedHosts()))
            {
                final String message = String
                        .format(
                                "The host at address %s is not explicitly authorized\nto connect to MySQL. Check the file %s for correct configuration.",
                                connectedFromIPAddress,
                                this.config.getAuthorizedHostsFileName());
                if (logger.isDebugEnabled())
                    logger
                            .debug("Denying connection from "
                                    + socket.getRemoteSocketAddress()
                                    + " which is not explicitely authorized");
                in = new DataInputStream(socket.getInputStream());
                out = new BufferedOutputStream(socket.getOutputStream());
                this.protocolHandler = new MySQLProtocolHandler(
                        connectedFromIPAddress, connectedFromHostName,
                        connectedFromPort, connectedToIPAddress, this.config, out,
                        serverThread);
                // The client reads the error only after the server greeting.
                this.protocolHandler.processClientPacket(null);
                // The client's reply is read and discarded; only its sequence number is used
                // below.
                MySQLPacket packet = MySQLPacket.readPacket(in, false);
                // The client may leave without answering the greeting.
                if (packet == null)
                    return;

                // Deal with packets bigger than 16M when using
                // MySQL Connection Protocol 4.1
                while (packet.getDataLength() >= MySQLPacket.MAX_DATA_LENGTH)
                {
                    // next packet is a 'continuation' of the
                    // previous packet (data length has reached
                    // its maximum)
                    packet = MySQLPacket.readPacket(in, false);
                }
                // The error reply must continue the client's packet sequence, so the number comes
                // from the last continuation packet read.
                this.protocolHandler.setPacketSequence(packet
                        .getPacketNumber());
                this.protocolHandler.denyAccess(message);
                return;
            }

            // If in bridge mode, use dedicated handler
            if (!"OFF".equals(this.config.getBridgeMode()))
            {
                // The bridge reads the raw socket directly, and cleanup closes the socket once
                // doStreaming returns, as the bridge expects of its caller.
                MySQLBridge bridge = new MySQLBridge(socket, config);
                bridge.doStreaming();
                return;
            }

            in = new DataInputStream(socket
                    .getInputStream());
            out = new BufferedOutputStream(socket
                    .getOutputStream());

            this.protocolHandler = new MySQLProtocolHandler(
                    connectedFromIPAddress, connectedFromHostName,
                    connectedFromPort, connectedToIPAddress, this.config, out,
                    serverThread);

            // A null first packet tells the protocol handler to send its greeting before anything
            // is read from the client.
            MySQLPacket packet = null;

            finished = this.protocolHandler.processClientPacket(packet);

            while (!finished)
            {
                // readPacket returning null counts as the client leaving and ends the loop. Any
                // IOException, an idle timeout included, leaves through the catch below.
                packet = MySQLPacket.readPacket(in, false);
                if (packet == null)
                    break;
                finished = this.protocolHandler.processClientPacket(packet);
            }
        }
        catch (IOException e)
        {
            logger
                    .error("Socket error: ",
                            e);
        }
        finally
        {
            cleanup();
        }
    }

    /**
     * Runs on every exit from run. The output and input streams are closed before the socket, each
     * in its own try so one logged failure does not skip the rest. handlerEnded is called last,
     * after the socket is closed.
     */
    private void cleanup()
    {
        if (this.protocolHandler != null)
        {
            this.protocolHandler.close();
        }

        try
        {
            if (out != null)
                out.close();
        }
        catch (IOException e)
        {
            logger
                    .error("Error closing buffered output stream: ",
                            e);
        }

        try
        {
            if (in != null)
                in.close();
        }
        catch (IOException e)
        {
            logger
                    .error("Error closing data input stream: ",
                            e);
        }

        try
        {
            this.socket.close();
        }
        catch (IOException e)
        {
            logger.error("Error closing socket: ", e);
        }

        if (logger.isDebugEnabled())
            logger.debug("Stop serving client: "
                    + socket.getRemoteSocketAddress());
        ConnectionHandlerFactory.handlerEnded(this);
    }

    /**
     * {@inheritDoc}
     * 
     * @see org.soltavex.myosotis.protocol.ConnectionHandler#getProtocolHandler()
     */
    public ProtocolHandler getProtocolHandler()
    {
        // This is null in bridge mode and before run creates a handler.
        return this.protocolHandler;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        return "MySQLConnectionHandler";
    }

    /**
     * Builds the query file path from the directory of the user map file plus the relative or
     * absolute query file name chosen by configuration, then reads the file fully and logs it at
     * debug level. A read failure, such as a missing file, logs a fatal message and exits the JVM
     * with status 1.
     */
    private static void verifyShowSlaveStatusQuery(Configuration config)
    {
        String showSlaveStatusFileName = null;
        String showSlaveStatusFilenameAndPath = null;
        File showSlaveStatusFile = null;
        String showSlaveStatusQuery = null;

        if (config.isShowRelativeSlaveStatus())
        {
            showSlaveStatusFileName = config.getShowSlaveStatusRelativeFilename();
        }
        else
        {
            showSlaveStatusFileName = config.getShowSlaveStatusFilename();
        }

        // getParent supplies the directory, so a user map at conf/user.map and a name q.sql give
        // conf/q.sql, joined with the platform separator.
        showSlaveStatusFilenameAndPath = new File(
                config.getUserMap().getUserMapFileName()).getParent()
                + File.separator + showSlaveStatusFileName;
        showSlaveStatusFile = new File(showSlaveStatusFilenameAndPath);

        if (logger.isInfoEnabled())
        {
            logger.info("Verifying existence and readability of "
                    + showSlaveStatusFilenameAndPath);
            if (config.isShowRelativeSlaveStatus())
            {
                logger.info("Using RELATIVE show slave status query");
            }
            else
            {
                logger.info("Using ABSOLUTE show slave status query");
            }
        }

        BufferedReader bufferedReader = null;

        try
        {
            bufferedReader = new BufferedReader(new FileReader(
                    showSlaveStatusFile));
            StringBuilder sb = new StringBuilder();
            // Lines are joined with \n between them and none after the last, so a file with lines
            // "a" and "b" yields "a\nb" whatever its original line endings.
            String line = bufferedReader.readLine();
            while (line != null)
            {
                sb.append(line);
                line = bufferedReader.readLine();
                if (line != null)
                    sb.append("\n");
            }
            showSlaveStatusQuery = sb.toString();
        }
        catch (IOException ioe)
        {
            logger.fatal("Unable to read "
                    + showSlaveStatusFilenameAndPath
                    + ". This file must exist in order for the connector to start.\nExiting...");
            System.exit(1);
        }
        finally
        {
            if (bufferedReader != null)
            {
                try
                {
                    bufferedReader.close();
                }
                catch (IOException ignored)
                {
                }
            }
        }
        if (logger.isDebugEnabled())
        {
            logger.debug("Using the following SQL for 'show slave status':"
                    + showSlaveStatusQuery);
        }
    }

    /**
     * This delegates to the query file check, so calling it can end the process with status 1.
     */
    public static void prepare(Configuration config)
    {
        verifyShowSlaveStatusQuery(config);
    }
}
