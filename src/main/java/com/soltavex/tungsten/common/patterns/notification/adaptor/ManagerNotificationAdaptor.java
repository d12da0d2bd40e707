package com.soltavex.tungsten.common.patterns.notification.adaptor;

import com.soltavex.tungsten.common.cluster.resource.notification.ClusterResourceNotification;
import com.soltavex.tungsten.common.patterns.notification.ResourceNotificationException;
import com.soltavex.tungsten.common.patterns.notification.ResourceNotificationListener;
import com.soltavex.tungsten.common.patterns.notification.ResourceNotifier;

import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

/**
 * Queues the notifications that managers send to the router. deliver() only enqueues, so the
 * gateway client that received a notification never waits for it to be acted upon; run(), in its
 * own thread, hands each queued notification to the listeners added here, in arrival order.
 */
public class ManagerNotificationAdaptor implements ResourceNotifier, Runnable
{
    private static Logger                                  logger    = Logger
                                                                             .getLogger(ManagerNotificationAdaptor.class);

    /**
     * Unbounded, so add() in deliver() never blocks or fails for lack of room; slow listeners let
     * it grow.
     */
    private BlockingQueue<ClusterResourceNotification>     queue     = new LinkedBlockingQueue<ClusterResourceNotification>();

    /**
     * Copy-on-write, so addListener() may run while run() iterates; a listener added mid-delivery
     * sees only later notifications.
     */
    private Collection<ResourceNotificationListener>       listeners = new CopyOnWriteArrayList<ResourceNotificationListener>();

    /**
     * Adds a listener that will receive every notification taken from the queue from now on.
     */
    public void addListener(ResourceNotificationListener listener)
    {
        listeners.add(listener);
    }

    /**
     * Hands a notification to every listener. A listener that throws stops the delivery of this
     * notification to the listeners after it.
     */
    public void notifyListeners(ClusterResourceNotification notification)
            throws ResourceNotificationException
    {
        for (ResourceNotificationListener listener : listeners)
        {
            listener.notify(notification);
        }
    }

    /**
     * Puts a notification at the end of the queue and returns at once.
     */
    public void deliver(ClusterResourceNotification notification)
    {
        // A null notification throws NullPointerException, since LinkedBlockingQueue holds no
        // nulls.
        queue.add(notification);
    }

    /**
     * Takes the notifications from the queue one by one and hands each to the listeners. A
     * notification that fails is logged and dropped. Returns when the thread is interrupted.
     */
    public void run()
    {
        while (true)
        {
            ClusterResourceNotification notification = null;
            try
            {
                // Blocks until a notification arrives; an interrupt is the only way this loop
                // ends.
                notification = queue.take();
            }
            catch (InterruptedException e)
            {
                logger.info("Interrupted, no more notifications will be delivered");
                return;
            }
            try
            {
                notifyListeners(notification);
            }
            catch (Exception e)
            {
                // Catching every Exception keeps one failing listener from ending the thread;
                // later notifications still flow.
                logger.error("Could not deliver notification " + notification, e);
            }
        }
    }
}
