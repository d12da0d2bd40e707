package com.soltavex.tungsten.commons.patterns.fsm;

/**
 * A guarded move from an input state to an output state that runs an action on the way. Several
 * transitions may share a name.
 */
public class Transition
{
    private final String name;
    private final Guard  guard;
    private final State  input;
    private final Action action;
    private final State  output;

    /**
     * Creates a new transition.
     * 
     * @param name name of the transition, for logs
     * @param guard decides whether an event takes this transition
     * @param input state the transition leaves
     * @param action action to run, may be null
     * @param output state the transition enters
     */
    public Transition(String name, Guard guard, State input, Action action,
            State output)
    {
        // Nothing is checked here; StateTransitionMap.build() rejects a transition whose states
        // were not added.
        this.name = name;
        this.guard = guard;
        this.input = input;
        this.action = action;
        this.output = output;
    }

    /**
     * Returns the transition name.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Returns the guard of this transition.
     */
    public Guard getGuard()
    {
        return guard;
    }

    /**
     * Returns the state this transition leaves.
     */
    public State getInput()
    {
        return input;
    }

    /**
     * Returns the action of this transition, or null.
     */
    public Action getAction()
    {
        return action;
    }

    /**
     * Returns the state this transition enters.
     */
    public State getOutput()
    {
        return output;
    }

    public String toString()
    {
        // Reads both state names, so input and output must be non-null; for example "commit (OPEN
        // -> CLOSED)".
        return name + " (" + input.getName() + " -> " + output.getName() + ")";
    }
}
