package com.soltavex.tungsten.common.cluster.resource.notification;

import com.soltavex.tungsten.common.cluster.resource.ResourceState;
import com.soltavex.tungsten.common.config.TungstenProperties;

/**
 * The state of the SQL router itself, sent to the router listeners on each state change. The
 * service name is the router's JMX service name; the resource properties are the router manager's
 * own properties.
 */
public class SQLRouterNotification extends ClusterResourceNotification
{
    private String serviceName;

    public SQLRouterNotification(String clusterName, String memberName,
            String resourceName, String serviceName, ResourceState state,
            TungstenProperties resourceProps)
    {
        // No notification source is passed, so it stays null until setNotificationSource is
        // called.
        super(clusterName, memberName, resourceName, state, null,
                resourceProps);
        this.serviceName = serviceName;
    }

    /**
     * There is no setter, so the service name keeps its construction value even under
     * applyProperties.
     */
    public String getServiceName()
    {
        return serviceName;
    }
}
