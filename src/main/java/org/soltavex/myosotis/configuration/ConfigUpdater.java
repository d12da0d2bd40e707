/*
 * Reads and changes a Configuration object at runtime by reflection on its public methods.
 * setConfigItem parses a command text such as "set name=value" and finds a setter whose lowercased
 * name starts with "set" plus the item. It converts the value to String, boolean or int, invokes
 * the setter and returns a message for the caller. getConfig turns a %-wildcard pattern into a
 * regular expression and calls the matching get/is methods. It returns their values as strings
 * sorted by name, plus a DirectReads entry saying whether the user map has a direct connection URL
 * for the given user.
 */
package org.soltavex.myosotis.configuration;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * This class allows us to modify the config at runtime.
 */
public class ConfigUpdater
{
    private static final Logger logger       = Logger.getLogger(ConfigUpdater.class);
    /**
     * Used both as the result key of a pseudo item and as the name tested, with a "get" prefix,
     * against the getter pattern, so "direct%" selects it.
     */
    private static final String DIRECT_CONNECTIONS_LABEL = "DirectReads";
    /**
     * Prepended to getter patterns and also stripped, first occurrence only, from matched method
     * names to form result keys.
     */
    private static final String GETTER_PREFIX = "(get|is)";

    public ConfigUpdater()
    {
    }

    /** Holder for configuration item and value. */
    public class ConfigItemAndValue
    {
        public final String configItem;
        public final String value;
        public ConfigItemAndValue(String item, String val)
        {
            configItem = item;
            value = val;
        }
    }
    
    /** Find passed config items and set them. */
    public String setConfigItem(Configuration config, String configItemAndValueStr)
            throws IOException
    {
        Method methods[] = config.getClass().getMethods();
        ConfigItemAndValue conf = parseConfigItemAndValue(configItemAndValueStr);
        if (conf == null)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug(
                        "Couldn't set option " + configItemAndValueStr + ". Possible options are: ");
                for (Method m : methods)
                    if (m.getName().startsWith("set"))
                        logger.debug(m.getName());
            }
            return "Usage: tungsten connector <option>=<value>";
        }

        // The item was lowercased while parsing, so this is a case-insensitive prefix test: item
        // "maxconn" takes the first method in getMethods order whose name starts with
        // "setmaxconn", and an empty item matches any setter.
        Method setter = null;
        for (Method m : methods)
        {
            if (m.getName().toLowerCase().startsWith("set" + conf.configItem))
            {
                setter = m;
                break;
            }
        }
        if (setter == null)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug(
                        "Couldn't set option " + configItemAndValueStr + ". Possible options are: ");
                for (Method m : methods)
                    if (m.getName().startsWith("set"))
                        logger.debug(m.getName());
            }
            return "Couldn't set option " + configItemAndValueStr + " (no setter found)";
        }
        if (logger.isDebugEnabled())
            logger.debug("Calling " + setter.getName() + " with arg " + conf.value);

        // Conversion failures such as Integer.parseInt on "abc", and exceptions thrown by the
        // setter itself, land in the catch below and yield the usage text.
        try
        {
            invokeSetterWithParam(config, setter, conf.value);
            return "New value \"" + conf.value + "\" for " + conf.configItem;
        }
        catch (Exception e)
        {
            if (logger.isDebugEnabled())
                logger.debug("Couldn't set option " + configItemAndValueStr + ". Arg of " + setter.getName() + " is of type "
                        + setter.getParameterTypes()[0],
                        e);
        }
        return "Usage: tungsten connector <option>=value";
    }

    private void invokeSetterWithParam(Configuration config, Method setter, String value) throws IllegalAccessException, InvocationTargetException
    {
        // Only the first parameter type is inspected; a setter taking two arguments fails inside
        // Method.invoke with IllegalArgumentException because one value is passed.
        Class paramType = setter.getParameterTypes()[0];
        if (paramType == String.class)
        {
            if (logger.isTraceEnabled())
                logger.trace("Arg is of type string");
            setter.invoke(config, value);
        }
        else if (paramType == Boolean.class || paramType.getName().equals("boolean"))
        {
            if (logger.isTraceEnabled())
                logger.trace("Arg is of type boolean");
            // Boolean.parseBoolean gives true only for "true" in any letter case; "yes" or "1"
            // silently set false.
            setter.invoke(config, Boolean.parseBoolean(value));
        }
        else if (paramType == Integer.class || paramType.getName().equals("int"))
        {
            if (logger.isTraceEnabled())
                logger.trace("Arg is of type integer");
            setter.invoke(config, Integer.parseInt(value));
        }
        else
            logger.warn("Don't know how to handle parameter type " + paramType);
    }

    /**
     * The pattern must match the whole lowercased method name. Example: "max%" becomes
     * "(get|is)(?i)max.*", which matches "getmaxconnections". The result key is the original name
     * without its prefix, "MaxConnections". Getters that need arguments or return null throw
     * inside the loop and are left out. Results come back sorted by key. A pattern that is not a
     * regular expression throws PatternSyntaxException, which the caller reports.
     */
    private static Map<String, String> invokeGetter(Configuration config, String configItemRegexp, String userName)
    {
        Method methods[] = config.getClass().getMethods();
        Map<String, String> results = new HashMap<String, String>();
        configItemRegexp = GETTER_PREFIX + "(?i)" + configItemRegexp;
        for (Method getter : methods)
        {
            String getterLC = getter.getName().toLowerCase();
            // These aren't good getters to access stringly
            if ("getclass".equals(getterLC) || "getusermap".equals(getterLC))
                continue;
            
            if(getterLC.matches(configItemRegexp))
            {
                try 
                {
                    String configItem = getter.getName().replaceFirst(GETTER_PREFIX, "");
                    results.put(configItem, getter.invoke(config).toString());
                }
                catch (Exception e)
                {
                    if(logger.isTraceEnabled())
                        logger.trace("Couldn't call getter:", e);
                }
            }
        }
        // DirectReads is not a getter; it is added when "getDirectReads" matches the same pattern,
        // so "%" includes it. The value is "true" only for a non-empty URL; the empty database
        // name is harmless because only presence is tested.
        if(("get" + DIRECT_CONNECTIONS_LABEL).matches(configItemRegexp))
        {
            String directConn = config.getUserMap().getDirectConnectionURLForUser(userName, "");
            Boolean hasDC = (directConn != null && !directConn.isEmpty());
            results.put(DIRECT_CONNECTIONS_LABEL, hasDC.toString());
        }
        //Impose ordering 
        return new TreeMap<String, String>(results);
    }
    
    public static Map<String, String> getConfig(Configuration config, String item, String userName)
    {
        // Only "%" is translated, so "." still matches any character and "_" stays a literal
        // underscore.
        String configItemRegexp = item.replace("%", ".*");
        return invokeGetter(config, configItemRegexp, userName);
    }

    private ConfigItemAndValue parseConfigItemAndValue(String configItemAndValueStr)
    {
        // Drops the command word up to the first space, so "set maxConn=10;" leaves "maxConn=10;";
        // the text must contain a space, since substring(-1) throws.
        configItemAndValueStr = configItemAndValueStr.substring(configItemAndValueStr.indexOf(' ')).trim();
        // Without '=' the first space separates item and value, so "set maxConn 10" works too;
        // with neither, the caller prints usage.
        int idx = configItemAndValueStr.indexOf('=');
        if (idx < 0)
            idx = configItemAndValueStr.indexOf(' ');
        if (idx < 0)
            return null;

        // For "maxConn=10;": idx is 7, item "maxconn", value "10;" then "10". Only one trailing
        // semicolon is removed, and later '=' signs stay in the value.
        String configItem = configItemAndValueStr.substring(0, idx).trim().toLowerCase();
        String value = configItemAndValueStr.substring(idx + 1).trim();
        if (value.endsWith(";"))
            value = value.substring(0, value.length() - 1);
        return new ConfigItemAndValue(configItem, value);
    }
}
