package org.soltavex.myosotis.protocol;

/**
 * Marks the object that speaks a client protocol for one connection handler.
 */
public interface ProtocolHandler
{
}
