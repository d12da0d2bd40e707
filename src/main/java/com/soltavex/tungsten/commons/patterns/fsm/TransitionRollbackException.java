package com.soltavex.tungsten.commons.patterns.fsm;

/**
 * Thrown by an action to cancel its transition. The state machine keeps the state it was in and
 * rethrows this exception.
 */
public class TransitionRollbackException extends FiniteStateException
{
    private static final long serialVersionUID = 1L;
    private final Event       event;
    private final Transition  transition;

    /**
     * Creates a rollback for the transition being taken.
     * 
     * @param message reason for the rollback
     * @param event event being applied
     * @param entity entity of the state machine
     * @param transition transition that is cancelled
     * @param type kind of action that failed
     * @param cause underlying error, may be null
     */
    public TransitionRollbackException(String message, Event event,
            Entity entity, Transition transition, int type, Throwable cause)
    {
        // The cause may be null, and then getCause() returns null.
        super(message, cause);
        // Kept so that a caller catching the rethrown rollback can tell which move was cancelled.
        this.event = event;
        this.transition = transition;
    }

    /**
     * Returns the cancelled transition.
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
