package com.soltavex.tungsten.common.cluster.resource;

/**
 * The state of a cluster resource. Connections are reused only on an ONLINE data source; a
 * SHUNNED or FAILED one is cut off without waiting for its connections.
 */
public enum ResourceState
{
    /**
     * The names are written as, and read back from, the state property of a DataSource.
     */
    ONLINE, OFFLINE, SHUNNED, FAILED, UNKNOWN
}
