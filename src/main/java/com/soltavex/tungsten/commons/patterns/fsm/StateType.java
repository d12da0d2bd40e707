package com.soltavex.tungsten.commons.patterns.fsm;

/**
 * The role of a state in a state transition map: the single starting state, an ordinary state or
 * a terminal state.
 */
public enum StateType
{
    /**
     * build() requires exactly one START state.
     */
    START, ACTIVE, END
}
