package com.soltavex.tungsten.commons.patterns.fsm;

/**
 * Work done when a transition is taken, before the state changes.
 */
public interface Action
{
    /** Action type passed to doAction for an action run by a transition. */
    public static final int TRANSITION_ACTION = 0;

    /**
     * Performs the action.
     * 
     * @param evt event that caused the transition
     * @param entity entity of the state machine
     * @param transition transition being taken
     * @param type kind of action, TRANSITION_ACTION
     * @throws TransitionRollbackException to cancel the transition and keep the current state
     */
    public void doAction(Event evt, Entity entity, Transition transition,
            int type) throws TransitionRollbackException;
}
