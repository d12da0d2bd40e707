package com.soltavex.tungsten.router.manager;

import com.soltavex.tungsten.common.cluster.resource.ResourceState;
import com.soltavex.tungsten.common.cluster.resource.notification.ClusterResourceNotification;
import com.soltavex.tungsten.common.cluster.resource.notification.DataSourceNotification;
import com.soltavex.tungsten.common.patterns.notification.NotificationGroupMember;
import com.soltavex.tungsten.common.patterns.notification.ResourceNotificationException;
import com.soltavex.tungsten.common.patterns.notification.ResourceNotificationListener;
import com.soltavex.tungsten.common.patterns.notification.adaptor.ManagerNotificationAdaptor;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Acts upon the notifications that managers send to the router. Once started, it receives every
 * notification the adaptor takes from its queue, in the adaptor's thread, and updates the data
 * source named by the notification's cluster (the data service) and resource names:
 * <ul>
 * <li>a data source notification sets the data source online, offline, failed or shunned after its
 * state;</li>
 * <li>any other notification (data server, replicator) is a status report: its resource properties
 * update the data source's high water and applied latency.</li>
 * </ul>
 */
public class RouterNotificationManager implements ResourceNotificationListener
{
    private static Logger              logger = Logger
                                                      .getLogger(RouterNotificationManager.class);

    private RouterManager              router;
    private ManagerNotificationAdaptor adaptor;

    public RouterNotificationManager(RouterManager router,
            ManagerNotificationAdaptor adaptor)
    {
        this.router = router;
        this.adaptor = adaptor;
    }

    /**
     * Registers with the adaptor, so that it hands over every notification it takes from now on.
     */
    public void start()
    {
        adaptor.addListener(this);
    }

    /**
     * Updates the data source the notification is about.
     */
    public void notify(ClusterResourceNotification notification)
            throws ResourceNotificationException
    {
        String serviceName = notification.getClusterName();
        String dsName = notification.getResourceName();
        ResourceState state = notification.getState();
        if (logger.isDebugEnabled())
            logger.debug("Processing " + notification);
        try
        {
            if (!(notification instanceof DataSourceNotification))
                router.updateStatus(serviceName, dsName,
                        notification.getResourceProps());
            else if (state == ResourceState.ONLINE)
                router.dataSourceOnline(serviceName, dsName);
            else if (state == ResourceState.OFFLINE)
                router.dataSourceOffline(serviceName, dsName);
            else if (state == ResourceState.FAILED)
                router.setFailed(serviceName, dsName, "reported failed by "
                        + notification.getNotificationSource());
            else if (state == ResourceState.SHUNNED)
                router.setShunned(serviceName, dsName, "reported shunned by "
                        + notification.getNotificationSource());
        }
        catch (RouterException e)
        {
            throw new ResourceNotificationException("Could not process "
                    + notification, e);
        }
    }

    /**
     * Does nothing.
     */
    public void stop()
    {
    }

    /**
     * Does nothing.
     */
    public void prepare() throws Exception
    {
    }

    /**
     * Notification groups not used.
     */
    public Map<String, NotificationGroupMember> getNotificationGroupMembers()
    {
        return new HashMap<String, NotificationGroupMember>();
    }
}
