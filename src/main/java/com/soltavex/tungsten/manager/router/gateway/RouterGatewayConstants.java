package com.soltavex.tungsten.manager.router.gateway;

/**
 * The one-character commands that a manager sends to a router gateway client, and the port a
 * manager listens on when none is given. Each command character is followed on the wire by a
 * properties block with its arguments.
 */
public class RouterGatewayConstants
{
    /**
     * Used when no manager port is configured.
     */
    public static final int  DEFAULT_MANAGER_PORT            = 11999;

    /**
     * Letters are case-sensitive: 'T', 'E', 'R' and 'L' are trace commands, while 't', 'e' and 'r'
     * are other commands. Every value must differ, because the switch in commandToText() would not
     * compile with two equal case labels.
     */
    public static final char COMMAND_QUIT                    = 'q';
    public static final char COMMAND_ONLINE                  = 'n';
    public static final char COMMAND_OFFLINE                 = 'f';
    public static final char COMMAND_CONFIGURE               = 'c';
    public static final char COMMAND_STATUS                  = 's';
    public static final char COMMAND_TRACE                   = 'T';
    public static final char COMMAND_TRACE_ENABLE            = 'E';
    public static final char COMMAND_TRACE_RESET             = 'R';
    public static final char COMMAND_TRACE_LIST              = 'L';
    public static final char COMMAND_GET_DS_MAP              = 'm';
    public static final char COMMAND_SESSION_STATISTICS      = 't';
    public static final char COMMAND_UPDATE_DS               = 'u';
    public static final char COMMAND_REMOVE_DS               = 'r';
    public static final char COMMAND_RESET_CLUSTER_VIEW      = 'e';
    public static final char COMMAND_NOTIFICATION            = 'p';
    public static final char COMMAND_SET_MAINTENANCE_MODE    = 'a';

    /**
     * Returns a readable name for a command character, or UNKNOWN(x) for a character that is not
     * a command.
     */
    public static String commandToText(char command)
    {
        // Switching on these works because they are static final compile-time constants.
        switch (command)
        {
            case COMMAND_QUIT :
                return "QUIT";
            case COMMAND_ONLINE :
                return "ONLINE";
            case COMMAND_OFFLINE :
                return "OFFLINE";
            case COMMAND_CONFIGURE :
                return "CONFIGURE";
            case COMMAND_STATUS :
                return "STATUS";
            case COMMAND_TRACE :
                return "TRACE";
            case COMMAND_TRACE_ENABLE :
                return "TRACE_ENABLE";
            case COMMAND_TRACE_RESET :
                return "TRACE_RESET";
            case COMMAND_TRACE_LIST :
                return "TRACE_LIST";
            case COMMAND_GET_DS_MAP :
                return "GET_DS_MAP";
            case COMMAND_SESSION_STATISTICS :
                return "SESSION_STATISTICS";
            case COMMAND_UPDATE_DS :
                return "UPDATE_DS";
            case COMMAND_REMOVE_DS :
                return "REMOVE_DS";
            case COMMAND_RESET_CLUSTER_VIEW :
                return "RESET_CLUSTER_VIEW";
            case COMMAND_NOTIFICATION :
                return "NOTIFICATION";
            case COMMAND_SET_MAINTENANCE_MODE :
                return "SET_MAINTENANCE_MODE";
            default :
                // The character itself is appended, so commandToText('x') returns "UNKNOWN(x)".
                return "UNKNOWN(" + command + ")";
        }
    }
}
