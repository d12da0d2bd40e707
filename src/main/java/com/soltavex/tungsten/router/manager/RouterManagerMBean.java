package com.soltavex.tungsten.router.manager;

import java.util.Map;

import com.soltavex.tungsten.common.cluster.resource.notification.ClusterResourceNotification;
import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.common.jmx.DynamicMBeanHelper;
import com.soltavex.tungsten.common.patterns.notification.ResourceNotificationException;
import com.soltavex.tungsten.common.utils.Traceable;

/**
 * Management interface of RouterManager: what JMX clients and the gateway clients call. The trace
 * operations come from Traceable.
 */
public interface RouterManagerMBean extends Traceable
{
    /** Returns the RMI port, unless the new protocol is used, and the state of the router. */
    public String status() throws RouterException;

    /** Takes the router online. */
    public void online() throws RouterException;

    /** Takes the router offline, waiting for connections if so configured. */
    public void offline() throws RouterException;

    /** Takes the router offline without waiting for connections. */
    public void immediateOffline() throws RouterException;

    /** Disables the router without closing its connections (ONHOLD). */
    public void softOffline() throws RouterException;

    /** Takes the router offline. */
    public void shutdown() throws RouterException;

    /** Reloads the configuration from file and clears the cluster map. */
    public void configure() throws RouterException;

    /** Returns true in the OFFLINE and ONHOLD states. */
    public boolean isOffline() throws RouterException;

    /** Returns true in the ONLINE state. */
    public boolean isOnline() throws RouterException;

    /** Replaces the cluster map: service name to data source name to data source properties. */
    public void setClusterMap(
            Map<String, Map<String, TungstenProperties>> newClusterMap)
            throws RouterException;

    /** Returns the data source properties of every service. */
    public Map<String, Map<String, TungstenProperties>> getDataServicesMap()
            throws RouterException;

    /** Returns the data source properties of one service, by data source name. */
    public Map<String, TungstenProperties> getDataSourceMap(String serviceName)
            throws RouterException;

    /** Returns the session statistics of one service. */
    public TungstenProperties getSessionStatistics(String serviceName)
            throws RouterException;

    /** Adds or updates a data source of a service from its properties. */
    public void updateDs(String serviceName, TungstenProperties dsToUpdate)
            throws RouterException;

    /** Removes a data source from a service. */
    public void removeDs(String serviceName, String dsName)
            throws RouterException;

    /** Marks a data source failed. */
    public void setFailed(String clusterName, String dsName, String error)
            throws RouterException;

    /** Marks a data source shunned. */
    public void setShunned(String clusterName, String dsName, String reason)
            throws RouterException;

    /** Applies status properties (high water, latency) to a data source. */
    public void updateStatus(String serviceName, String dsName,
            TungstenProperties status) throws RouterException;

    /** Changes one router setting and reconfigures the driver, keeping the cluster map. */
    public void setDynamicProperty(String name, String value)
            throws RouterException;

    /** Forgets the cluster map. */
    public void resetClusterView();

    /** Hands a notification from the manager to the router's notification queue. */
    public void deliverNotification(ClusterResourceNotification notification)
            throws ResourceNotificationException;

    /** Returns a description of the operations, for dynamic JMX calls. */
    public DynamicMBeanHelper createHelper() throws Exception;
}
