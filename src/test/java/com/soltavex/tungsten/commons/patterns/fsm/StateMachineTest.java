/*
 * Runs StateMachine through small transition maps and checks which transition it takes, what
 * happens when no transition or a failing action is hit, how forward chaining re-applies an event,
 * and what listeners see. Each test first adds transitions to the map that setUp fills with four
 * states, and then calls machine(), which builds the map, so every add call must come before it.
 * The listener writes each change into the changes list as "old>new@current", where current is
 * read back from the machine while the listener runs. The actions counter and the changes list
 * then show how many actions ran and how many state changes listeners saw.
 */
package com.soltavex.tungsten.commons.patterns.fsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * Tests how StateMachine chooses transitions, rolls back, chains and tells listeners.
 */
public class StateMachineTest
{
    /**
     * Go and Stop carry no data; they exist only as two distinct classes that EventTypeGuard can
     * tell apart.
     */
    static class Go extends Event
    {
        Go()
        {
            super(null);
        }
    }

    static class Stop extends Event
    {
        Stop()
        {
            super(null);
        }
    }

    private final State        start   = new State("START", StateType.START);
    private final State        a       = new State("A", StateType.ACTIVE);
    private final State        b       = new State("B", StateType.ACTIVE);
    private final State        end     = new State("END", StateType.END);
    private final Guard        go      = new EventTypeGuard(Go.class);
    private final Guard        stop    = new EventTypeGuard(Stop.class);
    /**
     * JUnit makes a new test instance per test method, so this list and the actions counter start
     * empty and at zero in every test.
     */
    private final List<String> changes = new ArrayList<String>();
    private StateTransitionMap map;
    private int                actions;

    /** Counts its runs. */
    private final Action count = new Action()
    {
        public void doAction(Event evt, Entity entity, Transition t, int type)
        {
            actions++;
        }
    };

    /** Always rolls back. */
    private final Action rollback = new Action()
    {
        public void doAction(Event evt, Entity entity, Transition t, int type)
                throws TransitionRollbackException
        {
            // Thrown from inside the action, so the machine sees the rollback while the transition
            // is being carried out.
            throw new TransitionRollbackException("no", evt, entity, t, type, null);
        }
    };

    @Before
    public void setUp()
    {
        // A fresh map per test; the states go in before any transition, since transitions name
        // them as their from and to states.
        map = new StateTransitionMap();
        for (State state : new State[]{start, a, b, end})
            map.addState(state);
    }

    /** Builds the map and a machine whose listener records "old>new@current". */
    private StateMachine machine(boolean chain) throws FiniteStateException
    {
        map.build();
        final StateMachine sm = new StateMachine(map, new EntityAdapter(null));
        sm.setForwardChainEnabled(chain);
        sm.addListener(new StateChangeListener()
        {
            public void stateChanged(Entity entity, State oldState, State newState)
            {
                // Reading getImmediateState here shows whether the machine has already moved when
                // listeners are told; "START>A@A" means it has.
                changes.add(oldState.getName() + ">" + newState.getName() + "@"
                        + sm.getImmediateState().getName());
            }
        });
        return sm;
    }

    private void add(String name, Guard guard, State in, Action action, State out)
    {
        map.addTransition(new Transition(name, guard, in, action, out));
    }

    @Test
    public void firstAcceptingTransitionWinsAndNoChainingWhenDisabled() throws Exception
    {
        // Three transitions leave START under one name: the negated guard rejects Go, go accepts
        // it and the always-true guard would too, so ending in A shows the earliest accepting
        // transition in adding order is chosen.
        add("T", new NegationGuard(go), start, null, end);
        add("T", go, start, null, a);
        add("T", new PositiveGuard(), start, null, b);
        // With chaining off, Go is not applied again in A, so AB never runs and only one change is
        // recorded.
        add("AB", go, a, null, b);
        StateMachine sm = machine(false);
        sm.applyEvent(new Go());
        assertSame(a, sm.getState());
        assertEquals("[START>A@A]", changes.toString());
    }

    @Test
    public void noMatchOnDirectApplicationThrowsAndKeepsState() throws Exception
    {
        add("SA", go, start, null, a);
        StateMachine sm = machine(true);
        // No transition from START accepts Stop, and the event is applied directly, not as a
        // chained step.
        Event event = new Stop();
        try
        {
            sm.applyEvent(event);
            fail("expected TransitionNotFoundException");
        }
        catch (TransitionNotFoundException e)
        {
            assertSame(start, e.getState());
            assertSame(event, e.getEvent());
        }
        assertSame(start, sm.getState());
        assertEquals(0, changes.size());
    }

    @Test
    public void failedActionsKeepStateAndSkipListeners() throws Exception
    {
        // Both transitions lead to A; only their actions differ: one rolls back, the other throws
        // an unchecked exception.
        add("ROLLBACK", go, start, rollback, a);
        add("FAIL", stop, start, new Action()
        {
            public void doAction(Event evt, Entity entity, Transition t, int type)
            {
                throw new IllegalStateException("boom");
            }
        }, a);
        StateMachine sm = machine(true);
        try
        {
            sm.applyEvent(new Go());
            fail("expected TransitionRollbackException");
        }
        catch (TransitionRollbackException e)
        {
            assertEquals("ROLLBACK", e.getTransition().getName());
        }
        assertSame(start, sm.getState());
        try
        {
            sm.applyEvent(new Stop());
            fail("expected TransitionFailureException");
        }
        catch (TransitionFailureException e)
        {
            assertEquals("FAIL", e.getTransition().getName());
            // The unchecked exception from the action comes back as the cause of the
            // TransitionFailureException.
            assertEquals(IllegalStateException.class, e.getCause().getClass());
        }
        assertSame(start, sm.getState());
        assertEquals(0, changes.size());
    }

    @Test
    public void forwardChainingReappliesEventUntilNoMatch() throws Exception
    {
        // Go runs SA, is re-applied in A and runs AB, then finds nothing in B and stops quietly,
        // unlike a direct application; count runs twice.
        add("SA", go, start, count, a);
        add("AB", go, a, count, b);
        add("BE", stop, b, null, end);
        StateMachine sm = machine(true);
        sm.applyEvent(new Go());
        assertSame(b, sm.getState());
        assertEquals(2, actions);
        assertEquals("[START>A@A, A>B@B]", changes.toString());
        sm.applyEvent(new Stop());
        assertSame(end, sm.getState());
    }

    /**
     * The timeout stops the test if the self-transition kept chaining forever.
     */
    @Test(timeout = 5000)
    public void selfTransitionDoesNotChain() throws Exception
    {
        add("SA", go, start, null, a);
        add("AA", go, a, count, a);
        StateMachine sm = machine(true);
        // First Go: SA, then one chained AA (actions 1); a second Go runs AA once more (actions
        // 2), giving three changes.
        sm.applyEvent(new Go());
        assertEquals(1, actions);
        sm.applyEvent(new Go());
        assertEquals(2, actions);
        assertEquals("[START>A@A, A>A@A, A>A@A]", changes.toString());
    }

    @Test
    public void rollbackInChainedStepKeepsStateReached() throws Exception
    {
        add("SA", go, start, null, a);
        // The chained step from A rolls back, but the move to A done by SA stays, and the
        // exception still reaches the caller.
        add("AB", go, a, rollback, b);
        StateMachine sm = machine(true);
        try
        {
            sm.applyEvent(new Go());
            fail("expected TransitionRollbackException");
        }
        catch (TransitionRollbackException e)
        {
            assertEquals("AB", e.getTransition().getName());
        }
        assertSame(a, sm.getState());
        assertEquals("[START>A@A]", changes.toString());
    }
}
