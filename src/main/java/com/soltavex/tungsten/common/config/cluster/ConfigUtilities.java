package com.soltavex.tungsten.common.config.cluster;

import com.soltavex.tungsten.common.config.TungstenProperties;

/**
 * Helpers for changing configuration values at run time.
 */
public class ConfigUtilities
{
    /**
     * Calls the bean setter for name, if there is one, with the value converted to its parameter
     * type, then stores the value in props.
     * 
     * @param failIfMissing if true, a name with no bean setter raises an IllegalArgumentException;
     *            if false, it is only stored in props
     */
    public static void setProperty(String name, String value, Object bean,
            TungstenProperties props, boolean failIfMissing)
    {
        TungstenProperties single = new TungstenProperties();
        single.setString(name, value);
        // applyProperties runs before props is updated, so a value the bean rejects with an
        // exception never reaches props.
        single.applyProperties(bean, !failIfMissing);
        props.setString(name, value);
    }
}
