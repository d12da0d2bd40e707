package com.soltavex.tungsten.commons.patterns.fsm;

/**
 * Raised when an action fails with an error other than a rollback. The state machine keeps the
 * state it was in.
 */
public class TransitionFailureException extends FiniteStateException
{
    private static final long serialVersionUID = 1L;
    private final Event       event;
    private final Transition  transition;

    /**
     * Creates a failure of the transition being taken.
     * 
     * @param message description of the failure
     * @param event event being applied
     * @param transition transition whose action failed
     * @param cause error thrown by the action
     */
    public TransitionFailureException(String message, Event event,
            Transition transition, Throwable cause)
    {
        // The action's error is kept as the cause.
        super(message, cause);
        // The event and transition let a caller report which move failed.
        this.event = event;
        this.transition = transition;
    }

    /**
     * Returns the transition whose action failed.
     */
    public Transition getTransition()
    {
        return transition;
    }

    /**
     * Returns the event being applied.
     */
    public Event getEvent()
    {
        return event;
    }
}
