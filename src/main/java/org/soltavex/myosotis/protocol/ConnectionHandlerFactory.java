package org.soltavex.myosotis.protocol;

import java.net.Socket;

import org.soltavex.myosotis.ServerThread;
import org.soltavex.myosotis.configuration.Configuration;
import org.soltavex.myosotis.protocol.mysql.MySQLConnectionHandler;

/**
 * Creates the handlers of client connections.
 */
public class ConnectionHandlerFactory
{
    /**
     * Checks what the handlers of the given configuration need before any client is accepted.
     */
    public static void prepare(Configuration config)
    {
        // Only the MySQL handler has checks to run, so preparing is handed to it.
        MySQLConnectionHandler.prepare(config);
    }

    /**
     * Returns a new handler for the accepted socket.
     */
    public static ConnectionHandler getConnectionHandler(Socket socket,
            Configuration config, ServerThread serverThread)
    {
        // Every accepted socket gets a MySQL handler. The configuration selects no other protocol.
        return new MySQLConnectionHandler(socket, config, serverThread);
    }

    /**
     * Called by a handler once its client is gone. Nothing is kept per handler, so there is
     * nothing to release.
     */
    public static void handlerEnded(ConnectionHandler handler)
    {
    }
}
