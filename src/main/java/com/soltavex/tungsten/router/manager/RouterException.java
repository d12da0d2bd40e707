package com.soltavex.tungsten.router.manager;

/**
 * Failure of a router operation: configuration, state change, data source or gateway command.
 */
public class RouterException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates an exception with a message.
     */
    public RouterException(String message)
    {
        super(message);
    }

    /**
     * Creates an exception with a message and a cause.
     */
    public RouterException(String message, Throwable cause)
    {
        // Keeps the underlying error, available through getCause().
        super(message, cause);
    }
}
