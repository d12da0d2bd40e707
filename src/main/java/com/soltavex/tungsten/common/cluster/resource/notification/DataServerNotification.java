package com.soltavex.tungsten.common.cluster.resource.notification;

import com.soltavex.tungsten.common.cluster.resource.ResourceState;
import com.soltavex.tungsten.common.config.TungstenProperties;

/**
 * The status of a database server. Its resource properties carry the server's replication status:
 * seqno, epoch_number, eventid, applied_latency (seconds) and update_timestamp (ms since the
 * epoch). The last error, if any, is the one that the monitor got from the server.
 */
public class DataServerNotification extends ClusterResourceNotification
{
    /**
     * Null when the monitor got no error from the server.
     */
    private String lastError;

    public DataServerNotification(String clusterName, String memberName,
            String resourceName, ResourceState state, String notificationSource,
            TungstenProperties resourceProps, String lastError)
    {
        super(clusterName, memberName, resourceName, state, notificationSource,
                resourceProps);
        this.lastError = lastError;
    }

    public String getLastError()
    {
        return lastError;
    }

    /**
     * A public String setter, so applyProperties can fill it from a lastError key.
     */
    public void setLastError(String lastError)
    {
        this.lastError = lastError;
    }
}
