package com.soltavex.tungsten.commons.patterns.fsm;

/**
 * Accepts exactly the events another guard rejects.
 */
public class NegationGuard implements Guard
{
    private final Guard guard;

    /**
     * Creates a guard that negates the given guard.
     */
    public NegationGuard(Guard guard)
    {
        this.guard = guard;
    }

    public boolean accept(Event message, Entity entity, State state)
    {
        // The wrapped guard must not be null, or accept() throws NullPointerException.
        return !guard.accept(message, entity, state);
    }
}
