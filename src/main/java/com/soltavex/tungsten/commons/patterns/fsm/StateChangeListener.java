package com.soltavex.tungsten.commons.patterns.fsm;

/**
 * Told about each state change of a state machine, after the new state is in place.
 */
public interface StateChangeListener
{
    /**
     * Called after the state of the entity has changed.
     * 
     * @param entity entity of the state machine
     * @param oldState state before the transition
     * @param newState state after the transition
     */
    public void stateChanged(Entity entity, State oldState, State newState);
}
