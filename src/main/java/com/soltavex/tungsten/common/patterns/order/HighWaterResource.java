package com.soltavex.tungsten.common.patterns.order;

/**
 * A replication position: an epoch number and an event id within that epoch. Positions are
 * ordered by epoch, then by event id compared as text, so event ids must be written so that text
 * order is replication order (see HighWaterResourceFactory). An uninitialized position has epoch
 * -1 and sorts before every initialized one.
 */
public class HighWaterResource implements Comparable<HighWaterResource>
{
    private final long   epoch;
    private final String eventId;

    /**
     * Creates an uninitialized position.
     */
    public HighWaterResource()
    {
        // Epoch -1 marks uninitialized; the empty event id keeps compareTo free of nulls.
        this(-1, "");
    }

    public HighWaterResource(long epoch, String eventId)
    {
        this.epoch = epoch;
        // Null becomes empty, so compareTo and toString never see a null id.
        this.eventId = eventId == null ? "" : eventId;
    }

    public long getEpoch()
    {
        return epoch;
    }

    public String getEventId()
    {
        return eventId;
    }

    public boolean isInitialized()
    {
        return epoch >= 0;
    }

    /**
     * A result of zero or more means this position is at or after the other one.
     */
    public int compareTo(HighWaterResource other)
    {
        if (epoch != other.epoch)
            return Long.compare(epoch, other.epoch);
        // Text order matches log order only when ids are zero-padded to the same width.
        return eventId.compareTo(other.eventId);
    }

    @Override
    public String toString()
    {
        return isInitialized() ? epoch + "/" + eventId : "uninitialized";
    }
}
