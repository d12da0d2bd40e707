package com.soltavex.tungsten.common.cluster.resource.notification;

import com.soltavex.tungsten.common.cluster.resource.ResourceState;
import com.soltavex.tungsten.common.config.TungstenProperties;

/**
 * The status of the replicator that feeds a data source, in a given replication service. Its
 * resource properties carry the same replication status keys as a DataServerNotification.
 */
public class ReplicatorNotification extends ClusterResourceNotification
{
    private String serviceName;

    public ReplicatorNotification(String clusterName, String memberName,
            String resourceName, String serviceName, ResourceState state,
            TungstenProperties resourceProps)
    {
        // No notification source is passed, so it stays null until setNotificationSource is
        // called.
        super(clusterName, memberName, resourceName, state, null, resourceProps);
        this.serviceName = serviceName;
    }

    public String getServiceName()
    {
        return serviceName;
    }

    public void setServiceName(String serviceName)
    {
        // A public String setter, so applyProperties can fill it from a serviceName key.
        this.serviceName = serviceName;
    }
}
