package com.soltavex.tungsten.common.patterns.notification;

import com.soltavex.tungsten.common.cluster.resource.notification.ClusterResourceNotification;

/**
 * Hands cluster resource notifications to the listeners added to it.
 */
public interface ResourceNotifier
{
    /**
     * Adds a listener that will receive every later notification.
     */
    public void addListener(ResourceNotificationListener listener);

    /**
     * Delivers a notification to every listener, in the order they were added.
     */
    public void notifyListeners(ClusterResourceNotification notification)
            throws ResourceNotificationException;
}
