package com.soltavex.tungsten.common.patterns.notification;

/**
 * Raised when a cluster resource notification cannot be delivered or acted upon.
 */
public class ResourceNotificationException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * Keeps the cause so the underlying failure reaches the log.
     */
    public ResourceNotificationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
