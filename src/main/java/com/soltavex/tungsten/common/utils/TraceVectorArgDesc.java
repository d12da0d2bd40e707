package com.soltavex.tungsten.common.utils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a static int field as a trace vector id, for TraceVectorManager.importVectors().
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface TraceVectorArgDesc
{
    /** Category of the vector, the second part of its path. */
    String category();

    /** Component that owns the vector, the first part of its path. */
    TraceVectorComponent component();

    /** What the vector does when enabled. */
    String description();
}
