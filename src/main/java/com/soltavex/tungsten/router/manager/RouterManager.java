/*
 * Runs the SQL router's administrative lifecycle as a finite-state machine with the states START,
 * OFFLINE, ONLINE, ONHOLD, DISABLING, WAITING_FOR_DISCONNECT and END. Public operations such as
 * online(), offline() and configure() wrap a request in an event and pass it to onEvent(). The
 * state machine picks a transition by guard, and the transition's action calls TSRDriver to
 * enable, disable, configure or cancel connections. A single shared instance is built by
 * initializeRouterManager(), which also exposes it over JMX when the older protocol is configured
 * and starts the notification listeners. Each state change is logged and sent as an
 * SQLRouterNotification to the registered listeners, and per-datasource updates go to the driver
 * under a lock on the datasource object.
 */
package com.soltavex.tungsten.router.manager;

import com.soltavex.tungsten.common.cluster.resource.DataSource;
import com.soltavex.tungsten.common.cluster.resource.ResourceState;
import com.soltavex.tungsten.common.cluster.resource.notification.ClusterResourceNotification;
import com.soltavex.tungsten.common.cluster.resource.notification.SQLRouterNotification;
import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.common.config.cluster.ConfigUtilities;
import com.soltavex.tungsten.common.config.cluster.ConfigurationException;
import com.soltavex.tungsten.common.config.cluster.RouterConfiguration;
import com.soltavex.tungsten.common.jmx.DynamicMBeanHelper;
import com.soltavex.tungsten.common.jmx.JmxManager;
import com.soltavex.tungsten.common.jmx.MethodDesc;
import com.soltavex.tungsten.common.jmx.ParamDesc;
import com.soltavex.tungsten.common.patterns.notification.NotificationGroupMember;
import com.soltavex.tungsten.common.patterns.notification.ResourceNotificationException;
import com.soltavex.tungsten.common.patterns.notification.ResourceNotificationListener;
import com.soltavex.tungsten.common.patterns.notification.ResourceNotifier;
import com.soltavex.tungsten.common.patterns.notification.adaptor.ManagerNotificationAdaptor;
import com.soltavex.tungsten.common.utils.CLUtils;
import com.soltavex.tungsten.common.utils.TraceVectorComponent;
import com.soltavex.tungsten.common.utils.TraceVectorManager;
import com.soltavex.tungsten.common.utils.Traceable;
import com.soltavex.tungsten.commons.patterns.fsm.Action;
import com.soltavex.tungsten.commons.patterns.fsm.Entity;
import com.soltavex.tungsten.commons.patterns.fsm.EntityAdapter;
import com.soltavex.tungsten.commons.patterns.fsm.Event;
import com.soltavex.tungsten.commons.patterns.fsm.EventTypeGuard;
import com.soltavex.tungsten.commons.patterns.fsm.FiniteStateException;
import com.soltavex.tungsten.commons.patterns.fsm.Guard;
import com.soltavex.tungsten.commons.patterns.fsm.NegationGuard;
import com.soltavex.tungsten.commons.patterns.fsm.PositiveGuard;
import com.soltavex.tungsten.commons.patterns.fsm.State;
import com.soltavex.tungsten.commons.patterns.fsm.StateChangeListener;
import com.soltavex.tungsten.commons.patterns.fsm.StateMachine;
import com.soltavex.tungsten.commons.patterns.fsm.StateTransitionMap;
import com.soltavex.tungsten.commons.patterns.fsm.StateType;
import com.soltavex.tungsten.commons.patterns.fsm.Transition;
import com.soltavex.tungsten.commons.patterns.fsm.TransitionFailureException;
import com.soltavex.tungsten.commons.patterns.fsm.TransitionNotFoundException;
import com.soltavex.tungsten.commons.patterns.fsm.TransitionRollbackException;
import com.soltavex.tungsten.router.jdbc.TSRDriver;
import com.soltavex.tungsten.router.resource.DataService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.management.NotificationBroadcasterSupport;

import org.apache.log4j.Logger;

/**
 * Encapsulates all administrative access to
 * com.soltavex.tungsten.router.TSRDriver. This class controls all activities
 * such as enabling/disabling the driver, when to initiate configurations, etc.
 * 
 * @see com.soltavex.tungsten.router.jdbc.TSRDriver
 */

public class RouterManager extends NotificationBroadcasterSupport
        implements
            RouterManagerMBean,
            StateChangeListener,
            ResourceNotifier,
            EventListener,
            ResourceNotificationListener,
            Runnable, Traceable
{
    private static Logger           logger                                         = Logger
                                                                                           .getLogger(RouterManager.class);

    /**
     * When true, the enable, disabling, wait-for-disconnect, close-all and shutdown actions return
     * at once, so the state machine still moves between states but the driver is never touched.
     * The startup and configure actions do not check this flag, so configuration is still loaded
     * and applied.
     */
    private boolean                 operateAsStub                                  = false;

    /**
     * The one shared instance. It is created lazily by initializeRouterManager() and stays null if
     * the constructor throws, so a later call tries again.
     */
    private static RouterManager    _instance                                      = null;

    /**
     * Held apart from config.getClusterName(); doNotify() reads the configuration's cluster name,
     * not this field.
     */
    private static String           clusterName                                    = null;

    public static final String      SERVICE_NAME                                   = "sql-router";

    public static final String      RMI_HOST_KEY                                   = "router.rmi.host";

    public static final String      RMI_HOST_DEFAULT                               = "localhost";

    public static final String      RMI_PORT_KEY                                   = "router.rmi.port";

    public static final String      DRIVER_CLASS_KEY                               = "router.driver";

    public static final String      DRIVER_DELEGATE_KEY                            = "router.driverDelegate";

    public static final String      DEFAULT_DRIVER                                 = "com.soltavex.tungsten.router.jdbc.TSRDriver";

    public static final String      DEFAULT_DELEGATE                               = "com.mysql.jdbc.Driver";

    public static final String      MASTER_URL_KEY                                 = "router.masterURL";

    public static final String      SLAVE_URL_KEY                                  = "router.slaveURL";

    public static final String      SERVICE_KEY                                    = "service";

    public static final String      AUTO_ENABLE_KEY                                = "router.autoEnable";

    public static final String      AUTO_CONFIGURE_KEY                             = "router.autoConfigure";

    public static final String      WAIT_FOR_DISCONNECT_KEY                        = "router.waitForDisconnect";

    public static final String      WAIT_FOR_DISCONNECT_TIMEOUT                    = "router.waitForDisconnectTimeout";

    public static final String      DEFAULT_DATA_SERVICE_NAME                      = "default";

    /**
     * Shared configuration for the whole class. configureRouter() replaces it only after a new one
     * loads and validates, and most other members (guards, status, doNotify, setDynamicProperty)
     * read it directly.
     */
    private static RouterConfiguration config                                         = null;

    /**
     * Created and started only when the configuration does not use the new protocol; otherwise it
     * stays null.
     */
    private static JmxManager       jmxServer;

    Thread                          routerMgrThread                                = null;

    Thread                          policyMgrThread                                = null;

    static Thread                   notifierMonThread                              = null;

    /**
     * Set, together with notifierMonThread, only by startRouterNotificationManager();
     * deliverNotification() refuses notifications while it is null.
     */
    static ManagerNotificationAdaptor      resNotifier                              = null;

    /**
     * Static, so every listener added through any instance lands in the same list;
     * notifyListeners() walks it in insertion order.
     */
    private static Collection<ResourceNotificationListener> listeners                              = new ArrayList<ResourceNotificationListener>();

    /**
     * Built in the constructor from the state transition map; every state query and event goes
     * through it.
     */
    private StateMachine            sm                                             = null;

    /**
     * State names; isOffline(), isOnline() and routerStateToResourceState() compare against these
     * strings, so renaming one changes what those methods report.
     */
    private static final String     S_START                                        = "START";

    private static final String     S_OFFLINE                                      = "OFFLINE";

    private static final String     S_ONLINE                                       = "ONLINE";

    private static final String     S_ONHOLD                                       = "ONHOLD";

    private static final String     S_DISABLING                                    = "DISABLING";

    private static final String     S_WAITING_FOR_DISCONNECT                       = "WAITING_FOR_DISCONNECT";

    private static final String     S_END                                          = "END";

    /**
     * Transition names, used only for logging and the rollback and failure messages in onEvent().
     * Two transitions out of OFFLINE share T_OFFLINE_TO_ONLINE and differ only by guard.
     */
    private static final String     T_START_TO_OFFLINE                             = "START_TO_OFFLINE";

    private static final String     T_OFFLINE_TO_ONLINE                            = "OFFLINE_TO_ONLINE";

    private static final String     T_OFFLINE_TO_OFFLINE_WITH_CONFIGURE            = "OFFLINE_TO_OFFLINE_WITH_CONFIGURE";

    private static final String     T_ONLINE_TO_ONLINE_WITH_CONFIGURE              = "ONLINE_TO_ONLINE_WITH_CONFIGURE";

    private static final String     T_ONLINE_TO_DISABLING                          = "ENABLED_TO_DISABLING";

    private static final String     T_ONLINE_TO_ONHOLD                             = "ENABLED_TO_ONHOLD";

    private static final String     T_ONHOLD_TO_ONLINE                             = "ONHOLD_TO_ENABLED";

    private static final String     T_ONHOLD_TO_DISABLING                          = "ONHOLD_TO_DISABLING";

    private static final String     T_ONHOLD_TO_ONHOLD_WITH_CONFIGURE              = "ONHOLD_TO_ONHOLD_WITH_CONFIGURE";

    private static final String     T_DISABLING_TO_DOING_CLOSE_ALL                 = "DISABLING_TO_DOING_CLOSE_ALL";

    private static final String     T_DISABLING_TO_WAITING_DISCONNECT              = "DISABLING_TO_WAITING_DISCONNECT";

    private static final String     T_WAITING_DISCONNECT_TO_DOING_CLOSE_ALL        = "T_WAITING_DISCONNECT_TO_DOING_CLOSE_ALL";

    private static final String     T_OFFLINE_TO_SHUTDOWN                          = "OFFLINE_TO_SHUTDOWN";

    /**
     * Identifiers for the three trace vectors registered by initTrace() under this class's simple
     * name.
     */
    private static final int        INJECT_DS_OFFLINE_EXCEPTION                    = 1;

    private static final int        INJECT_DS_ONLINE_EXCEPTION                     = 2;

    private static final int        INJECT_CONFIGURE_EXCEPTION                     = 3;

    /**
     * Holds the trace vectors that trace(), traceEnable(), traceAutoDisable(), traceList() and
     * traceReset() operate on.
     */
    private TraceVectorManager      traceVectorManager                             = new TraceVectorManager();

    /**
     * Applied once by the constructor. startupGuard accepts it in START, and autoEnableGuard
     * accepts it in OFFLINE when auto-enable is configured.
     */
    class StartEvent extends Event
    {
        public StartEvent()
        {
            super(null);
        }
    }

    /**
     * Carries the new cluster map as the event's data. configureAction treats null data as a
     * request to reload the configuration from its source instead.
     */
    class ConfigureEvent extends Event
    {
        public ConfigureEvent(Map<String, Map<String, TungstenProperties>> newClusterMap)
        {
            super(newClusterMap);
        }
    }

    class ConfigureSuccessEvent extends Event
    {
        public ConfigureSuccessEvent()
        {
            super(null);
        }
    }

    class ConfigureFailEvent extends Event
    {
        public ConfigureFailEvent()
        {
            super(null);
        }
    }

    class SoftOfflineEvent extends Event
    {
        public SoftOfflineEvent()
        {
            super(null);
        }
    }

    /**
     * Keeps the optional datasource list in its own field and passes null to the base class, so
     * getData() is overridden to return that list; null means no particular datasource asked. The
     * handled flag is only stored here for callers to set and read.
     */
    class OfflineEvent extends Event
    {
        // This can be null -- or non-empty to indicate which ds requested
        // offline
        private Map<String, TungstenProperties> dsList  = null;
        private boolean                         handled = false;

        public OfflineEvent()
        {
            super(null);
        }

        public OfflineEvent(Map<String, TungstenProperties> dsList)
        {
            super(null);
            this.dsList = dsList;
        }

        // Conveniently return null to callers if dsList is not set
        public Map<String, TungstenProperties> getData()
        {
            return dsList;
        }

        public void setHandled(boolean handled)
        {
            this.handled = handled;
        }

        public boolean isHandled()
        {
            return this.handled;
        }
    }

    /**
     * Holds the same data as OfflineEvent; the difference lies only in its type, which
     * waitForDisconnectGuard checks so that the wait for active connections is skipped.
     */
    class ImmediateOfflineEvent extends Event
    {
        // This can be null -- or non-empty to indicate which ds requested
        // offline
        private Map<String, TungstenProperties> dsList  = null;
        private boolean                         handled = false;

        public ImmediateOfflineEvent()
        {
            super(null);
        }

        public ImmediateOfflineEvent(Map<String, TungstenProperties> dsList)
        {
            super(null);
            this.dsList = dsList;
        }

        // Return dsList or null if it is not set
        public Map<String, TungstenProperties> getData()
        {
            return dsList;
        }

        public void setHandled(boolean handled)
        {
            this.handled = handled;
        }

        public boolean isHandled()
        {
            return this.handled;
        }
    }

    /**
     * Accepted by enableGuard from OFFLINE or ONHOLD, and explicitly refused by autoEnableGuard,
     * so a manual online request never takes the auto-enable path.
     */
    class OnlineEvent extends Event
    {
        // This can be null -- or non-empty to indicate which ds requested online
        private Map<String, TungstenProperties> dsList  = null;
        private boolean                         handled = false;

        public OnlineEvent()
        {
            super(null);
        }

        public OnlineEvent(Map<String, TungstenProperties> dsList)
        {
            super(null);
            this.dsList = dsList;
        }

        // Return dsList or null if it is not set
        public Map<String, TungstenProperties> getData()
        {
            return dsList;
        }

        public void setHandled(boolean handled)
        {
            this.handled = handled;
        }

        public boolean isHandled()
        {
            return this.handled;
        }
    }

    /**
     * The only event that shutdownGuard accepts, and only in OFFLINE, moving the machine to END.
     */
    class ShutdownEvent extends Event
    {
        public ShutdownEvent()
        {
            super(null);
        }
    }

    class WaitForDisconnectEvent extends Event
    {
        public WaitForDisconnectEvent()
        {
            super(null);
        }
    }

    class CloseAllEvent extends Event
    {
        public CloseAllEvent()
        {
            super(null);
        }
    }

    class WaitTimeoutExpiredEvent extends Event
    {
        public WaitTimeoutExpiredEvent()
        {
            super(null);
        }
    }

    class AllClosedEvent extends Event
    {
        public AllClosedEvent()
        {
            super(null);
        }
    }

    class AllDisconnectedEvent extends Event
    {
        public AllDisconnectedEvent()
        {
            super(null);
        }
    }

    /**
     * Runs on START to OFFLINE. A load, validation or driver configure failure becomes a
     * TransitionRollbackException, which onEvent() turns into a RouterException, so a failed first
     * start propagates out of the constructor.
     */
    Action startupAction      = new Action()
                              {
                                  public void doAction(Event evt, Entity entity,
                                          Transition transition, int type)
                                          throws TransitionRollbackException
                                  {
                                      try
                                      {
                                          // Configure the router
                                          configureRouter();
                                      }
                                      catch (RouterException e)
                                      {
                                          logger.debug(
                                                  "Unable to startup the router:",
                                                  e);
                                          throw new TransitionRollbackException(
                                                  e.getLocalizedMessage(), evt,
                                                  entity, transition, type, e);
                                      }
                                  }
                              };

    /**
     * Used by every transition into ONLINE; a driver enable failure rolls the transition back so
     * the machine stays in OFFLINE or ONHOLD.
     */
    Action            enableAction    = new Action()
                                      {
                                          public void doAction(Event evt,
                                                  Entity entity,
                                                  Transition transition,
                                                  int type)
                                                  throws TransitionRollbackException
                                          {
                                              // Skip if we're just a stub
                                              // non-operating router.
                                              if (operateAsStub)
                                              {
                                                  return;
                                              }

                                              // Enable driver if not already
                                              try
                                              {
                                                  logger
                                                          .info("Enabling the driver.");
                                                  enableDriver();
                                              }
                                              catch (RouterException e)
                                              {
                                                  logger.warn(
                                                          "Unable to enable the driver:",
                                                          e);
                                                  throw new TransitionRollbackException(
                                                          "Enable of sql-router failed"
                                                                  + e.getMessage(),
                                                          evt, entity,
                                                          transition, type, e);
                                              }
                                          }
                                      };

    /**
     * Shared by ONLINE to DISABLING, ONLINE to ONHOLD and ONHOLD to DISABLING, so a soft offline
     * disables the driver just as a full offline does; the difference is only which state follows.
     */
    Action            disablingAction = new Action()
                                      {
                                          public void doAction(Event evt,
                                                  Entity entity,
                                                  Transition transition,
                                                  int type)
                                                  throws TransitionRollbackException
                                          {
                                              // Skip if we're just a stub
                                              // non-operating router.
                                              if (operateAsStub)
                                              {
                                                  return;
                                              }

                                              try
                                              {
                                                  disableDriver();
                                              }
                                              catch (RouterException e)
                                              {
                                                  logger.warn(
                                                          "Unable to disable the driver:",
                                                          e);
                                                  throw new TransitionRollbackException(
                                                          "Disable of sql-router failed"
                                                                  + e.getMessage(),
                                                          evt, entity,
                                                          transition, type, e);
                                              }
                                          }
                                      };

    /**
     * Used by the configure self-loops in OFFLINE, ONLINE and ONHOLD. The event data is cast to
     * the cluster map without a check, so only a ConfigureEvent should reach this action, which
     * configureGuard ensures.
     */
    Action            configureAction = new Action()
                                      {
                                          public void doAction(Event evt,
                                                  Entity entity,
                                                  Transition transition,
                                                  int type)
                                                  throws TransitionRollbackException
                                          {
                                              // Configure the router
                                              try
                                              {
                                                  if (evt != null
                                                          && evt.getData() != null)
                                                      configureRouter((Map) evt
                                                              .getData());
                                                  else
                                                      configureRouter();
                                              }
                                              catch (RouterException e)
                                              {
                                                  logger.warn(
                                                          "Unable to configure the router:",
                                                          e);
                                                  throw new TransitionRollbackException(
                                                          "Rolling back to previous state.",
                                                          evt, entity,
                                                          transition, type, e);
                                              }
                                          }
                                      };

    /**
     * Runs on DISABLING to WAITING_FOR_DISCONNECT: it first waits for active connections to end,
     * then cancels whatever remains. A failure in either step rolls back and leaves the machine in
     * DISABLING.
     */
    Action waitForDisconnectAction = new Action()
    {
        public void doAction(Event evt, Entity entity, Transition transition,
                int type) throws TransitionRollbackException
        {
            // Skip if we're just a stub non-operating router.
            if (operateAsStub)
                return;

            try
            {
                TSRDriver.getInstance().waitForAllActive();
            }
            catch (RouterException e)
            {
                logger
                        .debug(
                                "Got an interrupt while"
                                        + " waiting for active connections to disconnect:",
                                e);
                throw new TransitionRollbackException(
                        "Unable to load properties file: " + e.getMessage(),
                        evt, entity, transition, type, e);
            }
            try
            {
                TSRDriver.getInstance().cancelAllActive();
            }
            catch (RouterException r)
            {
                throw new TransitionRollbackException(
                        "Rolling back during close-all", evt, entity,
                        transition, type, r);
            }
        }
    };

    /**
     * Runs on both exits into OFFLINE (from DISABLING directly or from WAITING_FOR_DISCONNECT) and
     * cancels all active connections; a failure rolls back to the source state.
     */
    Action closeAllAction     = new Action()
                              {
                                  public void doAction(Event evt,
                                          Entity entity, Transition transition,
                                          int type)
                                          throws TransitionRollbackException
                                  {
                                      // Skip if we're just a stub non
                                      // operating router.
                                      if (operateAsStub)
                                      {
                                          return;
                                      }

                                      try
                                      {
                                          TSRDriver.getInstance()
                                                  .cancelAllActive();
                                      }
                                      catch (RouterException r)
                                      {
                                          throw new TransitionRollbackException(
                                                  "Rolling back during close-all",
                                                  evt, entity, transition,
                                                  type, r);
                                      }
                                  }
                              };

    /**
     * Runs on OFFLINE to END and disables the driver again before the machine ends; a failure
     * rolls back to OFFLINE.
     */
    Action            shutdownAction  = new Action()
                                      {
                                          public void doAction(Event evt,
                                                  Entity entity,
                                                  Transition transition,
                                                  int type)
                                                  throws TransitionRollbackException
                                          {

                                              // Skip if we're just a stub
                                              // non-operating router.
                                              if (operateAsStub)
                                              {
                                                  return;
                                              }

                                              try
                                              {
                                                  disableDriver();
                                              }
                                              catch (RouterException e)
                                              {
                                                  logger
                                                          .debug(
                                                                  "Exception while disabling the driver:",
                                                                  e);
                                                  throw new TransitionRollbackException(
                                                          "Unable to disable the driver. Rolling back to previous state."
                                                                  + e.getMessage(),
                                                          evt, entity,
                                                          transition, type, e);
                                              }

                                          }
                                      };

    /**
     * Creates a new <code>RouterManager</code> object
     * 
     * @throws RouterException
     */
    public RouterManager() throws RouterException
    {
        try
        {
            // A trace setup failure is only logged, so construction of the state machine continues
            // without trace vectors.
            initTrace();
        }
        catch (Exception e)
        {
            logger.warn("Unable to initialize the trace subsystem", e);
        }

        // Construct map of states and transitions
        StateTransitionMap map = new StateTransitionMap();

        // TODO: localize strings

        // @formatter:off
        
        State sStart = new State(S_START, StateType.START);
        // Only START is a start state and only END is an end state; all other states are active
        // and can receive further events.
        State sDisabled = new State(S_OFFLINE, StateType.ACTIVE);
        State sEnabled = new State(S_ONLINE, StateType.ACTIVE);
        State sDisabling = new State(S_DISABLING, StateType.ACTIVE);
        State sWaitingForDisconnect = new State(S_WAITING_FOR_DISCONNECT, StateType.ACTIVE);
        State sOnHold = new State(S_ONHOLD, StateType.ACTIVE);
        State sEnd = new State(S_END, StateType.END);

        Guard startupGuard = new EventTypeGuard(StartEvent.class);
        Guard configureGuard = new EventTypeGuard(ConfigureEvent.class);
        // Accepts both kinds of offline request, so the normal and immediate offline paths share
        // the transition into DISABLING and split only afterwards.
        Guard disableGuard = new Guard()
        {
            public boolean accept(Event message, Entity entity, State state)
            {
                return message instanceof ImmediateOfflineEvent || message instanceof OfflineEvent;
            }
        };
        Guard softDisableGuard = new EventTypeGuard(SoftOfflineEvent.class);
        Guard enableGuard = new EventTypeGuard(OnlineEvent.class);
        Guard shutdownGuard = new EventTypeGuard(ShutdownEvent.class);
        // Lets the start event move OFFLINE to ONLINE without a manual online request when
        // auto-enable is configured. Since it accepts only a StartEvent, this path depends on the
        // start event being applied again after START_TO_OFFLINE, which the forward chaining set
        // on the state machine provides.
        Guard autoEnableGuard = new Guard()
        {
            public boolean accept(Event message, Entity entity, State state)
            {
                if (message instanceof OnlineEvent)
                {
                    return false;
                }
                else
                {

                    if (message instanceof StartEvent
                            && config.isAutoEnable())
                    {
                        // If we have a new protocol, we should only transition to ONLINE if the
                        // manager is available and indicates the transition
                        try
                        {

                            // Example: new protocol on, delay of 0 and not all instances finished
                            // starting gives false, so the router stays OFFLINE; a negative delay
                            // or the old protocol gives true. A RouterException while checking
                            // also leaves the router OFFLINE.
                            if (getConfig().getUseNewProtocol()
                                    && getConfig().getDelayBeforeOfflineIfNoManager() >= 0
                                    && !RouterGatewayClient.allInstancesStartupFinished())
                            {
                                logger.warn("Not connected yet - waiting for manager");
                                // Remain offline until the manager is ready
                                return false;
                            }
                            else
                            {
                                // In other cases where using the older protocol (without manager) or no-manager transition is requested,
                                // we should move to ONLINE state
                                return true;
                            }

                        }
                        catch (RouterException e)
                        {
                            return false;
                        }
                    }                    
                    return false;
                }
            }
        };
        
        // Decides whether leaving DISABLING waits for connections: an immediate offline never
        // waits, and any other event waits only if the configuration asks for it.
        Guard waitForDisconnectGuard = new Guard()
        {
            public boolean accept(Event message, Entity entity, State state)
            {
                if (message instanceof ImmediateOfflineEvent)
                {
                    // If immediate offline request, we can skip the wait
                    // and close all immediately.

                    return false;
                }
                else
                {
                    return config.isWaitForDisconnect();
                }
            }
        };

        // Being the negation of waitForDisconnectGuard, exactly one of the two DISABLING exits
        // accepts a given event. Example: an OfflineEvent with waitForDisconnect true goes
        // DISABLING, WAITING_FOR_DISCONNECT, OFFLINE; the same event with it false, or any
        // ImmediateOfflineEvent, goes DISABLING straight to OFFLINE.
        Guard closeAllGuard = new NegationGuard(waitForDisconnectGuard);
        Guard alwaysTrueGuard = new PositiveGuard();

        // States are added before the transitions that refer to them, and build() is called last;
        // a FiniteStateException from any step is logged and construction returns early.
        try{
            // Add initial starting state.
            map.addState(sStart);

            // Add termination state.
            map.addState(sEnd);

            map.addState(sEnabled);
            map.addState(sDisabled);
            map.addState(sDisabling);
            map.addState(sWaitingForDisconnect);
            map.addState(sOnHold);

            // Add transition map for service.
            map.addTransition(new Transition(T_START_TO_OFFLINE, startupGuard, sStart, startupAction, sDisabled));
            // Two transitions share this name out of OFFLINE: one for auto-enable on a start
            // event, one for a manual OnlineEvent.
            map.addTransition(new Transition(T_OFFLINE_TO_ONLINE, autoEnableGuard, sDisabled, enableAction, sEnabled));
            map.addTransition(new Transition(T_OFFLINE_TO_ONLINE, enableGuard, sDisabled, enableAction, sEnabled));
            map.addTransition(new Transition(T_ONLINE_TO_DISABLING, disableGuard, sEnabled, disablingAction, sDisabling));
            // A soft offline parks the router in ONHOLD after disabling the driver, without
            // draining or cancelling connections; from ONHOLD it can go back ONLINE, be
            // configured, or take a full offline.
            map.addTransition(new Transition(T_ONLINE_TO_ONHOLD, softDisableGuard, sEnabled, disablingAction, sOnHold));
            map.addTransition(new Transition(T_ONHOLD_TO_ONLINE, enableGuard, sOnHold, enableAction, sEnabled));
            map.addTransition(new Transition(T_ONHOLD_TO_DISABLING, disableGuard, sOnHold, disablingAction, sDisabling));
            map.addTransition(new Transition(T_ONHOLD_TO_ONHOLD_WITH_CONFIGURE, configureGuard, sOnHold, configureAction, sOnHold));
            map.addTransition(new Transition(T_DISABLING_TO_WAITING_DISCONNECT, waitForDisconnectGuard, sDisabling, 
                    waitForDisconnectAction, sWaitingForDisconnect));            
            // The guard always accepts, so once the wait action completes the machine passes on to
            // OFFLINE through the close-all action.
            map.addTransition(new Transition(T_WAITING_DISCONNECT_TO_DOING_CLOSE_ALL, alwaysTrueGuard, sWaitingForDisconnect, 
                    closeAllAction, sDisabled));
            map.addTransition(new Transition(T_DISABLING_TO_DOING_CLOSE_ALL, closeAllGuard, sDisabling, 
                    closeAllAction, sDisabled));
            
            // Configure self-loops exist only in OFFLINE, ONLINE and ONHOLD; a ConfigureEvent in
            // DISABLING or WAITING_FOR_DISCONNECT finds no transition and onEvent() reports it as
            // an invalid event.
            map.addTransition(new Transition(T_OFFLINE_TO_OFFLINE_WITH_CONFIGURE, configureGuard, sDisabled, configureAction, sDisabled));
            map.addTransition(new Transition(T_ONLINE_TO_ONLINE_WITH_CONFIGURE, configureGuard, sEnabled, configureAction, sEnabled));
            // END is reachable only from OFFLINE, so a running router has to be taken offline
            // before it can shut down.
            map.addTransition(new Transition(T_OFFLINE_TO_SHUTDOWN, shutdownGuard, sDisabled, shutdownAction, sEnd));
            map.build();
        }
        catch (FiniteStateException e)
        {
            logger.error("Exception while building state transition map:" + e);
            return;
        }

        // The entity adapter wraps null, so the state machine carries no domain entity. Forward
        // chaining is enabled before the start event is applied so that the start event can
        // continue from OFFLINE into ONLINE through autoEnableGuard.
        sm = new StateMachine(map, new EntityAdapter(null));
        // enable forward chaining, which will reapply events after the timeout
        sm.setForwardChainEnabled(true);

        // TODO: Start a timer that will apply StartGuard events if some of the
        // timeouts are greater than this timer.

        // Send a dummy start event to process forward chaining
        onEvent(new StartEvent());
        
        // @formatter:on
    }

    /**
     * initializeRouterManager sets up the end point and required
     * functionalities of the state machine and the Router Driver.
     * 
     * @throws RouterException
     */
    public static synchronized void initializeRouterManager()
            throws RouterException
    {
        // The whole method is synchronized on the class, so concurrent first calls build only one
        // instance. If the constructor throws, _instance stays null and the exception reaches the
        // caller.
        if (_instance == null)
        {
            // Create base components
            _instance = new RouterManager();

            // JMX registration happens only for the older protocol; with the new protocol the
            // instance is reached without this RMI endpoint.
            if (!config.getUseNewProtocol())
            {
                // Bind service to RMI listener
                jmxServer = new JmxManager(config.getHost(), config.getPort(),
                        config.getServiceName());
                jmxServer.start();
                JmxManager.registerMBean(_instance, RouterManager.class);
            }

            // Register callback for logging: "[ROUTERMANAGER STATE CHANGE..]"
            StateChangeListener listener = new StateChangeListener()
            {
                // This listener is added only after the constructor returns, so the START to
                // OFFLINE transition made during construction is neither logged here nor sent to
                // listeners; later transitions are.
                public void stateChanged(Entity entity, State oldState,
                        State newState)
                {
                    logger
                            .info("[ROUTERMANAGER: STATE TRANSITION FROM <"
                                    + oldState.getName() + "> TO <"
                                    + newState.getName() + ">]");

                    // Notify listeners of on state transitions
                    _instance.doNotify(oldState.getName(), newState.getName());
                }
            };

            // Calling getInstance() from inside this synchronized method is allowed because the
            // class lock is reentrant, and _instance is already set so no second instance is
            // built.
            getInstance().sm.addListener(listener);

            // Bind to resource monitors
            String startListenersProperty = System
                    .getProperty("router.listeners.start");
            // Listeners start by default. When the system property is set, Boolean.parseBoolean
            // makes any value other than "true", ignoring case, turn them off.
            boolean startListeners = true;
            if (startListenersProperty != null)
            {
                startListeners = Boolean.parseBoolean(startListenersProperty);
            }

            if (startListeners)
            {
                logger.info("Starting monitoring-based listeners");
                startRouterListener();
                startRouterNotificationManager();
            }
            else
            {
                logger.info("Skipping startup of monitoring-based listeners");
            }

        }
    }

    /**
     * Singleton enforcement
     * 
     * @return <b>RouterManager<b> the singleton instance of RouterManager.
     * @throws RouterException
     */
    public static RouterManager getInstance() throws RouterException
    {
        // Every call goes through the synchronized initializer, which only returns the existing
        // instance once it is built.
        initializeRouterManager();

        return _instance;
    }

    /**
     * onEvent applies an incoming event to the state machine and converts
     * state machine failures into a RouterException.
     * 
     * @param event incomming event
     * @throws RouterException
     */
    public void onEvent(Event event) throws RouterException
    {
        // All public lifecycle operations funnel through here, and each kind of state machine
        // failure becomes a RouterException with its own log level.
        logger.debug("RouterEvent: " + event.getClass().getSimpleName());

        try
        {
            sm.applyEvent(event);
            logger.debug("Applied event: " + event.getClass().getSimpleName());
        }
        // Log error appropriately for each specific error, including state,
        // event, data

        catch (TransitionNotFoundException e)
        {
            // The current state has no transition whose guard accepts the event, for example
            // online() while in DISABLING; the state is unchanged and the caller gets the state
            // name in the message.
            StringBuffer msg = new StringBuffer();
            msg.append("Received irrelevant event for current state: ");
            msg.append("state=");
            msg.append(e.getState().getName());
            msg.append(" event=");
            msg.append(e.getEvent().getClass().getSimpleName());
            logger.warn(msg.toString());

            throw new RouterException("[SQLROUTER: INVALID EVENT FOR STATE ["
                    + e.getState().getName() + "]]");
        }
        catch (TransitionRollbackException e)
        {
            // An action threw TransitionRollbackException, so the state machine treats the
            // transition as rolled back; the message names the source state, transition and event.
            StringBuffer msg = new StringBuffer();
            msg.append("State transition could not complete and was rolled back: ");
            msg.append("state=");
            msg.append(e.getTransition().getInput().getName());
            msg.append(" transition=");
            msg.append(e.getTransition().getName());
            msg.append(" event=");
            msg.append(e.getEvent().getClass().getSimpleName());
            logger.info(msg.toString());

            // Throw a user-friendly exception as rollback was clean and user
            // can/should try again momentarily.
            throw new RouterException(e.getLocalizedMessage(), e);
        }
        catch (TransitionFailureException e)
        {
            // Logged at error level with the stack trace; the RouterException carries only the
            // message, not the cause.
            StringBuffer msg = new StringBuffer();
            msg.append("State transition failed causing emergency recovery: ");
            msg.append("state=");
            msg.append(e.getTransition().getInput().getName());
            msg.append(" transition=");
            msg.append(e.getTransition().getName());
            msg.append(" event=");
            msg.append(e.getEvent().getClass().getSimpleName());
            logger.error(msg.toString(), e);
            throw new RouterException(e.getMessage());

        }
        catch (FiniteStateException e)
        {
            // Just catch all for other state machine issues. These are
            // programming
            // errors and need to be evaluated in the logs.
            logger.error("Unexpected state transition processing error", e);
            // Takes any other FiniteStateException from the state machine and reports a generic
            // failure to the caller.
            throw new RouterException(
                    "Operation failed unexpectedly--see log for details");
        }
    }

    /**
     * Loads and validates the router configuration and configures the driver
     * with it.
     * 
     * @throws RouterException
     */

    private synchronized void configureRouter() throws RouterException
    {
        // Reads the configuration from its own source each time and then configures the driver
        // with an empty cluster map, so the driver starts from configuration properties only.
        try
        {
            // A fresh configuration object replaces the static one only once it is loaded and
            // valid. If either step throws, config keeps the previous object.
            RouterConfiguration newConfig = new RouterConfiguration(null);
            newConfig.load();
            newConfig.validateConfigurationValues();
            config = newConfig;
            TSRDriver.getInstance().configure(config.getProps(),
                    new HashMap<String, Map<String, TungstenProperties>>());
        }
        catch (ConfigurationException c)
        {
            // Conversion to RouterException lets the startup and configure actions catch it and
            // roll back.
            throw new RouterException(c.getLocalizedMessage());
        }
    }

    /**
     * Configures the sql router based on the loaded properties.
     * 
     * @param newClusterMap cluster map to use for the configuration
     * @throws RouterException
     * @see com.soltavex.tungsten.router.jdbc.TSRDriver
     */
    private synchronized void configureRouter(
            Map<String, Map<String, TungstenProperties>> newClusterMap)
            throws RouterException
    {
        // The state shown comes from the driver's enabled flag, not the state machine, so
        // configuring while in ONHOLD, where the driver has been disabled, logs OFFLINE.
        if (logger.isInfoEnabled())
        {
            logger.info(String.format(
                    "Configuring router while it is in the %s state.",
                    TSRDriver.isEnabled() ? S_ONLINE : S_OFFLINE));
        }
        // Reuses the configuration already loaded and only passes in the new cluster map;
        // properties are not reloaded here.
        TSRDriver.getInstance().configure(config.getProps(), newClusterMap);
    }

    /**
     * Disable driver to not accept new connections and enforce sycnhronization
     * over the TSRDriver disable
     * 
     * @throws RouterException
     * @see com.soltavex.tungsten.router.jdbc.TSRDriver
     */
    public void disableDriver() throws RouterException
    {
        // An interrupt during disable is logged and turned into a RouterException, which the
        // disabling and shutdown actions turn into a rollback.
        try
        {
            TSRDriver.getInstance().disable();
        }
        catch (InterruptedException e)
        {
            logger.error("Interrupted while disabling the router:" + e);
            throw new RouterException("Unable to disable the router:"
                    + e.getMessage());
        }
    }

    /**
     * Enable driver so it can accept incoming connections
     * 
     * @throws RouterException
     * @see com.soltavex.tungsten.router.jdbc.TSRDriver
     */
    public void enableDriver() throws RouterException
    {
        // Called by enableAction on every transition into ONLINE.
        TSRDriver.getInstance().enable();
    }

    /**
     * Informs the listener that the state of the entity has changed. Listeners
     * may want to notify other components of the change.
     */
    public void stateChanged(Entity entity, State oldState, State newState)
    {
    }

    /**
     * 
     * @return string that indicates current position on port as well as the
     *         state of the RouterManager StateMachine
     * @throws RouterException
     */
    public String status() throws RouterException
    {
        // TODO: make this SM status more graphical
        String status = ((config.getUseNewProtocol()) ? ""
                : config.getPort())
                + ":" + sm.getImmediateState().getName();
        // Example: old protocol with port 10999 in ONLINE gives "10999:ONLINE"; with the new
        // protocol the port part is empty, giving ":ONLINE".
        return status;
    }

    /**
     * Takes the RouterManager offline.
     * 
     * @throws RouterException
     */
    public void shutdown() throws RouterException
    {
        // Applies the same OfflineEvent as offline(), so it goes through DISABLING to OFFLINE; it
        // does not apply the ShutdownEvent that leads to END.
        onEvent(new OfflineEvent());
    }

    /**
     * configure the RouterDriver with new arguments
     * 
     * @throws RouterException
     */
    public void configure() throws RouterException
    {
        // A null map makes configureAction reload the configuration from its source rather than
        // apply a cluster map.
        onEvent(new ConfigureEvent(null));
    }

    /**
     * Passing null here behaves exactly like configure(); a non-null map is applied against the
     * configuration already loaded.
     */
    public void setClusterMap(
            Map<String, Map<String, TungstenProperties>> newClusterMap)
            throws RouterException
    {
        onEvent(new ConfigureEvent(newClusterMap));
    }

    /**
     * Takes the normal offline path, which waits for connections to disconnect if the
     * configuration says so.
     */
    public void offline() throws RouterException
    {
        onEvent(new OfflineEvent());
    }

    /**
     * Skips any wait: from DISABLING it goes straight through close-all into OFFLINE.
     */
    public void immediateOffline() throws RouterException
    {
        onEvent(new ImmediateOfflineEvent());
    }

    /**
     * Valid only in ONLINE; it disables the driver and parks in ONHOLD without cancelling
     * connections.
     */
    public void softOffline() throws RouterException
    {
        onEvent(new SoftOfflineEvent());
    }

    /**
     * Valid from OFFLINE or ONHOLD; in any other state onEvent() reports an invalid event.
     */
    public void online() throws RouterException
    {
        onEvent(new OnlineEvent());
    }

    public boolean isOffline() throws RouterException
    {
        // ONHOLD counts as offline here, while DISABLING and WAITING_FOR_DISCONNECT make both
        // isOffline() and isOnline() return false.
        return sm.getState().getName().equals(S_OFFLINE)
                || sm.getState().getName().equals(S_ONHOLD);
    }

    public boolean isOnline() throws RouterException
    {
        // Only the ONLINE state counts; ONHOLD, although reached from ONLINE, is reported as not
        // online.
        return sm.getState().getName().equals(S_ONLINE);
    }

    /**
     * Returns the driver's own DataSource objects; the public getters below convert them to
     * properties instead.
     */
    private Map<String, Map<String, DataSource>> _getDataServicesMap()
            throws RouterException
    {
        return TSRDriver.getInstance().getDataServicesMap();
    }

    public void setDynamicProperty(String name, String value)
            throws RouterException
    {
        // Changes the property in the shared configuration and its properties, then reconfigures
        // the driver with the current datasources turned into properties, so existing datasources
        // are passed back in instead of being replaced by an empty map.
        ConfigUtilities.setProperty(name, value, config, config.getProps(),
                false);
        TSRDriver.getInstance().configure(config.getProps(),
                getDataServicesMap());
    }

    /**
     * These management functions manipulate jdbc's unique cluster-based notion
     * of a datasource. This feature enhances the conventional jdbc
     * dataSourceFactory APIs which support only standard datasource properties.
     */

    public void _updateDs(String serviceName, DataSource ds)
            throws RouterException
    {
        // Log when the datasource does not exist yet
        TungstenProperties dsProps = getDsProps(serviceName, ds.getName());
        // A missing entry only means the update will add a new datasource; it is logged and the
        // update goes ahead.
        if (dsProps == null)
        {
            logger.info(String.format(
                    "Attempting to add a new datasource '%s' dynamically",
                    ds.toString()));
        }

        // Attempt to update/add datasource
        synchronized (ds)
        {
            // notifyAll() may only be called while holding the monitor of ds, so every path inside
            // this block wakes waiters on ds before returning or throwing, whether the driver
            // update succeeds or fails.
            try
            {
                TSRDriver.getInstance().updateDataSource(ds);
            }
            catch (SQLException s)
            {
                // The SQLException text goes into the message but is not chained as the cause,
                // unlike the catch below.
                ds.notifyAll();
                throw new RouterException("Could not update a dataSource="
                        + ds.toString() + ", reason=" + s);
            }
            catch (Exception e) // catch all other exceptions
            {
                // Other exceptions are logged, waiters are woken, and the caller gets the failure.
                logger.error(String.format("Unexpected exception from updateDataSource\n%s",ds!= null? CLUtils.formatProperties("DataSource", ds.toProperties(), ds.getName()) : "NULL" ), e);
                ds.notifyAll();
                throw new RouterException("Could not update a dataSource="
                        + ds.toString() + ", reason=" + e, e);
            }
            ds.notifyAll();
        }
    }

    /**
     * Both wrappers go through setIsAvailable() with a fixed flag value.
     */
    public void dataSourceOffline(String clusterName, String dsName)
            throws RouterException
    {
        setIsAvailable(clusterName, dsName, false);
    }

    public void dataSourceOnline(String clusterName, String dsName)
            throws RouterException
    {
        setIsAvailable(clusterName, dsName, true);
    }

    public void setIsAvailable(String clusterName, String dsName,
            boolean isAvailable) throws RouterException
    {
        DataSource ds = TSRDriver.getInstance().getDataSource(clusterName,
                dsName);
        // The registered ds stays locked while a changed copy goes to _updateDs, so that
        // DataService.update sees the change against the registered one.
        synchronized (ds)
        {    
            // A copy built from the registered datasource's properties is changed and passed on,
            // so the registered object itself is not modified directly here.
            DataSource changed = new DataSource(ds.toProperties());
            changed.setIsAvailable(isAvailable);
            _updateDs(clusterName, changed);
        }
    }

    /**
     * Same copy-and-update pattern as setIsAvailable(), marking the copy failed with the given
     * error.
     */
    public void setFailed(
            @ParamDesc(name = "clusterName", description = "cluster to which the datasource belongs") String clusterName,
            @ParamDesc(name = "dsName", description = "name of the dataSource that failed") String dsName,
            @ParamDesc(name = "error", description = "error associated with failure") String error)
            throws RouterException
    {
        DataSource ds = TSRDriver.getInstance().getDataSource(clusterName,
                dsName);
        synchronized (ds)
        {
            DataSource changed = new DataSource(ds.toProperties());
            changed.setFailed(error);
            _updateDs(clusterName, changed);
        }
    }

    /**
     * Same copy-and-update pattern as setIsAvailable(), marking the copy shunned with the given
     * reason.
     */
    public void setShunned(
            @ParamDesc(name = "clusterName", description = "cluster to which the datasource belongs") String clusterName,
            @ParamDesc(name = "dsName", description = "name of the dataSource that is to be shunned") String dsName,
            @ParamDesc(name = "reason", description = "reason for shunning") String reason)
            throws RouterException
    {
        DataSource ds = TSRDriver.getInstance().getDataSource(clusterName,
                dsName);
        synchronized (ds)
        {
            DataSource changed = new DataSource(ds.toProperties());
            changed.setShunned(reason);
            _updateDs(clusterName, changed);
        }
    }

    /**
     * Passes the status through to the driver unchanged, with the service name used as the cluster
     * name.
     */
    public void updateStatus(String serviceName, String dsName,
            TungstenProperties status) throws RouterException
    {
        // Drivers are mapped to serviceName == clusterName
        TSRDriver.getInstance().updateStatusFromDataServerNotification(
                serviceName, dsName, status);
    }

    /**
     * Unlike the update path, a missing datasource is an error here, because there is nothing to
     * lock or remove.
     */
    private void _removeDs(String serviceName, String dsName)
            throws RouterException
    {

        // Ensure that datasource exists
        DataSource ds = TSRDriver.getInstance()
                .getDataSource(serviceName, dsName);
        // Example: removing "db3" from service "east" when it is not there gives "Cannot find
        // datasource 'db3' in service 'east' for removal."
        if (ds == null)
        {
            throw new RouterException(
                    String
                            .format(
                                    "Cannot find datasource '%s' in service '%s' for removal.",
                                    dsName, serviceName));
        }

        // Attempt to remove datasource
        synchronized (ds)
        {
            try
            {
                TSRDriver.getInstance().removeDataSource(ds);
            }
            catch (SQLException s)
            {
                ds.notifyAll();
                throw new RouterException("Could not remove a datasource="
                        + ds.getName() + ", reason=" + s);
            }
            catch (Exception e) // catch all other exceptions
            {
                logger.info("Unexpected exception from removeDataSource:" + e);
                ds.notifyAll();
                throw new RouterException("Could not remove a datasource="
                        + ds.getName() + ", reason=" + e, e);
            }
            ds.notifyAll();
        }
    }

    /**
     * Returns null when the service has no entry for the datasource. Any exception while reading
     * the map becomes a RouterException naming the datasource as name@service, for example
     * "db1@east".
     */
    TungstenProperties getDsProps(String serviceName, String dsName)
            throws RouterException
    {
        Map<String, TungstenProperties> dataSources = null;

        try
        {
            dataSources = this.getDataSourceMap(serviceName);
        }
        catch (Exception c)
        {
            throw new RouterException(
                    String
                            .format("Cannot get properties for datasource=%s@%s",
                                    dsName, serviceName));
        }

        // getDataSourceMap() returns an empty map, not null, for an unknown service, so in
        // practice the null result comes from the datasource lookup.
        if (dataSources != null)
            return dataSources.get(dsName);
        else
            return null;
    }

    /**
     * Notify the listeners via the resource notifier
     **/
    private void doNotify(String oldState, String newState)
    {

        // Extract this component's resource properties
        TungstenProperties resourceProperties = new TungstenProperties();
        // Copies this manager's readable properties into the notification, so adding a getter to
        // this class adds a property to every state notification.
        resourceProperties.extractProperties(this, true);

        // Define the notification object to be used by notifier
        SQLRouterNotification notification = new SQLRouterNotification(
                config.getClusterName(), config.getClusterMemberName(), this
                        .getClass().getSimpleName(), config.getServiceName(),
                routerStateToResourceState(sm.getImmediateState().getName()),
                resourceProperties);

        // Notify the listeners of this resource's status
        try
        {
            // Notification failures are logged and swallowed, so a failing listener never rolls
            // back a state transition that has already happened.
            getInstance().notifyListeners(notification);
        }
        catch (ResourceNotificationException r)
        {
            logger.error(
                    "Exception while notifying listeners of transition activity:"
                            + r);
        }
        catch (RouterException e)
        {
            logger.error(
                    "Exception while notifying listeners of transition activity:"
                            + e);
        }
    }

    private ResourceState routerStateToResourceState(String state)
    {
        // Example: ONLINE gives ONLINE; OFFLINE and ONHOLD give OFFLINE; START, DISABLING,
        // WAITING_FOR_DISCONNECT and END give UNKNOWN, since the match is by prefix.
        if (state.startsWith("ONLINE"))
            return ResourceState.ONLINE;
        else if (state.startsWith("OFFLINE"))
            return ResourceState.OFFLINE;
        else if (state.startsWith("ONHOLD"))
            return ResourceState.OFFLINE;
        else
            return ResourceState.UNKNOWN;
    }

    /**
     * Adds a notification listener.
     * 
     * @param listener The listener to be added
     * @see com.soltavex.tungsten.common.patterns.notification.ResourceNotifier#addListener(com.soltavex.tungsten.common.patterns.notification.ResourceNotificationListener)
     */
    public void addListener(ResourceNotificationListener listener)
    {
        // Adds to the static list with no duplicate check, so adding the same listener twice
        // notifies it twice.
        listeners.add(listener);
    }

    /**
     * Delivers the notification to all registered listeners
     * 
     * @param notification The notification object to be delivered
     * @throws ResourceNotificationException
     */
    public void notifyListeners(ClusterResourceNotification notification)
            throws ResourceNotificationException
    {
        // Listeners are called in order on the caller's thread; the first one that throws stops
        // delivery to the rest, and the exception reaches the caller.
        for (ResourceNotificationListener listener : listeners)
        {
            listener.notify(notification);
        }
    }

    /**
     * Does nothing.
     */
    public void run()
    {
    }

    /**
     * startRouterListener is called at start up to create and start the router
     * listener configured in the router configuration, if any.
     */
    private static void startRouterListener()
    {
        // No listener class configured means no listener is created and this step returns.
        String routerListenerClass = null;

        if ((routerListenerClass = config.getRouterListenerClass()) == null)
        {
            logger.info("No router notification listener will be loaded");
            return;
        }

        // Instantiate class of type ResourceNotificationListener
        try
        {
            // The configured class needs a public no-argument constructor and must implement
            // ResourceNotificationListener; any failure, including a cast or start failure, is
            // logged and startup continues without the listener.
            ResourceNotificationListener routerListener = (ResourceNotificationListener) (Class
                    .forName(routerListenerClass).newInstance());

            getInstance().addListener(routerListener);
            routerListener.start();

            logger.info("SQLRouter listener thread started successfully.");
        }
        catch (Exception e)
        {
            logger
                    .error(
                            "Unable to instantiate new driver listener for class="
                                    + routerListenerClass + ", reason=" + e, e);
        }
    }
    
    
    private static void startRouterNotificationManager()
            throws RouterException
    {
        // Add the resources or state changes which will be collected from
        // connectors and sent to all the listeners

        // Create resources notifier.
        resNotifier = new ManagerNotificationAdaptor();
        // The notifier runs on a daemon thread named after its class, so it does not keep the JVM
        // alive on its own.
        notifierMonThread = new Thread(resNotifier,
                resNotifier.getClass().getSimpleName());
        notifierMonThread.setDaemon(true);
        notifierMonThread.start();

        // RouterNotificationManager receives both this instance and the notifier, linking
        // delivered notifications to this manager before it is started.
        logger.info("AUTONOMIC notifier monitor thread started successfully.");

        // Notifies all the listeners registered
        RouterNotificationManager notificationMgr = new RouterNotificationManager(
                getInstance(), resNotifier);

        // Start notifier manager
        notificationMgr.start();

        
    }
    
    public Map<String, Map<String, TungstenProperties>> getDataServicesMap()
            throws RouterException
    {
        // Builds a detached, sorted copy: service names and datasource names become TreeMap keys
        // and each datasource becomes its properties.
        Map<String, Map<String, DataSource>> servicesMap = _getDataServicesMap();
        Map<String, Map<String, TungstenProperties>> mapToReturn = new TreeMap<String, Map<String, TungstenProperties>>();
        for (String serviceName : servicesMap.keySet())
        {
            Map<String, TungstenProperties> dsMapToReturn = new TreeMap<String, TungstenProperties>();
            mapToReturn.put(serviceName, dsMapToReturn);
            Map<String, DataSource> dsMap = servicesMap.get(serviceName);
            for (DataSource ds : dsMap.values())
            {
                // Keys come from each datasource's own name, not from the driver map's keys; two
                // datasources with the same name leave only the later one.
                dsMapToReturn.put(ds.getName(), ds.toProperties());
            }
        }
        return mapToReturn;
    }

    /**
     * 
     * @param serviceName from where to return the dataSourceMap
     * @return Map<String, TungstenProperties> of the dataSource alive
     * @throws RouterException
     */
    @MethodDesc(description = "Returns a map of the current datasources for the service", usage = "getDataSourceMap <serviceName>")
    public Map<String, TungstenProperties> getDataSourceMap(
            @ParamDesc(name = "serviceName", description = "Service for which data sources will be returned") String serviceName)
            throws RouterException
    {
        // Same conversion as getDataServicesMap() but for one service.
        Map<String, Map<String, DataSource>> servicesMap = _getDataServicesMap();
        Map<String, TungstenProperties> dsMapToReturn = new TreeMap<String, TungstenProperties>();

        // todo something here if serviceName does not match etc.
        Map<String, DataSource> dsMap = servicesMap.get(serviceName);

        // An unknown service gives an empty HashMap rather than an error; a known service gives a
        // TreeMap sorted by datasource name.
        if (dsMap == null)
            return new HashMap<String, TungstenProperties>();

        for (DataSource ds : dsMap.values())
        {
            dsMapToReturn.put(ds.getName(), ds.toProperties());
        }

        return dsMapToReturn;
    }

    @MethodDesc(description = "Removes a datasource for a given service by name", usage = "removeDs <serviceName> <data source name>")
    public void removeDs(
            @ParamDesc(name = "serviceName", description = "Service in which the datasource is to be removed") String serviceName,
            @ParamDesc(name = "dsName", description = "Name of data source to be removed") String dsName)
            throws RouterException
    {
        // TODO: update the sessionManager to remove sessions of this ds
        _removeDs(serviceName, dsName);
    }

    /**
     * Builds a new DataSource from the given properties and hands it to the driver through
     * _updateDs(), which adds it if the service does not yet hold one of that name.
     */
    @MethodDesc(description = "Updates the state of the data source based on the properties passed in", usage = "removeDs <serviceName> <data source properties>")
    public void updateDs(
            @ParamDesc(name = "serviceName", description = "Service for the data source to be updated") String serviceName,
            @ParamDesc(name = "dsToUpdate", description = "Properties of the data source to be updated") TungstenProperties dsToUpdate)
            throws RouterException
    {
        // Add the new or disable the datasource (in a particular service)
        _updateDs(serviceName, new DataSource(dsToUpdate));
    }

    @MethodDesc(description = "Returns statistics of the sessions for the specified service", usage = "getSessionStatistics <serviceName>")
    public TungstenProperties getSessionStatistics(
            @ParamDesc(name = "serviceName", description = "Service for the data source to be updated") String serviceName)
            throws RouterException
    {
        // The service is looked up by name in the driver, and its session statistics are returned
        // as properties.
        DataService service = TSRDriver.getInstance().getDataService(
                serviceName);
        return service.getSessionStatistics();
    }

    /**
     * Deliver a notification to the resource notifier.
     * 
     * @param notification Notification to deliver
     * @throws ResourceNotificationException If processing fails
     */
    @MethodDesc(description = "Delivers a notification to the router", usage = "deliver <notification>")
    public void deliverNotification(
            @ParamDesc(name = "notification", description = "Cluster resource notification") ClusterResourceNotification notification)
            throws ResourceNotificationException
    {
        // The trace check avoids formatting the notification when tracing is off.
        if (logger.isTraceEnabled())
            logger.trace(String.format("NOTIFIED: %s", notification));

        // resNotifier is set only when the listeners were started at initialization; with
        // router.listeners.start=false it stays null and the notification is refused.
        if (resNotifier == null)
            throw new ResourceNotificationException(
                    "Notification listeners are not started: " + notification, null);
        resNotifier.deliver(notification);
    }

    /*
     *createHelper to call JMX Server jmv methods (non-Javadoc)
     * 
     *@see com.soltavex.tungsten.common.jmx.DynamicMBeanOperations#createHelper()
     */
    @MethodDesc(description = "Returns a DynamicMBeanHelper to facilitate dynamic JMX calls", usage = "createHelper")
    public DynamicMBeanHelper createHelper() throws Exception
    {
        // The helper is built from the runtime class, so it describes this class's operations.
        return JmxManager.createHelper(getClass());
    }

    /**
     * Does nothing.
     * 
     * @see com.soltavex.tungsten.common.jmx.DynamicMBeanOperations#init(java.lang.String)
     */
    public void init(String type)
    {
    }

    /**
     * Does nothing.
     * 
     * @see com.soltavex.tungsten.common.jmx.DynamicMBeanOperations#start()
     */
    public void start()
    {
    }

    /**
     * getClusterName returns the clusterName
     * 
     * @return <b>String</b> with the cluster name in use
     */
    public static String getClusterName()
    {
        // Returns only what setClusterName() stored; null until it is called.
        return clusterName;
    }

    /**
     * setClusterName set clusterName this overrides the clusterName set by the
     * propertyFile
     * 
     * @param clusterName <b>String</b> name of the cluster to set.
     */
    public static void setClusterName(String clusterName)
    {
        // Writes a static field shared by all callers; it does not change the configuration
        // object.
        RouterManager.clusterName = clusterName;
    }

    /**
     * Notification groups not used.
     * 
     * @see com.soltavex.tungsten.common.patterns.notification.ResourceNotificationListener#getNotificationGroupMembers()
     */
    public Map<String, NotificationGroupMember> getNotificationGroupMembers()
    {
        // Returns a new empty map on each call.
        return new HashMap<String, NotificationGroupMember>();
    }

    /**
     * Does nothing.
     * 
     * @see com.soltavex.tungsten.common.patterns.notification.ResourceNotificationListener#stop()
     */
    public void stop()
    {
    }

    /**
     * Does nothing.
     * 
     * @see com.soltavex.tungsten.common.patterns.notification.ResourceNotificationListener#prepare()
     */
    public void prepare() throws Exception
    {
    }

    /**
     * Does nothing.
     * 
     * @see com.soltavex.tungsten.common.patterns.notification.ResourceNotificationListener#notify(com.soltavex.tungsten.common.patterns.notification.ClusterResourceNotification)
     */
    public void notify(ClusterResourceNotification notification)
            throws ResourceNotificationException
    {

    }

    /**
     * getConfig get this routerManager router configuration
     * 
     * @return the current RouterConfiguration
     */
    public RouterConfiguration getConfig()
    {
        // Returns the shared static configuration, which configureRouter() may replace between
        // calls.
        return config;
    }

    @MethodDesc(description = "enable/disable a specific trace vector", usage = "trace <vectorPath> {true|false}")
    public String trace(
            @ParamDesc(name = "vectorPath", description = "vector to enable/disable") String vectorPath,
            @ParamDesc(name = "enableFlag", description = "{true|false}") boolean enableFlag)
            throws Exception
    {
        // Turns one trace vector on or off by path and returns the manager's reply.
        return traceVectorManager.enable(vectorPath, enableFlag);
    }

    @MethodDesc(description = "enable/disable, globally, all tracing", usage = "traceEnable {true|false}")
    public String traceEnable(
            @ParamDesc(name = "enableFlag", description = "{true|false}") boolean enableFlag)
    {
        // Both global switches return the full description of the trace manager after the change.
        traceVectorManager.traceEnable(enableFlag);

        return traceVectorManager.describe();
    }

    @MethodDesc(description = "enable/disable auto reset of trace", usage = "traceAutoDisable {true|false}")
    public String traceAutoDisable(
            @ParamDesc(name = "enableFlag", description = "{true|false}") boolean enableFlag)
    {
        traceVectorManager.traceAutoDisable(enableFlag);

        return traceVectorManager.describe();
    }

    @MethodDesc(description = "list state of all enable trace flags", usage = "traceList")
    public String traceList()
    {
        return traceVectorManager.list();
    }

    @MethodDesc(description = "reset all trace vectors to disabled", usage = "traceReset")
    public String traceReset()
    {
        return traceVectorManager.reset();
    }

    private void initTrace() throws Exception
    {
        // Registers the three fault-injection vectors under the router component and this class's
        // simple name, each with the description shown to users of traceList().
        traceVectorManager.add(TraceVectorComponent.router, RouterManager.class
                .getSimpleName(), INJECT_CONFIGURE_EXCEPTION,
                "throw an exception during configure");
        traceVectorManager.add(TraceVectorComponent.router, RouterManager.class
                .getSimpleName(), INJECT_DS_OFFLINE_EXCEPTION,
                "throw an exception during ds offline");
        traceVectorManager.add(TraceVectorComponent.router, RouterManager.class
                .getSimpleName(), INJECT_DS_ONLINE_EXCEPTION,
                "throw an exception during ds online");
    }

    public static TungstenProperties getDriverProps()
    {
        // Static access to the shared configuration's properties.
        return config.getProps();
    }

    public void resetClusterView()
    {
        // Passes the reset to the driver.
        TSRDriver.getInstance().resetClusterView();
    }

}
