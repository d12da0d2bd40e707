package com.soltavex.tungsten.commons.patterns.fsm;

/**
 * Raised when no transition from the current state accepts an event. The state is unchanged.
 */
public class TransitionNotFoundException extends FiniteStateException
{
    private static final long serialVersionUID = 1L;
    private final State       state;
    private final Event       event;

    /**
     * Creates an exception for the state and the event that matched nothing.
     */
    public TransitionNotFoundException(String message, State state, Event event)
    {
        // There is no cause; the state and event are what a caller can report.
        super(message);
        this.state = state;
        this.event = event;
    }

    /**
     * Returns the state in which no transition accepted the event.
     */
    public State getState()
    {
        return state;
    }

    /**
     * Returns the event that was not accepted.
     */
    public Event getEvent()
    {
        return event;
    }
}
