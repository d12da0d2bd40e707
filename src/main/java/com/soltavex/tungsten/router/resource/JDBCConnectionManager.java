package com.soltavex.tungsten.router.resource;

import com.soltavex.tungsten.common.cluster.resource.DataSource;
import com.soltavex.tungsten.common.cluster.resource.RouterURL;
import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.router.manager.RouterException;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Opens and closes the real back-end connections of a data service. The back-end drivers are
 * called directly, not through DriverManager, where the router's own driver is registered too.
 */
public class JDBCConnectionManager
{
    /**
     * Shared by every manager and keyed by class name, so there is one Driver instance per class.
     * Access goes only through the synchronized getDriver().
     */
    private static Map<String, Driver> drivers = new HashMap<String, Driver>();

    /**
     * Creates a connection manager. The driver properties are not used yet.
     */
    public JDBCConnectionManager(TungstenProperties driverProps)
    {
    }

    /**
     * Loads the JDBC driver of a data source. A data source without a driver is left for
     * validation to reject.
     * 
     * @throws RouterException if the driver cannot be loaded
     */
    public static void loadRealDriver(DataSource ds) throws RouterException
    {
        // A missing or empty driver name returns without error.
        if (ds.getDriver() == null || ds.getDriver().isEmpty())
            return;
        try
        {
            getDriver(ds.getDriver());
        }
        catch (ReflectiveOperationException | ClassCastException e)
        {
            throw new RouterException("Could not load driver "
                    + ds.getDriver() + " for data source " + ds.getName()
                    + ": " + e);
        }
    }

    private static synchronized Driver getDriver(String className)
            throws ReflectiveOperationException
    {
        Driver driver = drivers.get(className);
        if (driver == null)
        {
            // Instantiated directly rather than registered, so DriverManager never picks it for a
            // URL.
            driver = (Driver) Class.forName(className).getDeclaredConstructor()
                    .newInstance();
            drivers.put(className, driver);
        }
        return driver;
    }

    /**
     * Opens a connection to the data source's URL as the URL's user, in the URL's database.
     */
    public Connection getConnection(RouterURL url, DataSource ds)
            throws SQLException
    {
        Properties info = new Properties();
        // Only user and password are passed to the back-end driver.
        for (String key : new String[]{"user", "password"})
            if (url.getProperty(key) != null)
                info.setProperty(key, url.getProperty(key));
        Connection conn;
        try
        {
            conn = getDriver(ds.getDriver()).connect(ds.getUrl(), info);
        }
        catch (ReflectiveOperationException | ClassCastException e)
        {
            throw new SQLException("Could not load driver " + ds.getDriver(), e);
        }
        // Driver.connect() returns null for a URL it does not handle.
        if (conn == null)
            throw new SQLException("Driver " + ds.getDriver()
                    + " does not accept URL " + ds.getUrl());
        try
        {
            // An empty database name keeps the driver's default catalog.
            if (!url.getDbname().isEmpty())
                conn.setCatalog(url.getDbname());
        }
        catch (SQLException e)
        {
            // Closed before rethrowing, so a failed setCatalog does not leave an open connection
            // behind.
            conn.close();
            throw e;
        }
        return conn;
    }

    /**
     * Closes a real connection; null is ignored. A forced close aborts it without waiting for
     * statements in progress.
     */
    public void closeConnection(Connection conn, boolean force)
            throws SQLException
    {
        if (conn == null)
            return;
        if (force)
            conn.abort(Runnable::run);
        else
            conn.close();
    }
}
