/*
 * Lets its transition match any event in its state, unless an earlier-listed transition accepts
 * first.
 */
package com.soltavex.tungsten.commons.patterns.fsm;

/**
 * Accepts every event.
 */
public class PositiveGuard implements Guard
{
    public boolean accept(Event message, Entity entity, State state)
    {
        return true;
    }
}
