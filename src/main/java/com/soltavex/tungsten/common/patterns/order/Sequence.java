package com.soltavex.tungsten.common.patterns.order;

/**
 * An ordered counter used as an epoch. A data source moves its sequence on for every connection
 * it registers and stamps the connection with the new value, so a clone taken at some point tells
 * the connections made at or before it from those made later.
 */
public class Sequence
{
    /**
     * Volatile so isAfter(), which is not synchronized, sees the latest value.
     */
    private volatile long value = 0;

    public Sequence()
    {
    }

    private Sequence(long value)
    {
        this.value = value;
    }

    /**
     * Moves the sequence one step on.
     * 
     * @return a copy of the new value
     */
    public synchronized Sequence next()
    {
        value++;
        // Copies the value while still holding the lock, so two callers never get the same stamp.
        return new Sequence(value);
    }

    /**
     * Returns a copy of the current value that later steps leave alone.
     */
    @Override
    public synchronized Sequence clone()
    {
        return new Sequence(value);
    }

    /**
     * Tells whether this sequence is strictly later than the other one.
     * 
     * @throws SequenceException if there is no other sequence to compare with
     */
    public boolean isAfter(Sequence other) throws SequenceException
    {
        if (other == null)
            throw new SequenceException("Cannot compare sequence " + this
                    + " with a null sequence");
        // Strictly greater: equal values are not after each other.
        return value > other.value;
    }

    @Override
    public String toString()
    {
        return Long.toString(value);
    }
}
