package com.soltavex.tungsten.commons.patterns.fsm;

/**
 * A named state of a state machine. States are compared by identity.
 */
public class State
{
    private final String    name;
    private final StateType type;

    /**
     * Creates a new state.
     * 
     * @param name name of the state
     * @param type role of the state in the map
     */
    public State(String name, StateType type)
    {
        this.name = name;
        this.type = type;
    }

    /**
     * Returns the state name.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Returns the role of the state in the map.
     */
    public StateType getType()
    {
        return type;
    }

    /**
     * There is no equals or hashCode: two states with the same name are still different states, so
     * reuse the map's instances.
     */
    public String toString()
    {
        return name;
    }
}
