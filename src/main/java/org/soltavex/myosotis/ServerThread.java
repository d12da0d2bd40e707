/*
 * Serves one configuration. The constructor prepares the handler factory for it and creates a
 * cached pool; run binds a server socket and then accepts clients forever, handing each accepted
 * socket to a handler that runs in the pool. Too many accept failures in a row, or a socket that
 * cannot be created at all, end the whole process with exit code -1.
 */
package org.soltavex.myosotis;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.soltavex.myosotis.configuration.Configuration;
import org.soltavex.myosotis.protocol.ConnectionHandlerFactory;

public class ServerThread implements Runnable
{
    private static final Logger logger         = Logger.getLogger(ServerThread.class);
    private final Configuration configuration;
    ExecutorService             handlersPool   = null;

    public ServerThread(Configuration configuration)
    {
        this.configuration = configuration;
        // Done before run starts, so the factory is ready for this configuration by the time the
        // first socket is accepted.
        ConnectionHandlerFactory.prepare(configuration);
        handlersPool = Executors.newCachedThreadPool();
    }

    /**
     * Entry point for the server socket
     */
    public void run()
    {
        int nbConsecutiveFailures = 0;
        
        InetAddress listenAddress = null;
        // A listen address that does not resolve is dropped, so the socket binds on all addresses
        // instead of failing.
        if (configuration.getListenAddress() != null)
        {
        	try {
        		listenAddress = InetAddress.getByName( configuration.getListenAddress() );
        	}
        	catch( UnknownHostException uhe )
        	{
        		listenAddress = null;
        	}
        	
        }
        try
        {
            ServerSocket serverSocket = null;
            try
            {
            	if( logger.isDebugEnabled() )
            		logger.debug("Listening to connections on " + ( listenAddress != null ? listenAddress : "any/all addresses" ) );
            	
            	// A backlog of 0 lets ServerSocket pick its default queue length; if binding to
            	// the given address fails, the port is bound again on every address.
            	serverSocket = new ServerSocket( configuration.getServerPort(), 0,  listenAddress );
            } catch ( IOException ieo )
            {
            	if( logger.isDebugEnabled() )
            		logger.debug( "Invalid listen address " + listenAddress + ", defaulting to any" );
                serverSocket = new ServerSocket( configuration.getServerPort() );
            }
            
            while (true)
            {
                try
                {
                    handlersPool
                            .execute(ConnectionHandlerFactory
                                    .getConnectionHandler(serverSocket.accept(),
                                            configuration, this));
                    nbConsecutiveFailures = 0;
                }
                catch (IOException e)
                {
                    // The counter resets on each accepted connection, so only failures in a row
                    // count: with a limit of 3, the third failing accept in a row rethrows, while
                    // a limit below 1 never gives up.
                    nbConsecutiveFailures++;
                    if (configuration
                            ._getMaxConsecutiveClientConnectionFailures() >= 1
                            && nbConsecutiveFailures >= configuration
                                    ._getMaxConsecutiveClientConnectionFailures())
                    {
                        logger.fatal("Got " + nbConsecutiveFailures
                                + " consecutive failures - giving up");
                        throw e;
                    }
                    logger.error("Accepting client connection failed.", e);
                }
            }
        }
        catch (IOException e)
        {
            // Reached both when no socket can be bound and when the consecutive failure limit is
            // hit.
            logger.error("Creating a new server socket failed.", e);
            if (handlersPool != null)
            {
                handlersPool.shutdown();
            }
            System.exit(-1);
        }
        finally
        {
            handlersPool.shutdown();
        }
    }
}
