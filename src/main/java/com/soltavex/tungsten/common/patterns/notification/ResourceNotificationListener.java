package com.soltavex.tungsten.common.patterns.notification;

import com.soltavex.tungsten.common.cluster.resource.notification.ClusterResourceNotification;

import java.util.Map;

/**
 * Receives cluster resource notifications from a notifier. Listener classes named in the router
 * configuration are created with a public no-argument constructor, added to the router manager,
 * then started.
 */
public interface ResourceNotificationListener
{
    /**
     * Acts upon one notification.
     */
    public void notify(ClusterResourceNotification notification)
            throws ResourceNotificationException;

    /**
     * Starts receiving notifications.
     */
    public void start();

    /**
     * Stops receiving notifications.
     */
    public void stop();

    /**
     * Gets the listener ready before it is started.
     */
    public void prepare() throws Exception;

    /**
     * Returns the members of the notification group this listener belongs to.
     */
    public Map<String, NotificationGroupMember> getNotificationGroupMembers();
}
