/*
 * Relays raw bytes between an accepted client socket and a database server chosen through the
 * router driver, without parsing the MySQL protocol. The constructor captures the client streams.
 * doStreaming then opens the server socket, registers the link as a bridged connection on the
 * chosen data source, and starts two daemon threads that each copy one direction until end of
 * stream. doStreaming blocks until both threads end, then reverses the connection accounting and
 * closes all four streams through close. The stream fields are shared by the outer object and both
 * inner runnables.
 */
package org.soltavex.myosotis.protocol.mysql;

import com.soltavex.tungsten.common.cluster.resource.DataSource;
import com.soltavex.tungsten.common.cluster.resource.DatabaseConnection;
import com.soltavex.tungsten.common.cluster.resource.RouterURL;
import com.soltavex.tungsten.router.jdbc.TSRDriver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

import org.apache.log4j.Logger;
import org.soltavex.myosotis.configuration.Configuration;

/**
 * Standard Java implementation of a network bridge
 */
public class MySQLBridge {

    static private final Logger       logger            = Logger
                                                                .getLogger(MySQLBridge.class);
    /**
     * The client streams are set once in the constructor and the server streams by doStreaming,
     * before either copying thread starts.
     */
    private InputStream               clientInput       = null;
    private OutputStream              clientOutput      = null;
    private InputStream               serverInput       = null;
    private OutputStream              serverOutput      = null;
    private String                    serverAddress     = null;
    private int                       serverPort        = -1;
    private String                    clientAddress     = null;
    private int                       clientPort        = -1;

    /**
     * Supplies the bridge mode placed in the routing URL and the buffer sizes each copying thread
     * reads.
     */
    Configuration                     config            = null;

    /**
     * Set by close, so the finally block of doStreaming skips a second close when one has already
     * run.
     */
    private boolean                   closed            = false;

    /**
     * Creates a new <code>MySQLBridge</code> object
     * 
     * @param socket
     */
    public MySQLBridge(Socket socket, Configuration conf) {
        // A failure to get the client streams is swallowed, leaving both null rather than failing
        // the constructor.
        try
        {
            clientInput = socket.getInputStream();
            clientOutput = socket.getOutputStream();
        }
        catch (Exception e)
        {
            clientInput = null;
            clientOutput = null;
        }
        // The client address and port are kept only for log messages and thread names.
        clientAddress = socket.getInetAddress().getHostAddress();
        clientPort = socket.getPort();
        config = conf;
    }

    /**
     * Start bridging mode
     */
    public void doStreaming()
    {
        Socket socketToServer = null;
        Thread tServerToClient;
        Thread tClientToServer;
        DataSource connectDataSource = null;
        DatabaseConnection dbConn = null;

        try
        {
            // The bridge mode string goes in as the qos parameter, and the driver uses it when
            // choosing the physical data source for this connection.
            RouterURL url = new RouterURL(
                    "jdbc:t-router://"
                            + TSRDriver.getInstance().getDefaultDataService().getDataServiceName()
                            + "/tungsten?qos=" + config.getBridgeMode(), null);
            connectDataSource = TSRDriver.getInstance()
                    .getDefaultDataService().getPhysicalDataSourceForConnect(
                            url, null);
            // The server port is parsed out of the data source's JDBC URL.
            socketToServer = new Socket(connectDataSource.getHost(),
                    DataSource
                            .extractPortFromJDBCUrl(connectDataSource.getUrl()));
            serverInput = socketToServer.getInputStream();
            serverOutput = socketToServer.getOutputStream();

            // The bridge registers itself as the connection's owner and bumps the created and
            // active counters. The finally block below decrements the active count and closes
            // dbConn.
            dbConn = new DatabaseConnection(DatabaseConnection.ConnectionType.BRIDGED,
                    connectDataSource.getName(), null, connectDataSource, this);
            connectDataSource.addConnection(dbConn);
            connectDataSource.incrementConnectionsCreated();
            connectDataSource.incrementActiveConnections();
        }
        catch (Exception e)
        {
            // A failure in routing, connecting or registering returns before any thread starts.
            // socketToServer may still be null here, and the guarded close below tolerates that.
            e.printStackTrace();
            // The client's socket is closed by the caller
            try {socketToServer.close();} catch (Exception ignored){}
            return;
        }

        serverAddress = socketToServer.getInetAddress().getHostAddress();
        serverPort = socketToServer.getPort();

        if (this.logger.isDebugEnabled())
            this.logger.debug("Bridge. Starting streaming: Client ("
                    + clientAddress + ':' + clientPort + ") <-> MySQL Server ("
                    + serverAddress + ':' + serverPort + ") ");

        tServerToClient = new Thread(new ServerToClient(this));
        tServerToClient.setName("MySQL Server (" + serverAddress + ':'
                + serverPort + ") -> Client (" + clientAddress + ':'
                + clientPort + ")");
        // Daemon threads do not keep the JVM alive if it exits while a session is open.
        tServerToClient.setDaemon(true);
        tServerToClient.start();

        tClientToServer = new Thread(new ClientToServer(this));
        tClientToServer.setName("Client (" + clientAddress + ':' + clientPort
                + ") -> MySQL Server (" + serverAddress + ':' + serverPort
                + ") ");
        tClientToServer.setDaemon(true);
        tClientToServer.start();
        // Now wait for both directions to be stopped
        try
        {
            // The method waits for both directions before cleaning up. An interrupt while waiting
            // goes straight to the finally block.
            tServerToClient.join();
            tClientToServer.join();
        }
        catch (InterruptedException e)
        {
            // nothing to do
        }
        finally
        {
            // This cleanup runs on every exit once the threads have started. The active count is
            // decremented, the data service owning the source closes dbConn, and close releases
            // the streams unless it already ran.
            if (connectDataSource != null)
                connectDataSource.decrementActiveConnections();
            if (connectDataSource != null)
                try
                {
                    TSRDriver.getInstance().getDataService(
                            connectDataSource.getDataServiceName()).close(
                            dbConn, false);
                }
                catch (Exception e)
                {
                    // FIXME: connection could not be closed.
                }
            if (!closed)
                close();
        }
    }

    /**
     * Streams server to client
     */
    public class ServerToClient implements Runnable
    {
        Object lock;

        /**
         * Creates a new <code>ServerToClient</code> object
         * 
         * @param lockPrm
         */
        public ServerToClient(Object lockPrm)
        {
            this.lock = lockPrm;
        }

        /**
         * Copies server bytes to the client until the server's stream ends. It uses single-byte
         * reads when the configured buffer size is zero or negative, and a reused array of that
         * size otherwise.
         */
        public void run()
        {
            try
            {
                // Streaming mode, byte by byte
                if (config.getBridgeServerToClientBufferSize() <= 0)
                {
                    int read;
                    while ((read = serverInput.read()) != -1)
                    {
                        clientOutput.write(read);
                    }
                }
                else
                {
                    // Buffered mode
                    int nbBytesRead;
                    // The array is reused on every read, and only the first nbBytesRead bytes are
                    // written each time. For example, a 4096-byte buffer that receives 100 bytes
                    // forwards just those 100.
                    final byte[] read = new byte[config
                            .getBridgeServerToClientBufferSize()];
                    nbBytesRead = serverInput.read(read);
                    while (nbBytesRead != -1)
                    {
                        clientOutput.write(read, 0, nbBytesRead);
                        nbBytesRead = serverInput.read(read);
                    }
                }
            }
            catch (final SocketException brokenPipe)
            {
                // Ignored, occurs when either side closes the connection
            }
            catch (final IOException ex)
            {
                // Other I/O errors are only logged; the finally block still closes the client
                // output.
                logger.warn("error S>C",ex);
            }
            finally
            {
                // The client sees the end of the stream, and the other direction stops with it
                try {clientOutput.close();} catch (Exception ignored){}
            }
        }
    };

    /**
     * Streams client to server
     */
    public class ClientToServer implements Runnable
    {
        Object lock;

        /**
         * Creates a new <code>ClientToServer</code> object
         * 
         * @param lockPrm
         */
        public ClientToServer(Object lockPrm)
        {
            this.lock = lockPrm;
        }

        /**
         * Does the same work as ServerToClient with the roles swapped, sizing its buffer from the
         * client-to-server setting.
         */
        public void run()
        {
            try
            {
                // Streaming mode, byte by byte
                if (config.getBridgeClientToServerBufferSize() <= 0)
                {
                    int read;

                    while ((read = clientInput.read()) != -1)
                    {
                        serverOutput.write(read);
                    }
                }
                else
                {
                    // Buffered mode
                    int nbBytesRead;
                    final byte[] read = new byte[config
                            .getBridgeClientToServerBufferSize()];

                    nbBytesRead = clientInput.read(read);
                    while (nbBytesRead != -1)
                    {
                        serverOutput.write(read, 0, nbBytesRead);
                        nbBytesRead = clientInput.read(read);
                    }
                }
            }
            catch (final SocketException brokenPipe)
            {
                // Ignored, occurs when either side closes the connection
            }
            catch (final IOException ex)
            {
                logger.warn("error C>S", ex);
            }
            finally
            {
                // The server sees the end of the stream, and the other direction stops with it
                try {serverOutput.close();} catch (Exception ignored){}
            }
        }
    };

    /**
     * doStreaming's finally block also reaches this. Each close sits in its own guard, so a
     * failure or a null stream does not keep the remaining streams open.
     */
    public void close()
    {
        try {clientInput.close();} catch (Exception ignored){}
        try {clientOutput.close();} catch (Exception ignored){}
        try {serverInput.close();} catch (Exception ignored){}
        try {serverOutput.close();} catch (Exception ignored){}
        closed = true;            
    }
}
