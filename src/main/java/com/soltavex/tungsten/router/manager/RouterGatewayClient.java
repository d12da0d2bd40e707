/*
 * Keeps a router connected to one of several cluster managers for one data service, and runs the
 * commands those managers send it. initialize builds one client per data service found in the
 * services configuration and starts each client on its own thread. run loops without end: it picks
 * the next manager, does a handshake (send the router id, receive the manager list, the
 * maintenance mode and the cluster map), then reads one-character commands, each followed by a
 * properties block, and passes them to runCommand until a quit or an error. When no manager can be
 * reached, the loop puts the service on hold and, after a configured count of failed rounds, takes
 * it offline. It sets the service back online once a connection succeeds. The socket, reader,
 * writer and reusable reply properties are shared by run, runCommand and the send helpers.
 */
package com.soltavex.tungsten.router.manager;

import com.soltavex.tungsten.common.cluster.resource.ResourceState;
import com.soltavex.tungsten.common.cluster.resource.notification.ClusterResourceNotification;
import com.soltavex.tungsten.common.cluster.resource.notification.DataServerNotification;
import com.soltavex.tungsten.common.cluster.resource.notification.ReplicatorNotification;
import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.common.config.cluster.ConfigurationException;
import com.soltavex.tungsten.common.config.cluster.DataServicesConfiguration;
import com.soltavex.tungsten.common.config.cluster.RouterConfiguration;
import com.soltavex.tungsten.common.utils.TraceVectorArgDesc;
import com.soltavex.tungsten.common.utils.TraceVectorComponent;
import com.soltavex.tungsten.common.utils.TraceVectorManager;
import com.soltavex.tungsten.manager.router.gateway.RouterGatewayConstants;
import com.soltavex.tungsten.router.jdbc.TSRDriver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class RouterGatewayClient implements Runnable
{

    private static final Logger         logger                        = Logger
                                                                              .getLogger(RouterGatewayClient.class);

    /**
     * Stays null until initialize runs, so hasInstance and getInstances treat null as "not yet
     * initialized".
     */
    private static List<RouterGatewayClient> _instances                = null;
    /**
     * One entry per thread started by initialize; entries are only ever added.
     */
    private static List<Thread> _threads                = new ArrayList<Thread>();

    /**
     * Manager addresses, as "host" or "host:port", taken from the configuration and grown by each
     * handshake answer. Being a HashSet, it drops exact duplicates and tries managers in no set
     * order.
     */
    Set<String>                         managers                      = null;
    /**
     * Gives run the next manager to try. It is recreated when it runs out and after
     * mergeManagerList changes the set, because an iterator over a HashSet fails once the set has
     * been modified.
     */
    Iterator<String>                    managersIterator              = null;

    /**
     * Placeholder until run builds the real id and stores it through setMyId.
     */
    String                              id                            = "logical-name@host[pid]";

    /**
     * Cleared at the top of each pass of run and set only after a handshake succeeds, so it tells
     * whether the current connection is up; launchClientThread and allInstancesStartupFinished
     * poll it.
     */
    private boolean                     startupFinished               = false;
    

    /**
     * -1 until the first command arrives; after that, the time in milliseconds of the latest
     * command seen by runCommand.
     */
    long lastTimeUpdated = -1;

    RouterManagerMBean                  router                        = null;
    RouterConfiguration routerConfig    = null;

    /**
     * A fresh unconnected socket. cleanup closes it and puts a new one in its place, because a
     * closed Socket cannot connect again.
     */
    Socket                              socket                        = new Socket();

    /**
     * Host part only (without the port) of the manager in use, kept for the read-timeout log
     * messages.
     */
    private String                      managerConnectedTo            = null;
    BufferedReader                      in                            = null;
    PrintWriter                         out                           = null;
    /**
     * One properties object reused for the handshake and for every reply; each reply path clears
     * it before filling it.
     */
    TungstenProperties                  reusableTP                    = new TungstenProperties();
    /**
     * Shared by all clients. initialize sets it, and run locks on it around the automatic online
     * step, so it must be set before a client reaches that step.
     */
    static DataServicesConfiguration    dataServicesConfig            = null;

    /**
     * True when the manager reports "maintenance" or "manual". While set, a lost connection does
     * not put the service on hold or offline, a reconnect brings the router online automatically
     * only during startup, and read timeouts are retried instead of ending the session.
     */
    boolean maintenanceMode = false;
    
    public static final String MODE_MAINTENANCE = "maintenance";
    public static final String MODE_MANUAL = "manual";

    /**
     * Category under which the two fault-injection trace vectors below are registered and looked
     * up.
     */
    public final static String            CATEGORY_COMMAND_EXEC        = "command";
    @TraceVectorArgDesc(category = CATEGORY_COMMAND_EXEC, component = TraceVectorComponent.router, description = "COMMAND EXECUTION FAULT INJECTION: ADD DELAY")
    public final static int                ADD_DELAY                    = 1;
    /**
     * Vector 2. injectFaultIfApplicable checks it only when ADD_DELAY is off, so with both on,
     * only the delay happens.
     */
    @TraceVectorArgDesc(category = CATEGORY_COMMAND_EXEC, component = TraceVectorComponent.router, description = "COMMAND EXECUTION FAULT INJECTION: THROW AN ERROR")
    public final static int                THROW_ERROR                  = ADD_DELAY + 1;
    
    /**
     * Service whose state is set to on hold, offline or online through TSRDriver when the manager
     * connection drops or comes back.
     */
    String                              dataServiceName = null;
    private TraceVectorManager currentTraceVectorManager                 = new TraceVectorManager();
    
    /**
     * Rejects a configuration with no managers before any thread can start; otherwise copies the
     * list into the set and prepares the iterator.
     */
    public RouterGatewayClient(RouterConfiguration config, String dataServiceName) throws RouterException
    {
        this.routerConfig = config;
        this.dataServiceName = dataServiceName;
        // The router manager singleton, shared by every client this class creates.
        router = RouterManager.getInstance();
        if (routerConfig.getManagerList() == null
                || routerConfig.getManagerList().isEmpty())
            throw new RouterException(
                    "RouterGatewayClient: empty manager list! Check that router.properties contains a valid \"managers\" entry");

        managers = new HashSet<String>(routerConfig.getManagerList());
        managersIterator = managers.iterator();

        // Registers the trace vectors declared on this class, that is the two annotated constants,
        // so injectFaultIfApplicable can check them.
        currentTraceVectorManager.importVectors(this.getClass());
    }

    /**
     * Starts the client on a new thread named after its id. When asked to wait, it polls every 100
     * ms until the client's first handshake succeeds, ignoring interrupts; with no reachable
     * manager, that wait does not end.
     */
    public static Thread launchClientThread(RouterGatewayClient client, boolean waitForClientToStart)
    {
        Thread routerGatewayClientThread = new Thread(client, "RouterGatewayClientThread " + client.getId());
        routerGatewayClientThread.start();
        if (waitForClientToStart)
        {
            while (!client.isStartupFinished())
            {
                try
                {
                    Thread.sleep(100);
                }
                catch (Exception ignored)
                {
                }
            }
        }
        return routerGatewayClientThread;
    }

    /**
     * Builds the id as name@host[pid] from the tungsten.router.name and wrapper.java.pid
     * properties and the local host name. Missing parts fall back to "unknown", "localhost" and
     * "N/A", for example "unknown@db1[N/A]". It then loops forever over connect, handshake and
     * command reading.
     */
    public void run()
    {
        StringBuilder idSb = new StringBuilder();
        String displayName = System.getProperty("tungsten.router.name");
        if (displayName == null || displayName.isEmpty())
        {
            displayName = "unknown";
            logger
                    .warn("tungsten.router.name system property undefined - this router logical name will be set to \""
                            + displayName + "\"");
        }
        idSb.append(displayName);
        String host = null;
        try
        {
            host = InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException e1)
        {
            host = "localhost";
            logger.warn("Unable to get local hostname - will be using \"" + host
                    + "\" as hostname");
        }
        idSb.append("@").append(host);

        String pid = System.getProperty("wrapper.java.pid");
        if (pid == null || pid.isEmpty())
        {
            pid = "N/A";
            logger
                    .warn("wrapper.java.pid system property undefined - this router pid will be set to \""
                            + pid + "\"");
        }
        idSb.append("[").append(pid).append("]");

        setMyId(idSb.toString());
        if (logger.isTraceEnabled())
            logger
                    .trace("[CLIENT " + getId()
                            + "]: Starting RouterGatewayClient with manager list: "
                            + managers);

        // Goes up by one for each failed connection attempt, each full pass through the list and
        // each failed session, and is reset to 0 after a handshake succeeds. With two unreachable
        // managers, the count at the k-th end-of-list check is 3k-1, so a delay setting of 30 is
        // passed at the 11th check (32 > 30).
        int nbOfConsecutiveErrors = 0;

        // These two flags record whether this loop put the service offline or on hold, so the
        // reconnect step sets it back online only in that case.
        boolean offlinedByConnectionFailure = false;
        boolean softOfflinedByConnectionFailure = false;
        
        // True until the first automatic online call, which lets the first connection bring the
        // router online even in maintenance mode.
        boolean startingUp = true;
        
        while (true)
        {
            startupFinished = false;
        	String mgrHost = null;
            // Get next manager to try.
            if (managersIterator.hasNext())
                mgrHost = managersIterator.next().trim();
            else
            {
                // The whole list has been tried. The iterator restarts, and if any attempt failed,
                // the connection-loss handling runs and the loop waits one second.
                managersIterator = managers.iterator();

                if (nbOfConsecutiveErrors > 0)
                {
                    if (!maintenanceMode) // Skip following code if in maintenance mode
                    {
                    	// A value of 0 or less turns off the automatic offline step and leaves
                    	// only the on-hold step.
                    	int delayBeforeOfflineIfNoManager = routerConfig.getDelayBeforeOfflineIfNoManager();
                    	
                        // The on-hold step comes first, and only if the router is online. Until it
                        // has succeeded, the offline branch below cannot be reached.
                        if (!softOfflinedByConnectionFailure)
                        {
                            try
                            {
                                if (router.isOnline())
                                {
                                    logger.warn("Manager connection lost, setting service " 
                                    		+ dataServiceName + " state to ONHOLD (suspending new connection requests)");
                                    TSRDriver.getInstance().getDataService(dataServiceName).setOnHold();
                                    softOfflinedByConnectionFailure = true;
                                }
                            }
                            catch (RouterException re)
                            {
                                logger.fatal("Unable to set service " + dataServiceName + " onhold following "
                                        + "manager connection failure - client "
                                        + "application might get outdated nodes to connect to!", re);
                            }
                        }
                        else if (!offlinedByConnectionFailure
                                && delayBeforeOfflineIfNoManager > 0
                                && nbOfConsecutiveErrors > delayBeforeOfflineIfNoManager)
                        {
                            try
                            {
                                logger.warn("Manager connection lost since " + delayBeforeOfflineIfNoManager + "secs"
                                		+ ", setting service " + dataServiceName + " state to OFFLINE automatically");
                                TSRDriver.getInstance().getDataService(dataServiceName).setOffline();
                                offlinedByConnectionFailure = true;
                                // Goes straight back to trying managers with the restarted
                                // iterator, skipping both the one-second wait and the pass count
                                // for this round.
                                continue;
                            }
                            catch (RouterException re)
                            {
                                logger.fatal("Unable to set service " + dataServiceName + " offline following "
                                        + "manager connection failure - client "
                                        + "application might get outdated nodes to connect to!", re);
                            }
                        }
                    }
                    
                    // These messages appear only when debug logging is on, though they are logged
                    // at warn level; the else belongs to the inner if.
                    if (logger.isDebugEnabled())
	                    if (nbOfConsecutiveErrors < 5) 
	                    	logger.warn("Tried all managers in my list (" + managers + ") "
	                                + "will wait 1 second before retrying first");
	                    else if (nbOfConsecutiveErrors == 5) // Alert once in the log file...
	                    	logger.warn("Tried all managers in my list, will keep on retrying silently");
                        
                    // The interrupt is swallowed, so interrupting the thread does not stop the
                    // loop.
                    try
                    {
                        // Wait 1 second before retrying all.
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException ignored)
                    {
                    }
                }

                // Counted once per pass even when the pass ended cleanly with no error.
                nbOfConsecutiveErrors++;
                
                if (managersIterator.hasNext())
                    mgrHost = managersIterator.next().trim();
                else
                    continue;
            }

            // Now try to connect.
            int mgrPort = RouterGatewayConstants.DEFAULT_MANAGER_PORT;
            // Parses the address: "db1:9997" gives host "db1" and port 9997, while a bare "db1"
            // uses DEFAULT_MANAGER_PORT. A port that is not a number throws here and counts as a
            // failed attempt.
            try
            {
                // host:port form
                if (mgrHost.contains(":"))
                {
                    String splitPattern = ":";
                    if (mgrHost.contains("\\:"))
                        splitPattern = "\\:";
                    String[] mgrHostPort = mgrHost.split(splitPattern);
                    mgrPort = Integer.parseInt(mgrHostPort[1]);
                    mgrHost = mgrHostPort[0];
                }
                
                // The connect is bounded by the gateway timeout. The read timeout is set to the
                // keep-alive value, so a manager that sends nothing for that long makes
                // readCommand see a SocketTimeoutException.
                socket.connect(new InetSocketAddress(mgrHost, mgrPort),
                                routerConfig.getGatewayConnectTimeoutMs());
                socket.setTcpNoDelay(true);
                socket.setSoTimeout(routerConfig.getKeepAliveTimeout());

                // Create a PrintWriter and BufferedReader
                in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                out = new PrintWriter(socket.getOutputStream());

                if (logger.isInfoEnabled())
                    logger.info("[CLIENT " + getId()
                            + "]: Successfully connected to manager "
                            + mgrHost + ":" + mgrPort);

                this.managerConnectedTo = mgrHost;
                
                // Send this router id in the handshake.
                reusableTP.put("router.id", getId());

                if (logger.isTraceEnabled())
                    logger
                            .trace("[CLIENT " + getId()
                                    + "]: Sending following config in handshake "
                                    + reusableTP);
                // The handshake order is fixed: the router id goes out, then two property blocks
                // are read, the answer first and the cluster configuration second. The manager
                // must send them in that order.
                reusableTP.send(out);

                TungstenProperties answer = TungstenProperties
                        .createFromStream(in);

                if (logger.isTraceEnabled())
                    logger
                            .trace("[CLIENT " + getId()
                                    + "]: Manager answered with manager list: "
                                    + answer);

                // The answer's "managers" list may add managers not yet known; "maintenanceMode"
                // is applied only when present.
                mergeManagerList(answer.getStringList("managers"));
                
                // Handle if in maintenance mode
                if (answer.containsKey("maintenanceMode"))
                	setMaintenanceMode(answer.getString("maintenanceMode"));

                // Read dataservices map
                TungstenProperties clusterConfig = TungstenProperties
                        .createFromStream(in);

                Map<String, Map<String, TungstenProperties>> newClusterMap = clusterConfig
                        .getClusterMap();

                if (logger.isTraceEnabled())
                    logger.trace("[CLIENT " + getId()
                            + "]: Manager sent cluster config: " + newClusterMap);

                // The router's cluster view is replaced before any command is read.
                router.setClusterMap(newClusterMap);

            }
            catch (Exception e)
            {
            	// Any failure during connect or handshake counts one error, closes the connection
            	// and moves straight to the next manager, with no delay.
            	nbOfConsecutiveErrors++;
                cleanup();

                if (logger.isTraceEnabled())
                    logger.trace("[CLIENT " + getId()
                            + "]: Could not connect to manager " + mgrHost
                            + ":" + mgrPort + ". Trying next in my list.", e);
                continue;
            }

            try
            { // succesfully connected to manager.
            	nbOfConsecutiveErrors = 0;

                if (logger.isTraceEnabled())
                    logger
                            .trace("[CLIENT " + getId()
                                    + "]:  Starting reading command...");

                // Only from this point do launchClientThread and allInstancesStartupFinished see
                // this client as started.
                startupFinished = true;

                // Only if autoEnable is set to true in router.properties:
                // go online on first connection, or on reconnection when not in maintenance mode
                if ((startingUp || !maintenanceMode) && RouterManager.getInstance().getConfig().isAutoEnable())
                {
	                // Locking the shared configuration makes the offline check and online() one
	                // step across all clients using the same RouterManager. startingUp is cleared
	                // only when online() is actually called here.
	                synchronized (dataServicesConfig) 
	                {
	                    if (RouterManager.getInstance().isOffline())
	                    {
	                    	logger.info("Manager connection established - going online automatically since autoEnable is set to true in router.properties");
	                    	RouterManager.getInstance().online();
	                    	
	                    	startingUp = false;
	                    }
	                }
                }
                
                // Undoes only what this loop did on connection loss, then clears both flags so the
                // next loss starts again from the on-hold step.
                if (softOfflinedByConnectionFailure || offlinedByConnectionFailure)
                {
                	logger.info("Manager connection established - setting service " + dataServiceName + " state back to ONLINE");
                    TSRDriver.getInstance().getDataService(dataServiceName).setOnline();
                    offlinedByConnectionFailure = false;
                    softOfflinedByConnectionFailure = false;
                }
                
                // Read next command from Manager and run it.
                // Run until we get to the end of the exchange.
                char command;
                TungstenProperties args = null;
                // Each command is one character followed by a properties block. runCommand returns
                // true only for quit, and failed commands are answered with an error while the
                // session stays open.
                while (true)
                {
                    command = readCommand();
                    args = TungstenProperties.createFromStream(in);
                    
                    if (runCommand(command, args))
                    	break;
                }
                
                // After a clean quit, the loop reconnects to the next manager in the iterator
                // without adding to the error count.
                logger.info("[CLIENT " + getId()
						+ "]: Got cleanly disconnected - reconnecting to next manager");
                cleanup();

            }
            catch (Exception e)
            {
            	// A read timeout, end of stream or I/O error during the session counts as one
            	// error and ends this session.
            	nbOfConsecutiveErrors++;
                cleanup();
                logger.error("[CLIENT " + getId()
                        + "]: Encountered exception while working with "
                        + mgrHost + ". Trying next manager", e);
                
                if (logger.isDebugEnabled())
                    logger.debug("Error was:", e);
            }
        }
    }

    /**
     * Clean up connection artifacts
     */
    private void cleanup()
    {
        // Each resource is closed and set to null, so cleanup can be called again on a connection
        // already torn down.
        if (out != null)
        {
            out.close();
            out = null;
        }
        if (in != null)
        {
            try
            {
                in.close();
            }
            catch (IOException ignored)
            {
            }
            in = null;
        }
        if (socket != null)
        {
            try
            {
                socket.close();
            }
            catch (IOException ignored)
            {
            }
            // Replaced so the next connect attempt has an unconnected socket.
            socket = new Socket();
        }
    }

    /**
     * Merges in a list of strings. Reinits the iterator to ensure we try all on
     * next connect attempt
     * 
     * @param mgrs
     */
    private void mergeManagerList(List<String> mgrs)
    {
        // Only addresses not already in the set are added, compared as exact strings, so "db1" and
        // "db1:9997" count as different. The iterator is rebuilt only after an addition, so
        // otherwise the current pass goes on where it was.
        boolean listWasModified = false;
        for (String newMgr : mgrs)
        {
            if (managers.contains(newMgr))
                continue;
            managers.add(newMgr);
            listWasModified = true;
        }
        if (listWasModified)
            managersIterator = managers.iterator();
    }

    /**
     * Runs a command described by options stored in a TungstenProperties object.
     * 
     * @param command the command to execute
     * @param args TungstenProperties with options
     * @return true if manager indicate that this communication is over
     */
    private boolean runCommand(char command, TungstenProperties args)
    {
        if (logger.isTraceEnabled())
            logger
                    .trace("[CLIENT " + getId() + "]: Received command "
                            + RouterGatewayConstants.commandToText(command)
                            + " with args " + args);

        // Records the time of every command received, including unknown or failing ones.
        setLastUpdateToNow();
        
        // if set, will go automatically offline and reset cluster view in case of failure
        boolean failsafe = args.getBoolean("failSafe", "false", false);
        // Stays false if the command throws; the finally block combines it with failsafe.
        boolean commandExecutionSuccess = false; // set to true upon successful command execution.
        
        try
        {
	        switch (command)
	        {
	            // Acknowledges and returns true, which ends the command loop in run; finally still
	            // runs, but success is already true.
	            case RouterGatewayConstants.COMMAND_QUIT :
	                sendAck();
	                commandExecutionSuccess = true;
	                return true;
	
	            case RouterGatewayConstants.COMMAND_ONLINE :
	            	// A simulated error thrown here skips the action and the ack, so the manager
	            	// receives an error reply instead.
	            	injectFaultIfApplicable(command);
	                router.online();
	                sendAck();
	                commandExecutionSuccess = true;
	                break;
	
	            case RouterGatewayConstants.COMMAND_OFFLINE :
	            	injectFaultIfApplicable(command);
	                router.offline();
	                sendAck();
	                commandExecutionSuccess = true;
	                break;
	
	            // Replaces the cluster view the same way the handshake does.
	            case RouterGatewayConstants.COMMAND_CONFIGURE :
	            	injectFaultIfApplicable(command);
	                Map<String, Map<String, TungstenProperties>> newClusterMap = args
	                        .getClusterMap();
	                if (logger.isTraceEnabled())
	                    logger.trace("[CLIENT " + getId()
	                            + "]: Manager sent cluster config: "
	                            + newClusterMap);
	
	                router.setClusterMap(newClusterMap);
	                sendAck();
	                commandExecutionSuccess = true;
	                break;
	            // Status and the trace commands reply with a "result" entry instead of an empty
	            // ack.
	            case RouterGatewayConstants.COMMAND_STATUS :
	                reusableTP.clear();
	                reusableTP.setString("result", router.status());
	                reusableTP.send(out);
	                commandExecutionSuccess = true;
	                break;
	            case RouterGatewayConstants.COMMAND_TRACE :
	                String vectorPath = args.getString("vectorPath");
	                boolean enableFlag = args.getBoolean("enableFlag");
	                reusableTP.clear();
	                reusableTP.setString("result", router.trace(vectorPath, enableFlag));
	                reusableTP.send(out);
	                commandExecutionSuccess = true;
	                break;
	            case RouterGatewayConstants.COMMAND_TRACE_ENABLE :
	                enableFlag = args.getBoolean("enableFlag");
	                reusableTP.clear();
	                reusableTP.setString("result", router.traceEnable(enableFlag));
	                reusableTP.send(out);
	                commandExecutionSuccess = true;
	                break;
	            // The reply is the trace list as it stands after the reset.
	            case RouterGatewayConstants.COMMAND_TRACE_RESET :
	                reusableTP.clear();
	                router.traceReset();
	                reusableTP.setString("result", router.traceList());
	                reusableTP.send(out);
	                commandExecutionSuccess = true;
	                break;
	            case RouterGatewayConstants.COMMAND_TRACE_LIST :
	                reusableTP.clear();
	                reusableTP.setString("result", router.traceList());
	                reusableTP.send(out);
	                commandExecutionSuccess = true;
	                break;
	            // The reply carries the data source map for the named service instead of a plain
	            // result.
	            case RouterGatewayConstants.COMMAND_GET_DS_MAP :
	                String serviceName = args.get("serviceName");
	                reusableTP.clear();
	                Map<String, TungstenProperties> map = router
	                        .getDataSourceMap(serviceName);
	                reusableTP.setDataSourceMap(map);
	                reusableTP.send(out);
	                if (logger.isTraceEnabled())
	                    logger.trace("Answering with following ds map: " + map);
	                commandExecutionSuccess = true;
	                break;

	            // The statistics object is sent as is, without the reusable properties.
	            case RouterGatewayConstants.COMMAND_SESSION_STATISTICS :
	                serviceName = args.get("serviceName");
	                router.getSessionStatistics(serviceName).send(out);
	                commandExecutionSuccess = true;
	                break;
	
	            case RouterGatewayConstants.COMMAND_UPDATE_DS :
	            	injectFaultIfApplicable(command);
	                serviceName = args.get("serviceName");
	                router.updateDs(serviceName,
	                        (TungstenProperties) args.getObject("dsToUpdate"));
	                sendAck();
	                commandExecutionSuccess = true;
	                break;
	
	            // Only the "name" entry of the dsToRemove properties is passed on to removeDs.
	            case RouterGatewayConstants.COMMAND_REMOVE_DS :
	            	injectFaultIfApplicable(command);
	                serviceName = args.get("serviceName");
	                router.removeDs(serviceName, ((TungstenProperties) args
	                        .getObject("dsToRemove")).getString("name"));
	                sendAck();
	                commandExecutionSuccess = true;
	                break;
	
	            case RouterGatewayConstants.COMMAND_RESET_CLUSTER_VIEW :
	                router.resetClusterView();
	                if (logger.isInfoEnabled())
	                    logger.info("Cluster configuration reset");
	                sendAck();
	                commandExecutionSuccess = true;
	                break;
	                
	            // The notification arrives flattened under the "notification." and
	            // "notificationArgs." prefixes; the code then reads unprefixed keys such as
	            // "notificationSource" from the two subsets.
	            case RouterGatewayConstants.COMMAND_NOTIFICATION :
	                // Handle manager notifications
	                TungstenProperties rnTp = args.subset("notification.", true);
	                TungstenProperties rnArgsTp = args.subset("notificationArgs.", true);
	                String notificationSource = rnTp.getString("notificationSource");
	                // Taken out so applyProperties does not set it; the resource properties come
	                // from the notificationArgs subset instead.
	                rnTp.remove("resourceProps"); // set apart
	                
	                ClusterResourceNotification rn = null;
	                // A source containing "TungstenReplicatorChecker" gives a replicator
	                // notification, and any other source gives a data server notification. The
	                // placeholder constructor values are then overwritten from rnTp by
	                // applyProperties.
	                if (notificationSource.contains("TungstenReplicatorChecker")) 
	                    rn = new ReplicatorNotification("dummy", "dummy", "dummy", "dummy", ResourceState.UNKNOWN, null);
	                else
	                	rn = new DataServerNotification("dummy", "dummy", "dummy", ResourceState.UNKNOWN, null, null, null);
	                	
	                rnTp.applyProperties(rn, true);
	                rn.setResourceProps(rnArgsTp);
	                
	                router.deliverNotification(rn);
	                
	                sendAck();
	                commandExecutionSuccess = true;
	                break;
	                
	            case RouterGatewayConstants.COMMAND_SET_MAINTENANCE_MODE :
	            	setMaintenanceMode(args.getString("maintenanceMode"));
	                sendAck();
	                commandExecutionSuccess = true;
	                break;
	
	            // An unknown command becomes an exception, so the catch below sends the manager an
	            // error reply, and the session goes on.
	            default :
	                throw new RouterException("Received unknown command "
	                        + command + " ("
	                        + RouterGatewayConstants.commandToText(command)
	                        + ") with args " + args);
	        }
        }
        catch (Exception e)
        {
            // The error reply joins the message with the exception's text; returning false
            // afterwards keeps the session open.
            String error = "Got error while running command " + command + " with args " + args;
            logger.error(error, e);
            sendError(error + e);
        }
        finally
        {
        	// When the manager sets "failSafe" (default false) and the command did not succeed,
        	// the router goes offline at once and its cluster view is cleared. Errors from either
        	// step are ignored so both are attempted.
        	if (!commandExecutionSuccess && failsafe)
        	{
        		logger.error("An error occured while executing a failsafe command - going automatically offline and disconnecting from manager");
        		try {router.immediateOffline();} catch(Exception ignore) {}
        		try {router.resetClusterView();} catch(Exception ignore) {}
        	}
        }
            
        // False keeps run reading the next command.
        return false;
    }

    /**
     * Performs fault injection in command execution if specified by trace vector
     * 
     * @param command
     * @throws RouterException
     */
    protected void injectFaultIfApplicable(char command) throws RouterException {
        
        // Delay or fail the command if specified by trace vector
        if (currentTraceVectorManager
                .isEnabled(
                        TraceVectorComponent.router,
                        CATEGORY_COMMAND_EXEC,
                        ADD_DELAY))
        {
            // After the delay, the command carries on normally.
            addFakeDelay();
        }
        else if (currentTraceVectorManager
                .isEnabled(
                        TraceVectorComponent.router,
                        CATEGORY_COMMAND_EXEC,
                        THROW_ERROR))
        {
            throw new RouterException("Simulating an error executing " + RouterGatewayConstants.commandToText(command));
        }
    }

    private void addFakeDelay()
    {
        logger.info("Sleeping 2 minutes to mimic a slow router");
        
        try
        {
            // 2 x 60 x 1000 = 120000 ms; an interrupt ends the wait early without notice.
            Thread.sleep(2*60*1000);
        }
        catch (InterruptedException ie)
        {}
    }
 
    /**
     * Blocks until a new command is available or connection is lost.
     * 
     * @return the next command from the manager
     * @throws IOException
     */
    private char readCommand() throws IOException
    {

        // -1 stays only when the stream has ended, and is checked after the loop.
        int cmd = -1;
        boolean retry = false;
		int retryCount = 0;
		
		do 
		{
			try
			{
				retry = false;
				// Blocks for up to the keep-alive timeout set on the socket in run.
				cmd = in.read();
			}
			catch (SocketTimeoutException ste) 
			{
				// If not in maintenance mode we throw it back to the caller
				if (! maintenanceMode)
				{
					// Outside maintenance mode, a silent manager ends the session; the rethrown
					// timeout reaches run's error handling.
					logger.error(String.format("Timeout caught during read of manager command from manager '%s'. " +
							"This can be a configuration error. Check that you have enabled \"manager.notifications.send\" in manager.properties", managerConnectedTo));
					throw ste;
				}
				else // In maintenance mode we want to keep on retrying
				{
					// Logs the 1st, 11th, 21st and later timeouts (retry=1, 11, ...) while the
					// read keeps being retried.
					if (retryCount++ % 10 == 0)
						logger.warn(String.format("Timeout caught during read of manager command from manager '%s'\n" +
								"while in maintenance mode. Retrying the read, retry=%d", managerConnectedTo, retryCount));
					retry = true;
				}
			}
		}
		while (retry);

        if (cmd == -1)
        {
            // End of stream is turned into an exception so run counts it as an error and tries the
            // next manager.
            throw new IOException("End of input stream reached");
        }
        else
        {
            return (char) cmd;
        }

    }

    /**
     * Sends an empty TungstenProperties to manager as an acknowledgment
     */
    private void sendAck()
    {
        // Clearing drops the previous reply, so the ack is an empty properties block.
        reusableTP.clear();
        reusableTP.send(out);
    }

    private void setLastUpdateToNow()
    {
        lastTimeUpdated = System.currentTimeMillis();
    }

    /**
     * 
     * Sends a TungstenProperties wrapping an error message to manager
     * 
     * @param error message to send
     */

    private void sendError(String error)
    {
        // Cleared first so the error reply holds only the "error" entry.
        reusableTP.clear();
        reusableTP.setString("error", error);
        reusableTP.send(out);
    }

    public boolean isStartupFinished()
    {
        return startupFinished;
    }

    public long getLastUpdated()
    {
        return lastTimeUpdated;
    }

    /**
     * Loads the services configuration, then creates one client per data service name with that
     * service's manager list and starts each thread without waiting. Each client gets a clone of
     * the router configuration, so setting its manager list does not touch the shared one. A
     * second call builds a new list and starts new threads, and threads already running are not
     * stopped.
     */
    public static synchronized void initialize() throws RouterException
    {
        try
        {
            dataServicesConfig = DataServicesConfiguration.getInstance();
        }
        catch (ConfigurationException cause)
        {
            throw new RouterException("Could not read services configuration (dataservices.properties)", cause);
        }
        
        _instances = new ArrayList<RouterGatewayClient>();
        Map<String, List<String>> mgrs = DataServicesConfiguration.getPhyicalDataServiceManagersList();
        if (mgrs.isEmpty())
            throw new RouterException("No managers found in dataservices.properties");
        
        for (String compositeDataSourceName : mgrs.keySet())
        {
            List<String> managerList = mgrs.get(compositeDataSourceName);

            RouterConfiguration rc = (RouterConfiguration) RouterManager.getInstance().getConfig().clone();
            rc.setManagerList(managerList);
            RouterGatewayClient newRgc = new RouterGatewayClient(rc, compositeDataSourceName);
            _instances.add(newRgc);
            _threads.add(RouterGatewayClient.launchClientThread(newRgc, false));
        }
    }
    
    /**
     * Initializes on first use; initialize itself is synchronized.
     */
    public static List<RouterGatewayClient> getInstances() throws RouterException {
    	if (_instances == null)
    		initialize();
    	
		return _instances;
	}
    
    public static boolean hasInstance()
    {
    	return _instances != null;
    }
    
    /**
     * Returns false before initialization, or if any client is null or not yet connected; an empty
     * instance list returns true.
     */
    public static boolean allInstancesStartupFinished() throws RouterException
    {
    	if (!hasInstance())
    		return false;
    	
        for (RouterGatewayClient rgc : getInstances())
        {
            if (rgc != null && rgc.isStartupFinished())
                continue;
            else
                return false;
        }
        
        return true;
    }

    public String getId()
    {
        return id;
    }

    /**
     * @param id the id to set
     */
    private void setMyId(String id)
    {
        // Every '#' becomes '_', for example "r#1@h[12]" becomes "r_1@h[12]".
        if (id.contains("#"))
            id = id.replace('#', '_');
        this.id = id;
    }

    /**
     * Returns dataServicesConfig value.
     * 
     * @return Returns the dataServicesConfig.
     */
    public static DataServicesConfiguration getDataServicesConfig()
    {
        return dataServicesConfig;
    }

	/**
	 * "maintenance" or "manual", in any case, turns the mode on; any other value, null included,
	 * turns it off. A log line is written only when the mode changes.
	 */
	public void setMaintenanceMode(String newMode) {
		boolean paramIsMaintenance = MODE_MAINTENANCE.equalsIgnoreCase(newMode)
				|| MODE_MANUAL.equalsIgnoreCase(newMode);
		if (paramIsMaintenance != maintenanceMode) {
			maintenanceMode = paramIsMaintenance;
			if (logger.isInfoEnabled())
				logger.info("Maintenance mode set to " + maintenanceMode);
		}
	}
}
