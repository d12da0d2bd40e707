package com.soltavex.tungsten.common.cluster.resource;

/**
 * The role of a data source in its data service. The names are lower case and toString() gives
 * the plain name, which is what DataSource.getRole() returns.
 */
public enum DataSourceRole
{
    /**
     * These names are stored as DataSource role strings and written in properties, so renaming one
     * changes the stored values.
     */
    undefined, master, slave, relay
}
