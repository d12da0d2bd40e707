package com.soltavex.tungsten.commons.patterns.fsm;

/**
 * Something that happened and is applied to a state machine. Guards choose transitions by the
 * event's class and data.
 */
public class Event
{
    private final Object data;

    /**
     * Creates a new event.
     * 
     * @param data payload of the event, may be null
     */
    public Event(Object data)
    {
        // The payload is kept as given, null included; guards read it through getData().
        this.data = data;
    }

    /**
     * Returns the payload of the event.
     */
    public Object getData()
    {
        return data;
    }
}
