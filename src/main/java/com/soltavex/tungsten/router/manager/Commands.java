/*
 * String names for the router manager commands online, set, offline, configure, shutdown, status
 * and help, gathered as shared constants.
 */
package com.soltavex.tungsten.router.manager;

public class Commands
{
    public final static String ONLINE       = "online";
    public final static String SET          = "set";
    public final static String OFFLINE      = "offline";
    public final static String CONFIGURE    = "configure";
    public final static String SHUTDOWN     = "shutdown";
    public final static String STATUS       = "status";
    public final static String HELP         = "help";
}
