package com.soltavex.tungsten.commons.patterns.fsm;

/**
 * Decides whether a transition is taken for an event.
 */
public interface Guard
{
    /**
     * Returns true if the transition guarded by this guard accepts the event.
     * 
     * @param message event being applied
     * @param entity entity of the state machine
     * @param state current state
     */
    public boolean accept(Event message, Entity entity, State state);
}
