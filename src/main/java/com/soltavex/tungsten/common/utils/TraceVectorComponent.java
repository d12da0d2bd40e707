package com.soltavex.tungsten.common.utils;

/**
 * Components that own trace vectors. The name is the first part of a trace vector path.
 */
public enum TraceVectorComponent
{
    /**
     * The constant name appears verbatim in paths, e.g. router/command/2.
     */
    router
}
