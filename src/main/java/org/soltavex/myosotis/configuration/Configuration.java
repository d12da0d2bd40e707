/*
 * Loads the settings of one listener from a properties file in the constructor, then builds three
 * derived objects in a fixed order. First comes the user map, which is handed this object and read
 * at once. Next come the addresses of the authorized hosts, read only when a hosts file is named.
 * Last comes the request analyzer, created by reflection with this object as its constructor
 * argument. The getters then serve these values; the setters change only the stored field and
 * rebuild none of the derived objects.
 */
package org.soltavex.myosotis.configuration;

import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.common.config.cluster.ConfigurationException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.soltavex.myosotis.analyzer.RequestAnalyzer;

/**
 * Settings of one connector listener, read from a Java properties file whose keys are the
 * property names of the getters below. The user map, the authorized hosts list and the request
 * analyzer are built when the file is read.
 */
public class Configuration
{
    private static final Logger logger = Logger.getLogger(Configuration.class);

    /**
     * Path the settings were read from; used only by toString.
     */
    private final String        configFileName;
    private String              listenAddress;
    private int                 serverPort;
    /**
     * The default of 0 falls under the getter's rule of below 1, so the listener never gives up.
     */
    private int                 maxConsecutiveClientConnectionFailures;
    private boolean             useSmartScale;
    private String              userMapFileName;
    private String              requestAnalyzerClassName;
    private String              requestAnalyzerConfigFileName;
    private int                 connectionCloseIdleTimeout;
    /**
     * Null unless the file names one; then no hosts file is read and authorizedHosts stays empty.
     */
    private String              authorizedHostsFileName;
    private String              bridgeMode;
    private int                 bridgeServerToClientBufferSize;
    private int                 bridgeClientToServerBufferSize;
    private boolean             showRelativeSlaveStatus;
    /**
     * Both file names are resolved by MySQLProtocolHandler in the directory of the user map file,
     * and showRelativeSlaveStatus picks which of the two it reads.
     */
    private String              showSlaveStatusFilename;
    private String              showSlaveStatusRelativeFilename;

    private UserMap             userMap;
    /**
     * Created here so it is empty, not null, when no hosts file is set; entries are appended as
     * read, so an address reached from two lines is stored twice.
     */
    private List<String>        authorizedHosts = new ArrayList<String>();
    /**
     * Built last, by createRequestAnalyzer, because its constructor receives this object and every
     * field and the user map are set by then.
     */
    private RequestAnalyzer     requestAnalyzer;

    /**
     * Reads the given properties file, then the user map and the authorized hosts file it names,
     * and creates the request analyzer. The reason of any failure is logged before it is thrown.
     * 
     * @param fileName path of the connector properties file
     */
    public Configuration(String fileName) throws IOException,
            ClassNotFoundException, IllegalAccessException,
            InstantiationException, ConfigurationException
    {
        configFileName = fileName;
        try
        {
            TungstenProperties props = new TungstenProperties();
            // try-with-resources closes the stream even when load throws.
            try (InputStream in = new FileInputStream(fileName))
            {
                props.load(in);
            }
            // Each key falls back to the given default when absent; only listenAddress and
            // authorizedHostsFileName default to null.
            listenAddress = props.getString("listenAddress", null, true);
            serverPort = props.getInt("serverPort", "3306", true);
            maxConsecutiveClientConnectionFailures = props.getInt(
                    "maxConsecutiveClientConnectionFailures", "0", true);
            useSmartScale = props.getBoolean("useSmartScale", "false", true);
            userMapFileName = props.getString("userMapFileName", "conf/user.map", true);
            requestAnalyzerClassName = props.getString("requestAnalyzerClassName",
                    "org.soltavex.myosotis.analyzer.DefaultRequestAnalyzer", true);
            requestAnalyzerConfigFileName = props.getString(
                    "requestAnalyzerConfigFileName", "conf/regex.properties", true);
            connectionCloseIdleTimeout = props.getInt("connectionCloseIdleTimeout", "0", true);
            authorizedHostsFileName = props.getString("authorizedHostsFileName", null, true);
            bridgeMode = props.getString("bridgeMode", "OFF", true);
            bridgeServerToClientBufferSize = props.getInt(
                    "bridgeServerToClientBufferSize", "0", true);
            bridgeClientToServerBufferSize = props.getInt(
                    "bridgeClientToServerBufferSize", "0", true);
            showRelativeSlaveStatus = props.getBoolean("showRelativeSlaveStatus", "false", true);
            showSlaveStatusFilename = props.getString("showSlaveStatusFilename",
                    "show_slave_status.sql", true);
            showSlaveStatusRelativeFilename = props.getString(
                    "showSlaveStatusRelativeFilename", "show_relative_slave_status.sql", true);

            // The user map is constructed with this object and read right away, before the hosts
            // file and the analyzer, so a bad user map stops construction before any name lookup
            // or class loading.
            userMap = new UserMap(userMapFileName, this);
            userMap.readConfig();
            // readAuthorizedHosts opens the file name without a null check, so it is reached only
            // when a name is set.
            if (authorizedHostsFileName != null)
                readAuthorizedHosts();
            requestAnalyzer = createRequestAnalyzer();
        }
        catch (Exception e)
        {
            // Only the exception's text goes into the log, then the same exception is rethrown;
            // rethrowing a caught Exception this way lets the throws clause list just the checked
            // types the try block can raise.
            logger.fatal("Unable to load the configuration from " + fileName
                    + ": " + e);
            throw e;
        }
    }

    /**
     * Reads one host name or IP address per line, skipping blank lines and lines starting with #,
     * and keeps every IP address each one resolves to.
     */
    private void readAuthorizedHosts() throws IOException
    {
        // A missing file ends construction with an IOException, as does a name that does not
        // resolve, since getAllByName throws UnknownHostException for it.
        try (BufferedReader reader = new BufferedReader(new FileReader(
                authorizedHostsFileName)))
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                // Trimming first means an indented # line is also taken as a comment and no
                // surrounding spaces reach the resolver.
                line = line.trim();
                if (line.startsWith("#") || line.length() == 0)
                    continue;
                // A literal address yields just itself; a host name may yield several, for example
                // both an IPv4 and an IPv6 address, and each is stored in its getHostAddress text
                // form.
                for (InetAddress address : InetAddress.getAllByName(line))
                    authorizedHosts.add(address.getHostAddress());
            }
        }
    }

    /**
     * Creates the analyzer through its constructor taking a Configuration.
     */
    private RequestAnalyzer createRequestAnalyzer()
            throws ClassNotFoundException, IllegalAccessException,
            InstantiationException
    {
        // Class.forName loads and initializes the class by name; asSubclass throws
        // ClassCastException, which is not wrapped here, when the class does not implement
        // RequestAnalyzer.
        Class<? extends RequestAnalyzer> analyzerClass = Class.forName(
                requestAnalyzerClassName).asSubclass(RequestAnalyzer.class);
        try
        {
            // getConstructor finds only a public constructor with exactly one Configuration
            // parameter.
            return analyzerClass.getConstructor(Configuration.class)
                    .newInstance(this);
        }
        catch (NoSuchMethodException | InvocationTargetException e)
        {
            // A missing constructor or an exception thrown inside it is reported as
            // InstantiationException carrying only the cause's text, not the cause itself.
            throw new InstantiationException("Cannot create "
                    + requestAnalyzerClassName + ": " + e);
        }
    }

    public String getListenAddress()
    {
        return listenAddress;
    }

    public int getServerPort()
    {
        return serverPort;
    }

    /**
     * Returns the number of accept failures in a row after which the listener gives up; below 1
     * means never.
     */
    public int _getMaxConsecutiveClientConnectionFailures()
    {
        return maxConsecutiveClientConnectionFailures;
    }

    public void setMaxConsecutiveClientConnectionFailures(int value)
    {
        maxConsecutiveClientConnectionFailures = value;
    }

    public boolean getUseSmartScale()
    {
        return useSmartScale;
    }

    public void setUseSmartScale(boolean value)
    {
        useSmartScale = value;
    }

    public String getUserMapFileName()
    {
        return userMapFileName;
    }

    public UserMap getUserMap()
    {
        return userMap;
    }

    public String getRequestAnalyzerClassName()
    {
        return requestAnalyzerClassName;
    }

    /**
     * Returns the request analyzer created from getRequestAnalyzerClassName(), shared by all
     * connections of this listener.
     */
    public RequestAnalyzer getRequestAnalyzer()
    {
        return requestAnalyzer;
    }

    public String getRequestAnalyzerConfigFileName()
    {
        return requestAnalyzerConfigFileName;
    }

    /**
     * Changing this after construction does not recreate the analyzer, which was built from the
     * value read at startup.
     */
    public void setRequestAnalyzerConfigFileName(String value)
    {
        requestAnalyzerConfigFileName = value;
    }

    /**
     * Returns the client socket read timeout in milliseconds; 0 means none.
     */
    public int getConnectionCloseIdleTimeout()
    {
        return connectionCloseIdleTimeout;
    }

    public void setConnectionCloseIdleTimeout(int value)
    {
        connectionCloseIdleTimeout = value;
    }

    public String getAuthorizedHostsFileName()
    {
        return authorizedHostsFileName;
    }

    /**
     * Returns the IP addresses read from the authorized hosts file; empty when no file is set.
     */
    public List<String> getAuthorizedHosts()
    {
        // The stored list itself is returned, so a change made through it is seen by every holder
        // of this object.
        return authorizedHosts;
    }

    /**
     * Returns OFF, or the name of the QualityOfService used to pick the data source to bridge to.
     */
    public String getBridgeMode()
    {
        return bridgeMode;
    }

    public void setBridgeMode(String value)
    {
        bridgeMode = value;
    }

    public int getBridgeServerToClientBufferSize()
    {
        return bridgeServerToClientBufferSize;
    }

    public void setBridgeServerToClientBufferSize(int value)
    {
        bridgeServerToClientBufferSize = value;
    }

    public int getBridgeClientToServerBufferSize()
    {
        return bridgeClientToServerBufferSize;
    }

    public void setBridgeClientToServerBufferSize(int value)
    {
        bridgeClientToServerBufferSize = value;
    }

    public boolean isShowRelativeSlaveStatus()
    {
        return showRelativeSlaveStatus;
    }

    public void setShowRelativeSlaveStatus(boolean value)
    {
        showRelativeSlaveStatus = value;
    }

    public String getShowSlaveStatusFilename()
    {
        return showSlaveStatusFilename;
    }

    public void setShowSlaveStatusFilename(String value)
    {
        showSlaveStatusFilename = value;
    }

    public String getShowSlaveStatusRelativeFilename()
    {
        return showSlaveStatusRelativeFilename;
    }

    public void setShowSlaveStatusRelativeFilename(String value)
    {
        showSlaveStatusRelativeFilename = value;
    }

    /**
     * Lists every scalar setting after the file path, but not the user map, the host list or the
     * analyzer.
     */
    public String toString()
    {
        return configFileName + ": listenAddress=" + listenAddress
                + ", serverPort=" + serverPort
                + ", maxConsecutiveClientConnectionFailures="
                + maxConsecutiveClientConnectionFailures + ", useSmartScale="
                + useSmartScale + ", userMapFileName=" + userMapFileName
                + ", requestAnalyzerClassName=" + requestAnalyzerClassName
                + ", requestAnalyzerConfigFileName="
                + requestAnalyzerConfigFileName
                + ", connectionCloseIdleTimeout=" + connectionCloseIdleTimeout
                + ", authorizedHostsFileName=" + authorizedHostsFileName
                + ", bridgeMode=" + bridgeMode
                + ", bridgeServerToClientBufferSize="
                + bridgeServerToClientBufferSize
                + ", bridgeClientToServerBufferSize="
                + bridgeClientToServerBufferSize + ", showRelativeSlaveStatus="
                + showRelativeSlaveStatus + ", showSlaveStatusFilename="
                + showSlaveStatusFilename
                + ", showSlaveStatusRelativeFilename="
                + showSlaveStatusRelativeFilename;
    }
}
