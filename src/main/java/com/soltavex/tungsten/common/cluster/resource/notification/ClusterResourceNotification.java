package com.soltavex.tungsten.common.cluster.resource.notification;

import com.soltavex.tungsten.common.cluster.resource.ResourceState;
import com.soltavex.tungsten.common.config.TungstenProperties;

/**
 * Tells that a cluster resource is in a given state. The cluster name is the data service, the
 * member name the cluster member that reports, and the resource name the resource the
 * notification is about; for data source, data server and replicator notifications it is the
 * name of the data source. The notification source names the component that sent it, and the
 * resource properties carry the resource's details (for example its replication position and
 * latency). Managers send these fields as notification.&lt;field&gt; keys, which are applied to the
 * bean setters.
 */
public class ClusterResourceNotification
{
    private String             clusterName;
    private String             memberName;
    private String             resourceName;
    private ResourceState      state;
    private String             notificationSource;
    private TungstenProperties resourceProps;

    /**
     * The arguments are stored as given, with no null checks.
     */
    public ClusterResourceNotification(String clusterName, String memberName,
            String resourceName, ResourceState state, String notificationSource,
            TungstenProperties resourceProps)
    {
        this.clusterName = clusterName;
        this.memberName = memberName;
        this.resourceName = resourceName;
        this.state = state;
        this.notificationSource = notificationSource;
        this.resourceProps = resourceProps;
    }

    public String getClusterName()
    {
        return clusterName;
    }

    public void setClusterName(String clusterName)
    {
        this.clusterName = clusterName;
    }

    public String getMemberName()
    {
        return memberName;
    }

    public void setMemberName(String memberName)
    {
        this.memberName = memberName;
    }

    public String getResourceName()
    {
        return resourceName;
    }

    public void setResourceName(String resourceName)
    {
        this.resourceName = resourceName;
    }

    public ResourceState getState()
    {
        return state;
    }

    /**
     * applyProperties can fill this from a state key only with an exact ResourceState name.
     */
    public void setState(ResourceState state)
    {
        this.state = state;
    }

    public String getNotificationSource()
    {
        return notificationSource;
    }

    public void setNotificationSource(String notificationSource)
    {
        this.notificationSource = notificationSource;
    }

    public TungstenProperties getResourceProps()
    {
        return resourceProps;
    }

    /**
     * TungstenProperties is not a simple type for applyProperties, so it never calls this setter.
     * Resource properties are set only directly.
     */
    public void setResourceProps(TungstenProperties resourceProps)
    {
        this.resourceProps = resourceProps;
    }

    public String toString()
    {
        // Prints every resource property value as it is stored.
        return getClass().getSimpleName() + "(cluster=" + clusterName
                + ", member=" + memberName + ", resource=" + resourceName
                + ", state=" + state + ", source=" + notificationSource
                + ", props=" + resourceProps + ")";
    }
}
