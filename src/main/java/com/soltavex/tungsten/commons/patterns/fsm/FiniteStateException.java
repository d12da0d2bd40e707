package com.soltavex.tungsten.commons.patterns.fsm;

/**
 * Base of the errors raised while building a state transition map or applying an event.
 */
public class FiniteStateException extends Exception
{
    /**
     * Exception is Serializable; a fixed id replaces one computed from the class shape.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates an exception with a message.
     */
    public FiniteStateException(String message)
    {
        super(message);
    }

    /**
     * Creates an exception with a message and a cause.
     */
    public FiniteStateException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
