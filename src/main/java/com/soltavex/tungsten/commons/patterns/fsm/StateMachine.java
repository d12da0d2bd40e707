package com.soltavex.tungsten.commons.patterns.fsm;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * Runs an entity through the states of a built StateTransitionMap. Events are applied one at a
 * time; the current state can be read from any thread while an event is being applied.
 */
public class StateMachine
{
    private static Logger                   logger              = Logger.getLogger(StateMachine.class);
    private final StateTransitionMap        map;
    private final Entity                    entity;
    private final List<StateChangeListener> listeners           = new CopyOnWriteArrayList<StateChangeListener>();
    /**
     * Volatile so getState() can read it without taking the lock held by applyEvent().
     */
    private volatile State                  state;
    /**
     * Read and written only under the object lock.
     */
    private boolean                         forwardChainEnabled = false;

    /**
     * Creates a state machine in the START state of the map.
     * 
     * @param map built state transition map
     * @param entity entity whose states are tracked
     */
    public StateMachine(StateTransitionMap map, Entity entity)
    {
        this.map = map;
        this.entity = entity;
        this.state = map.getStartState();
    }

    /**
     * When enabled, an event that changed the state is applied again from the new state, until it
     * matches no transition or leads back to the same state.
     */
    public synchronized void setForwardChainEnabled(boolean forwardChainEnabled)
    {
        this.forwardChainEnabled = forwardChainEnabled;
    }

    /**
     * Adds a listener called after each state change.
     */
    public void addListener(StateChangeListener listener)
    {
        listeners.add(listener);
    }

    /**
     * Returns the current state.
     */
    public State getState()
    {
        return state;
    }

    /**
     * Returns the current state. The map is flat, so this is the same state as getState().
     */
    public State getImmediateState()
    {
        return state;
    }

    /**
     * Applies an event: takes the first transition from the current state whose guard accepts it,
     * runs its action, moves to its output state and tells the listeners. With forward chaining
     * the event is then applied again, and a chained step that matches nothing ends the chain.
     * 
     * @throws TransitionNotFoundException if no transition accepts the event in the state it
     *             first meets
     * @throws TransitionRollbackException if an action rolled back; the state is the one the
     *             action started from
     * @throws TransitionFailureException if an action failed otherwise; the state is unchanged
     */
    public synchronized void applyEvent(Event event) throws FiniteStateException
    {
        boolean chained = false;
        while (true)
        {
            Transition transition = null;
            // Transitions are tried in map order, and the first guard that accepts wins, so order
            // matters.
            for (Transition candidate : map.getTransitions(state))
            {
                if (candidate.getGuard().accept(event, entity, state))
                {
                    transition = candidate;
                    break;
                }
            }
            if (transition == null)
            {
                // A chained step that matches nothing ends the chain quietly; only the first step
                // must match.
                if (chained)
                    return;
                throw new TransitionNotFoundException("No transition from state "
                        + state.getName() + " for event "
                        + event.getClass().getSimpleName(), state, event);
            }

            if (transition.getAction() != null)
            {
                try
                {
                    transition.getAction().doAction(event, entity, transition,
                            Action.TRANSITION_ACTION);
                }
                catch (RuntimeException e)
                {
                    throw new TransitionFailureException("Action of transition "
                            + transition.getName() + " failed: " + e, event,
                            transition, e);
                }
            }

            State oldState = state;
            // The state changes only after the action returns, so a throwing action leaves it
            // unchanged.
            state = transition.getOutput();
            logger.info("Transition " + transition.getName() + ": " + oldState.getName()
                    + " -> " + state.getName());
            // Listeners run under the lock, and a listener that calls applyEvent() re-enters
            // because the lock is reentrant. A listener exception propagates after the state has
            // already changed.
            for (StateChangeListener listener : listeners)
                listener.stateChanged(entity, oldState, state);

            // This is an identity check: a transition back into the same state stops chaining, so
            // a self-loop does not repeat forever.
            if (!forwardChainEnabled || state == oldState)
                return;
            chained = true;
        }
    }
}
