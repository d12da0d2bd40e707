package com.soltavex.tungsten.common.config.cluster;

import com.soltavex.tungsten.common.config.TungstenProperties;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The physical data services and their managers, read once from the file named by the system
 * property dataservices.properties (default conf/dataservices.properties). Each line has the form
 * <code>service=host[:port][,host[:port]...]</code>.
 */
public class DataServicesConfiguration
{
    public static final String               FILE_PROPERTY = "dataservices.properties";
    public static final String               DEFAULT_FILE  = "conf/dataservices.properties";

    private static DataServicesConfiguration instance      = null;

    /**
     * TreeMap keeps the services ordered by name.
     */
    private Map<String, List<String>>        managers      = new TreeMap<String, List<String>>();

    private DataServicesConfiguration() throws ConfigurationException
    {
        String file = System.getProperty(FILE_PROPERTY, DEFAULT_FILE);
        TungstenProperties props = new TungstenProperties();
        try (FileInputStream in = new FileInputStream(file))
        {
            props.load(in);
        }
        catch (IOException e)
        {
            throw new ConfigurationException("Cannot read data services configuration " + file
                    + ": " + e.getMessage(), e);
        }
        for (String service : props.keyNames())
            managers.put(service, props.getStringList(service));
    }

    /**
     * Reads the file on the first call and returns the same instance afterwards.
     */
    public static synchronized DataServicesConfiguration getInstance()
            throws ConfigurationException
    {
        // A failed read leaves instance null, so the next call tries the file again.
        if (instance == null)
            instance = new DataServicesConfiguration();
        return instance;
    }

    /**
     * Returns service name -> manager list (host or host:port entries), once getInstance() has
     * succeeded.
     */
    public static synchronized Map<String, List<String>> getPhyicalDataServiceManagersList()
    {
        // Before getInstance() has succeeded, instance is null and this throws
        // NullPointerException. The map itself is returned, so a change to it is seen by every
        // caller.
        return instance.managers;
    }
}
