package com.soltavex.tungsten.common.mysql;

import java.util.List;

/**
 * Helpers for the MySQL connector.
 */
public class Utils
{
    /**
     * Tells whether a client may connect.
     * 
     * @param ip the client IP address
     * @param hosts the authorized IP addresses; an empty list allows every host
     * @return true when the list is empty or holds the address
     */
    public static boolean isAuthorizedIP(String ip, List<String> hosts)
    {
        // hosts must not be null. contains() compares exact strings, so both sides need the same
        // address form.
        return hosts.isEmpty() || hosts.contains(ip);
    }
}
