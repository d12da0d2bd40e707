package com.soltavex.tungsten.common.config;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * A set of named properties, kept in key order. A value is a String or a nested
 * TungstenProperties.
 * <p>
 * Wire block, as written by send() and read by createFromStream(): one <code>key=value</code>
 * line per property, with <code>\</code>, LF and CR escaped as <code>\\</code>,
 * <code>\n</code>, <code>\r</code> in both key and value. A nested TungstenProperties is written
 * as <code>key=@TP:</code> followed by its own block, escaped as one value. A blank line ends the
 * block; an empty block (only the blank line) is the acknowledgement. Null values are not sent. A
 * String value that begins with <code>@TP:</code> cannot be sent.
 * <p>
 * A cluster map nests service name -> data source name -> data source properties; a data source
 * map (reply to <code>m</code>) is the inner level alone.
 */
public class TungstenProperties implements Serializable
{
    private static final long         serialVersionUID = 1L;

    /**
     * Marks a nested block. A String value starting with it would be read back as nested, which is
     * why such values cannot be sent.
     */
    private static final String       NESTED           = "@TP:";

    /**
     * The TreeMap gives the key order used by send, keyNames, subset and toString.
     */
    private TreeMap<String, Object>   properties       = new TreeMap<String, Object>();

    public TungstenProperties()
    {
    }

    /**
     * Reads one block from the reader and leaves the reader on the first character after it.
     * 
     * @throws EOFException if the stream ends before the blank line that closes the block
     */
    public static TungstenProperties createFromStream(BufferedReader in)
            throws IOException
    {
        TungstenProperties tp = new TungstenProperties();
        String line;
        // readLine ends lines at LF, CR or CRLF, which is why both characters are escaped in keys
        // and values.
        while ((line = in.readLine()) != null)
        {
            // An empty first line gives an empty result, which is the acknowledgement.
            if (line.isEmpty())
                return tp;
            // The first '=' splits the line, so a value may contain '='.
            int eq = line.indexOf('=');
            if (eq < 0)
                throw new IOException("Malformed properties line: " + line);
            String key = unescape(line.substring(0, eq));
            String value = line.substring(eq + 1);
            // The prefix is tested before unescaping. The nested block was escaped as a single
            // value, so one unescape restores it, along with its own blank line, and the recursion
            // parses it.
            if (value.startsWith(NESTED))
                tp.properties.put(key, createFromStream(new BufferedReader(
                        new StringReader(unescape(value.substring(NESTED.length()))))));
            else
                tp.properties.put(key, unescape(value));
        }
        // readLine returned null before the closing blank line.
        throw new EOFException("End of stream reached while reading properties");
    }

    /**
     * Writes these properties as one block and flushes the writer.
     */
    public void send(PrintWriter out)
    {
        StringBuilder sb = new StringBuilder();
        writeBlock(sb);
        out.print(sb);
        // Flushing sends the block at once, so a peer waiting for the blank line is not left
        // blocked.
        out.flush();
    }

    private void writeBlock(StringBuilder sb)
    {
        for (Map.Entry<String, Object> entry : properties.entrySet())
        {
            Object value = entry.getValue();
            // A null value is skipped, so the reader sees the key as absent.
            if (value == null)
                continue;
            sb.append(escape(entry.getKey())).append('=');
            if (value instanceof TungstenProperties)
            {
                StringBuilder nested = new StringBuilder();
                ((TungstenProperties) value).writeBlock(nested);
                // The nested block keeps its own closing blank line, escaped to one line. For
                // example, a nested {a=1} is sent as @TP:a=1\n\n with literal backslashes.
                sb.append(NESTED).append(escape(nested.toString()));
            }
            else
                sb.append(escape(value.toString()));
            sb.append('\n');
        }
        // The closing blank line; for an empty map the block is this line alone.
        sb.append('\n');
    }

    private static String escape(String s)
    {
        // Backslashes must be escaped first; otherwise the backslashes added for \n and \r would
        // be doubled.
        return s.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
    }

    private static String unescape(String s)
    {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            // A lone trailing backslash is kept as it is. Any other escaped character stands for
            // itself, so \\ gives a single \.
            if (c == '\\' && i + 1 < s.length())
            {
                c = s.charAt(++i);
                if (c == 'n')
                    c = '\n';
                else if (c == 'r')
                    c = '\r';
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Replaces the contents with the properties read from a Java properties file.
     */
    public void load(InputStream in) throws IOException
    {
        Properties props = new Properties();
        props.load(in);
        // Cleared only after load succeeds, so a failing read leaves the old contents in place.
        properties.clear();
        for (String name : props.stringPropertyNames())
            properties.put(name, props.getProperty(name));
    }

    public String get(String key)
    {
        return getString(key);
    }

    /**
     * Returns the value as a String, or null if the key is absent.
     */
    public String getString(String key)
    {
        Object value = properties.get(key);
        // A nested value comes back as its toString() text.
        return value == null ? null : value.toString();
    }

    /**
     * Returns the value, or dflt when the key is absent. The default is not stored.
     * 
     * @param trim if true, surrounding white space is removed from the value
     */
    public String getString(String key, String dflt, boolean trim)
    {
        String value = getString(key);
        if (value == null)
            value = dflt;
        // The default is trimmed as well.
        if (trim && value != null)
            value = value.trim();
        return value;
    }

    /**
     * Returns true if the value is "true" in any case; false otherwise or when absent.
     */
    public boolean getBoolean(String key)
    {
        return Boolean.parseBoolean(getString(key));
    }

    public boolean getBoolean(String key, String dflt, boolean trim)
    {
        return Boolean.parseBoolean(getString(key, dflt, trim));
    }

    public int getInt(String key, String dflt, boolean trim)
    {
        return Integer.parseInt(getString(key, dflt, trim));
    }

    public long getLong(String key, String dflt, boolean trim)
    {
        // An unparsable value, or an absent one with a null default, throws NumberFormatException,
        // which is an IllegalArgumentException.
        return Long.parseLong(getString(key, dflt, trim));
    }

    public double getDouble(String key, String dflt, boolean trim)
    {
        return Double.parseDouble(getString(key, dflt, trim));
    }

    /**
     * Reads the value as milliseconds since the epoch.
     */
    public Date getDate(String key, String dflt, boolean trim)
    {
        return new Date(getLong(key, dflt, trim));
    }

    /**
     * Splits the value on commas and trims each entry. Returns an empty list when the key is
     * absent.
     */
    public List<String> getStringList(String key)
    {
        List<String> list = new ArrayList<String>();
        String value = getString(key);
        if (value == null)
            return list;
        // Blank entries are dropped: "a, ,b" gives [a, b].
        for (String item : value.split(","))
        {
            if (!item.trim().isEmpty())
                list.add(item.trim());
        }
        return list;
    }

    public void put(String key, String value)
    {
        properties.put(key, value);
    }

    public void setString(String key, String value)
    {
        properties.put(key, value);
    }

    /**
     * Returns the value as stored: a String or a nested TungstenProperties.
     */
    public Object getObject(String key)
    {
        return properties.get(key);
    }

    /**
     * Stores a nested set of properties under a key.
     */
    public void setObject(String key, TungstenProperties value)
    {
        properties.put(key, value);
    }

    public void putAll(TungstenProperties other)
    {
        // Nested values are shared with the other object, not copied.
        properties.putAll(other.properties);
    }

    public void clear()
    {
        properties.clear();
    }

    public boolean isEmpty()
    {
        return properties.isEmpty();
    }

    public boolean containsKey(String key)
    {
        return properties.containsKey(key);
    }

    public Object remove(String key)
    {
        return properties.remove(key);
    }

    /**
     * Returns the keys in string order.
     */
    public Set<String> keyNames()
    {
        // This is the map's live key view, so removing a key through it removes the property.
        return properties.keySet();
    }

    /**
     * Returns the properties whose keys start with prefix, with the prefix removed if asked.
     */
    public TungstenProperties subset(String prefix, boolean removePrefix)
    {
        TungstenProperties tp = new TungstenProperties();
        for (Map.Entry<String, Object> entry : properties.entrySet())
        {
            String key = entry.getKey();
            if (key.startsWith(prefix))
                tp.properties.put(removePrefix ? key.substring(prefix.length()) : key,
                        entry.getValue());
        }
        return tp;
    }

    /**
     * Decodes service name -> (data source name -> data source properties) from the nested
     * values, ignoring String values at both levels.
     */
    public Map<String, Map<String, TungstenProperties>> getClusterMap()
    {
        Map<String, Map<String, TungstenProperties>> clusterMap = new TreeMap<String, Map<String, TungstenProperties>>();
        for (Map.Entry<String, Object> service : properties.entrySet())
        {
            // Top-level String values are skipped. A service with no nested entries gives an empty
            // inner map.
            if (!(service.getValue() instanceof TungstenProperties))
                continue;
            Map<String, TungstenProperties> dsMap = new TreeMap<String, TungstenProperties>();
            for (Map.Entry<String, Object> ds : ((TungstenProperties) service.getValue()).properties
                    .entrySet())
            {
                if (ds.getValue() instanceof TungstenProperties)
                    dsMap.put(ds.getKey(), (TungstenProperties) ds.getValue());
            }
            clusterMap.put(service.getKey(), dsMap);
        }
        return clusterMap;
    }

    /**
     * Stores each data source's properties nested under its name.
     */
    public void setDataSourceMap(Map<String, TungstenProperties> dsMap)
    {
        // Each data source name becomes a top-level key, which replaces any existing value under
        // that name.
        properties.putAll(dsMap);
    }

    /**
     * Calls the bean's public setter setXxx for each key xxx, converting the String value to the
     * setter's parameter type (String, boolean, int or an enum).
     * 
     * @param ignoreMissing if true, keys with no such setter are skipped; otherwise they raise an
     *            IllegalArgumentException
     */
    public void applyProperties(Object bean, boolean ignoreMissing)
    {
        for (Map.Entry<String, Object> entry : properties.entrySet())
        {
            String key = entry.getKey();
            Method setter = findSetter(bean.getClass(), key);
            // A nested value has no String form to convert, so it is treated like a missing
            // setter.
            if (setter == null || !(entry.getValue() instanceof String))
            {
                if (ignoreMissing)
                    continue;
                throw new IllegalArgumentException("No setter for property " + key
                        + " in " + bean.getClass().getName());
            }
            try
            {
                setter.invoke(bean, convert((String) entry.getValue(),
                        setter.getParameterTypes()[0]));
            }
            catch (Exception e)
            {
                // Also wraps exceptions thrown by the setter itself, which arrive as
                // InvocationTargetException.
                throw new IllegalArgumentException("Cannot set property " + key + " to "
                        + entry.getValue() + " in " + bean.getClass().getName(), e);
            }
        }
    }

    /**
     * Stores the values of the bean's public getXxx() and boolean isXxx() methods under the keys
     * xxx. Static methods, methods that take arguments, return null or a type that is not simple
     * are skipped.
     * 
     * @param ignoreErrors if true, getters that throw are skipped; otherwise they raise an
     *            IllegalArgumentException
     */
    public void extractProperties(Object bean, boolean ignoreErrors)
    {
        for (Method method : bean.getClass().getMethods())
        {
            String name = method.getName();
            // Gives the prefix length, 3 for get and 2 for is. Any other method gives 0 and is
            // skipped.
            int start = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
            // Bare get() and is() are skipped. getClass() is skipped because Class is not a simple
            // type.
            if (start == 0 || name.length() == start || method.getParameterCount() != 0
                    || Modifier.isStatic(method.getModifiers())
                    || !isSimple(method.getReturnType())
                    || (start == 2 && method.getReturnType() != boolean.class))
                continue;
            Object value;
            try
            {
                value = method.invoke(bean);
            }
            catch (Exception e)
            {
                if (ignoreErrors)
                    continue;
                throw new IllegalArgumentException("Cannot read property " + name + " of "
                        + bean.getClass().getName(), e);
            }
            if (value != null)
                properties.put(Character.toLowerCase(name.charAt(start))
                        + name.substring(start + 1), value.toString());
        }
    }

    private static Method findSetter(Class<?> beanClass, String key)
    {
        if (key.isEmpty())
            return null;
        // For example, the key isAvailable looks for setIsAvailable.
        String name = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
        for (Method method : beanClass.getMethods())
        {
            // getMethods returns methods in no set order, so with overloads it is not fixed which
            // match wins.
            if (method.getName().equals(name) && method.getParameterCount() == 1
                    && isSimple(method.getParameterTypes()[0]))
                return method;
        }
        return null;
    }

    private static boolean isSimple(Class<?> type)
    {
        // Only primitive boolean and int count, not their wrappers, long or double.
        return type == String.class || type == boolean.class || type == int.class
                || type.isEnum();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(String value, Class<?> type)
    {
        if (type == String.class)
            return value;
        // Strings keep their white space, but other types are trimmed first.
        value = value.trim();
        if (type == boolean.class)
            return Boolean.valueOf(value);
        if (type == int.class)
            return Integer.valueOf(value);
        // valueOf is case-sensitive and throws IllegalArgumentException for an unknown name.
        return Enum.valueOf((Class) type, value);
    }

    public String toString()
    {
        return properties.toString();
    }
}
