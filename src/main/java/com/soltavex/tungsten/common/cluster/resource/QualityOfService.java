package com.soltavex.tungsten.common.cluster.resource;

/**
 * The quality of service asked for by a connection. RW_STRICT sends everything to the master.
 * RW_SESSION sends writes to the master and reads to a replica only once it has applied the
 * session's last write. RO_RELAXED reads from any available replica within the allowed latency.
 */
public enum QualityOfService
{
    /**
     * RouterURL defaults to RW_STRICT and reads these names with valueOf, so case must match.
     */
    RW_STRICT, RW_SESSION, RO_RELAXED
}
