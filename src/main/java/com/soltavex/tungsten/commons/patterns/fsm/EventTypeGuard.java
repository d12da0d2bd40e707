package com.soltavex.tungsten.commons.patterns.fsm;

/**
 * Accepts events that are instances of a given class.
 */
public class EventTypeGuard implements Guard
{
    private final Class<?> eventClass;

    /**
     * Creates a guard that accepts instances of eventClass, including subclasses.
     */
    public EventTypeGuard(Class<?> eventClass)
    {
        this.eventClass = eventClass;
    }

    public boolean accept(Event message, Entity entity, State state)
    {
        // isInstance() is false for null, so a null event never matches; subclass instances do.
        return eventClass.isInstance(message);
    }
}
