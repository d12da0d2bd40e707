package org.soltavex.myosotis.protocol;

/**
 * Serves one client socket, in its own pool thread.
 */
public interface ConnectionHandler extends Runnable
{
    /**
     * Serves the client until the session ends, then closes the socket.
     */
    public void run();

    /**
     * Returns the protocol handler of this connection, or null before it is created.
     */
    public ProtocolHandler getProtocolHandler();
}
