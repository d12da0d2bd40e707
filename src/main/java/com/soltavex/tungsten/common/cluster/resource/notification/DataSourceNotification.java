package com.soltavex.tungsten.common.cluster.resource.notification;

import com.soltavex.tungsten.common.cluster.resource.ResourceState;
import com.soltavex.tungsten.common.config.TungstenProperties;

/**
 * The state of a data source, sent by the driver to its listeners after each update: ONLINE when
 * it is available, otherwise OFFLINE. Its resource properties are the data source's properties.
 */
public class DataSourceNotification extends ClusterResourceNotification
{
    public DataSourceNotification(String clusterName, String memberName,
            String resourceName, ResourceState state, String notificationSource,
            TungstenProperties resourceProps)
    {
        // Adds no fields; the class alone tells listeners that the notification is about a data
        // source.
        super(clusterName, memberName, resourceName, state, notificationSource,
                resourceProps);
    }
}
