package com.soltavex.tungsten.common.config.cluster;

/**
 * Signals a configuration file that cannot be read or holds invalid values.
 */
public class ConfigurationException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ConfigurationException(String message)
    {
        super(message);
    }

    /**
     * Keeps the underlying read or conversion error as the cause.
     */
    public ConfigurationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
