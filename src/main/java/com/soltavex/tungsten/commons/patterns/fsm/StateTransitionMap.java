package com.soltavex.tungsten.commons.patterns.fsm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The states of a state machine and the transitions between them. Transitions are kept per input
 * state in the order they were added, which is the order in which their guards are tried.
 */
public class StateTransitionMap
{
    private final List<State>                  states      = new ArrayList<State>();
    private final List<Transition>             transitions = new ArrayList<Transition>();
    private final Map<State, List<Transition>> byInput     = new HashMap<State, List<Transition>>();
    private State                              startState  = null;

    /**
     * Adds a state to the map.
     */
    public void addState(State state)
    {
        states.add(state);
    }

    /**
     * Adds a transition to the map, after the transitions already added for its input state.
     */
    public void addTransition(Transition transition)
    {
        transitions.add(transition);
    }

    /**
     * Checks the map and makes it ready for use.
     * 
     * @throws FiniteStateException if there is not exactly one START state, or a transition uses a
     *             state that was not added
     */
    public void build() throws FiniteStateException
    {
        // Both are reset first, so calling build() again after more adds rebuilds from scratch
        // instead of adding transitions twice.
        startState = null;
        byInput.clear();
        for (State state : states)
        {
            if (state.getType() == StateType.START)
            {
                if (startState != null)
                    throw new FiniteStateException("More than one START state: "
                            + startState.getName() + ", " + state.getName());
                startState = state;
            }
            // Every added state gets a list, even an empty one, so getTransitions() returns null
            // only for a state not in the map or before build().
            byInput.put(state, new ArrayList<Transition>());
        }
        if (startState == null)
            throw new FiniteStateException("No START state");
        for (Transition transition : transitions)
        {
            // Both ends must be added states; otherwise the byInput lookup below would find no
            // list for the input.
            if (!states.contains(transition.getInput())
                    || !states.contains(transition.getOutput()))
                throw new FiniteStateException("Transition uses a state not in the map: "
                        + transition);
            // Appending in add order keeps the order in which guards are tried.
            byInput.get(transition.getInput()).add(transition);
        }
    }

    /**
     * Returns the START state; null until build() has succeeded.
     */
    public State getStartState()
    {
        return startState;
    }

    /**
     * Returns the transitions leaving a state, in the order they were added.
     */
    public List<Transition> getTransitions(State input)
    {
        return byInput.get(input);
    }
}
