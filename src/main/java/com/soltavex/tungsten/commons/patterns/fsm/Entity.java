package com.soltavex.tungsten.commons.patterns.fsm;

/**
 * The object whose states a state machine tracks. It is handed to guards, actions and listeners.
 */
public interface Entity
{
}
