package com.soltavex.tungsten.common.utils;

import com.soltavex.tungsten.common.config.TungstenProperties;

/**
 * Text helpers for log and console output.
 */
public class CLUtils
{
    /**
     * Formats properties as readable text: a heading line with the title and name, then one
     * indented key = value line per property, sorted by key.
     * 
     * @param title kind of object, e.g. DataSource
     * @param props properties to show
     * @param name name of the object
     */
    public static String formatProperties(String title,
            TungstenProperties props, String name)
    {
        StringBuilder sb = new StringBuilder();
        // A null title or name prints as "null".
        sb.append(title).append(": ").append(name);
        // Each key adds a newline and two spaces; empty properties give only the heading.
        for (String key : props.keyNames())
            sb.append("\n  ").append(key).append(" = ").append(props.getString(key));
        return sb.toString();
    }
}
