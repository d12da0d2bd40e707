package com.soltavex.tungsten.common.patterns.order;

/**
 * Thrown when two sequences cannot be compared.
 */
public class SequenceException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * Message only; there is no underlying cause to carry.
     */
    public SequenceException(String message)
    {
        super(message);
    }
}
