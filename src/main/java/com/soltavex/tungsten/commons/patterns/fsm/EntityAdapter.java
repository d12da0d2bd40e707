package com.soltavex.tungsten.commons.patterns.fsm;

/**
 * Wraps any object, or none, as the entity of a state machine.
 */
public class EntityAdapter implements Entity
{
    private final Object entity;

    /**
     * Creates an entity for the given object.
     * 
     * @param entity object the state machine stands for, may be null
     */
    public EntityAdapter(Object entity)
    {
        this.entity = entity;
    }

    public String toString()
    {
        // String.valueOf prints "null" for a null entity instead of throwing.
        return String.valueOf(entity);
    }
}
