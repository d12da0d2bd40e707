/*
 * Starts the connector: main sets up logging and a shutdown hook that logs the exit, then builds
 * an App from the command-line arguments, each naming one configuration file. run checks that the
 * router JDBC driver loads, then starts one ServerThread per configuration in a fixed pool of the
 * same size, so each listener has its own thread. Exit codes separate the failures: 1 for no
 * arguments or a configuration that fails to load, 2 for a driver that cannot be loaded.
 */
package org.soltavex.myosotis;

import com.soltavex.tungsten.common.config.cluster.ConfigurationException;
import com.soltavex.tungsten.common.utils.ManifestParser;
import com.soltavex.tungsten.router.jdbc.TSRDriver;

import java.io.IOException;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.soltavex.myosotis.configuration.Configuration;

public class App
{
    private static final Logger logger                   = Logger.getLogger(App.class);
    private final Vector<Configuration> configuration;

    /**
     * Wall-clock milliseconds taken when the class is initialized, which happens before main runs.
     */
    public static final long            startTime = System.currentTimeMillis();

    public App(String[] args) throws IOException, ClassNotFoundException,
            IllegalAccessException, InstantiationException,
            ConfigurationException
    {
        // One Configuration per argument, kept in argument order; a file that fails to parse
        // throws out of the constructor, and main then exits with code 1.
        configuration = new Vector<Configuration>(args.length);
        for (String item : args)
        {
            Configuration config = new Configuration(item);
            configuration.add(config);
        }
    }

    public Vector<Configuration> getConfiguration()
    {
        return configuration;
    }

    private void run()
    {
        // Any Throwable counts, errors included, so a missing driver class ends the process with
        // code 2 before any port is opened.
        try
        {
            // just to fail early (and report it) if the JDBC driver isn't OK.
            TSRDriver.getInstance();
        }
        catch (Throwable t)
        {
            logger
                    .fatal("Please fix the above error and restart the connector");
            System.exit(2);
        }

        // run returns as soon as every thread is submitted; the pool's worker threads keep the JVM
        // running afterwards.
        if (configuration.size() > 0)
        {
            ExecutorService pool = Executors.newFixedThreadPool(configuration
                    .size());
            for (Configuration configItem : configuration)
            {

                logger.info("Launching server thread with configuration: "
                        + configItem.toString());
                ServerThread serverThread = new ServerThread(configItem);
                pool.execute(serverThread);
            }
        }
    }

    public static void main(String[] args)
    {
        // The myosotis.logger system property overrides the log4j file path, and the file is
        // watched so edits are applied while running.
        String propertiesFile = System.getProperty("myosotis.logger",
                "conf/log4j.properties");
        PropertyConfigurator.configureAndWatch(propertiesFile, 30L);
        ManifestParser.logReleaseWithBuildNumber(logger);
        logger.info("Starting Myosotis");
        Runtime.getRuntime().addShutdownHook(new Thread()
        {
            @Override
            public void run()
            {
                logger.info("Exiting Myosotis");
            }
        });
        if (args.length < 1)
        {
            logger.error("Please supply at least one configuration file!");
            System.exit(1);
        }
        App app;
        try
        {
            app = new App(args);
            if (app != null)
                app.run();
        }
        catch (Exception e)
        {
            logger
                    .fatal("Please fix the above error and restart the connector");
            System.exit(1);
        }
    }
}
