/*
 * Router settings start as field defaults and are overwritten by load(), which reads a properties
 * file into a TungstenProperties object and lets applyProperties call the setter matching each
 * key. The expected order is construction, then load(), then validateConfigurationValues(), since
 * load() does no range checks. A clone shares the properties object with its source but holds its
 * own manager list.
 */
package com.soltavex.tungsten.common.config.cluster;

import com.soltavex.tungsten.common.config.TungstenProperties;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The router settings, read from router.properties. Each bean property is set from the key of the
 * same name (autoEnable, useNewProtocol, delayBeforeOfflineIfNoManager, waitForDisconnect, host,
 * port, serviceName, clusterName, clusterMemberName, routerListenerClass, gatewayConnectTimeoutMs,
 * keepAliveTimeout); the manager list comes from the comma separated key managers. getProps()
 * holds every key of the file, including the driver settings that the bean does not use.
 */
public class RouterConfiguration implements Cloneable
{
    public static final String FILE_PROPERTY                 = "router.properties";
    public static final String DEFAULT_FILE                  = "conf/router.properties";

    /**
     * Null means the file is chosen at each load() from the system property or the default path.
     */
    private String             configFile                    = null;
    /**
     * The same object is reused by every load() and shared by clones, so reloading any copy
     * changes what all of them see through getProps().
     */
    private TungstenProperties props                         = new TungstenProperties();

    private boolean            autoEnable                    = true;
    private boolean            useNewProtocol                = true;
    private int                delayBeforeOfflineIfNoManager = 5;
    private boolean            waitForDisconnect             = true;
    private String             host                          = "localhost";
    /**
     * Default 10999 passes validateConfigurationValues(), which accepts 1 to 65535.
     */
    private int                port                          = 10999;
    private String             serviceName                   = "sql-router";
    private String             clusterName                   = "default";
    private String             clusterMemberName             = "UNKNOWN";
    private String             routerListenerClass           = null;
    private List<String>       managerList                   = new ArrayList<String>();
    /**
     * Zero or any positive value passes validation; only negatives are rejected.
     */
    private int                gatewayConnectTimeoutMs       = 5000;
    private int                keepAliveTimeout              = 30000;

    /**
     * @param configFile path of router.properties; if null, the system property
     *            router.properties names it, and conf/router.properties is the default
     */
    public RouterConfiguration(String configFile)
    {
        this.configFile = configFile;
    }

    /**
     * Reads the file into getProps(), replacing what was there, then sets the bean properties
     * from it. Keys that are absent leave the defaults.
     */
    public void load() throws ConfigurationException
    {
        String file = configFile;
        if (file == null)
            file = System.getProperty(FILE_PROPERTY, DEFAULT_FILE);
        try (FileInputStream in = new FileInputStream(file))
        {
            props.load(in);
        }
        catch (IOException e)
        {
            throw new ConfigurationException("Cannot read router configuration " + file + ": "
                    + e.getMessage(), e);
        }
        try
        {
            // Passing true lets keys with no matching setter, such as managers or the driver
            // settings, stay only in props instead of failing, as ConfigUtilities.setProperty
            // shows for the same flag.
            props.applyProperties(this, true);
        }
        catch (IllegalArgumentException e)
        {
            // An IllegalArgumentException from applyProperties is rethrown as a
            // ConfigurationException that names the file.
            throw new ConfigurationException("Invalid value in " + file + ": "
                    + e.getMessage(), e);
        }
        // The key managers matches no setter (the setter is setManagerList), so it is read here;
        // the assignment replaces the current list, including one passed to setManagerList.
        managerList = props.getStringList("managers");
    }

    /**
     * Checks that the port and the timeouts are in range.
     */
    public void validateConfigurationValues() throws ConfigurationException
    {
        // For example, 0 or 70000 is rejected, while 1 and 65535 pass; load() never calls this
        // check.
        if (port <= 0 || port > 65535)
            throw new ConfigurationException("Invalid port " + port);
        if (gatewayConnectTimeoutMs < 0)
            throw new ConfigurationException("Invalid gatewayConnectTimeoutMs "
                    + gatewayConnectTimeoutMs);
        if (keepAliveTimeout < 0)
            throw new ConfigurationException("Invalid keepAliveTimeout " + keepAliveTimeout);
    }

    /**
     * Returns a copy with its own manager list; the properties are shared.
     */
    public Object clone()
    {
        try
        {
            // super.clone() copies every field by reference, so the copy and the original point to
            // the same props.
            RouterConfiguration copy = (RouterConfiguration) super.clone();
            // A fresh list means adding to or removing from the copy's managers leaves the
            // original's list unchanged.
            copy.managerList = new ArrayList<String>(managerList);
            return copy;
        }
        catch (CloneNotSupportedException e)
        {
            // The class implements Cloneable, so this branch is not expected to run; it turns the
            // checked exception into an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the live object, so changes made through it are seen by this instance and by every
     * clone sharing it.
     */
    public TungstenProperties getProps()
    {
        return props;
    }

    public boolean isAutoEnable()
    {
        return autoEnable;
    }

    public void setAutoEnable(boolean autoEnable)
    {
        this.autoEnable = autoEnable;
    }

    public boolean getUseNewProtocol()
    {
        return useNewProtocol;
    }

    public void setUseNewProtocol(boolean useNewProtocol)
    {
        this.useNewProtocol = useNewProtocol;
    }

    public int getDelayBeforeOfflineIfNoManager()
    {
        return delayBeforeOfflineIfNoManager;
    }

    public void setDelayBeforeOfflineIfNoManager(int delayBeforeOfflineIfNoManager)
    {
        this.delayBeforeOfflineIfNoManager = delayBeforeOfflineIfNoManager;
    }

    public boolean isWaitForDisconnect()
    {
        return waitForDisconnect;
    }

    public void setWaitForDisconnect(boolean waitForDisconnect)
    {
        this.waitForDisconnect = waitForDisconnect;
    }

    public String getHost()
    {
        return host;
    }

    public void setHost(String host)
    {
        this.host = host;
    }

    public int getPort()
    {
        return port;
    }

    public void setPort(int port)
    {
        this.port = port;
    }

    public String getServiceName()
    {
        return serviceName;
    }

    public void setServiceName(String serviceName)
    {
        this.serviceName = serviceName;
    }

    public String getClusterName()
    {
        return clusterName;
    }

    public void setClusterName(String clusterName)
    {
        this.clusterName = clusterName;
    }

    public String getClusterMemberName()
    {
        return clusterMemberName;
    }

    public void setClusterMemberName(String clusterMemberName)
    {
        this.clusterMemberName = clusterMemberName;
    }

    public String getRouterListenerClass()
    {
        return routerListenerClass;
    }

    public void setRouterListenerClass(String routerListenerClass)
    {
        this.routerListenerClass = routerListenerClass;
    }

    /**
     * Returns the live list, not a copy; changes through it affect this configuration.
     */
    public List<String> getManagerList()
    {
        return managerList;
    }

    public void setManagerList(List<String> managerList)
    {
        // Stores the caller's list itself, so later changes by the caller show up here until the
        // next load() replaces it.
        this.managerList = managerList;
    }

    public int getGatewayConnectTimeoutMs()
    {
        return gatewayConnectTimeoutMs;
    }

    public void setGatewayConnectTimeoutMs(int gatewayConnectTimeoutMs)
    {
        this.gatewayConnectTimeoutMs = gatewayConnectTimeoutMs;
    }

    public int getKeepAliveTimeout()
    {
        return keepAliveTimeout;
    }

    public void setKeepAliveTimeout(int keepAliveTimeout)
    {
        this.keepAliveTimeout = keepAliveTimeout;
    }
}
