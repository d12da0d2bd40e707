package com.soltavex.tungsten.router.manager;

import com.soltavex.tungsten.common.cluster.resource.notification.ClusterResourceNotification;
import com.soltavex.tungsten.common.patterns.notification.NotificationGroupMember;
import com.soltavex.tungsten.common.patterns.notification.ResourceNotificationException;
import com.soltavex.tungsten.common.patterns.notification.ResourceNotificationListener;
import com.soltavex.tungsten.common.patterns.notification.adaptor.ManagerNotificationAdaptor;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Acts upon the notifications that managers send to the router. Once started, it receives every
 * notification the adaptor takes from its queue, in the adaptor's thread. Managers send data
 * server and replicator status reports: their resource properties update the high water and
 * applied latency of the data source named by the notification's cluster (the data service) and
 * resource names.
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
        // After this call, notify() runs in the adaptor's thread for every notification it takes.
        adaptor.addListener(this);
    }

    /**
     * Updates the status of the data source the notification is about.
     */
    public void notify(ClusterResourceNotification notification)
            throws ResourceNotificationException
    {
        // The guard avoids building the message string when debug logging is off.
        if (logger.isDebugEnabled())
            logger.debug("Processing " + notification);
        try
        {
            // The cluster name is the data service, and the resource name is the data source
            // within it.
            router.updateStatus(notification.getClusterName(),
                    notification.getResourceName(),
                    notification.getResourceProps());
        }
        catch (RouterException e)
        {
            // Wrapped so the listener's exception type is thrown, with the router error kept as
            // the cause.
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
        // A new empty map on each call, so a caller changing it affects nothing here.
        return new HashMap<String, NotificationGroupMember>();
    }
}
