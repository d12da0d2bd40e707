/*
 * Keeps one factory per data service name in a static map, and each factory holds one balancer
 * instance per QualityOfService value. Each balancer class is read from the config key
 * "dataSourceLoadBalancer_" plus the QOS, falls back to DefaultLoadBalancer, and is created by
 * reflection. createOrReconfigureInstance must run for a name before getInstance can return it.
 * Reconfiguring keeps any balancer whose class name has not changed, so its internal state, such
 * as a round-robin index, survives.
 */
package com.soltavex.tungsten.router.resource.loadbalancer;

import com.soltavex.tungsten.common.cluster.resource.QualityOfService;
import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.router.manager.RouterException;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class LoadBalancerFactory
{

    private Logger                      logger                    = Logger
                                                                          .getLogger(LoadBalancerFactory.class);

    /* Map containing an instance of load balancer associated
     * to each type of QOS
     */
    private Map<QualityOfService, DataSourceLoadBalancer> loadBalancers             = new HashMap<QualityOfService, DataSourceLoadBalancer>();

    /* router configuration */
    private TungstenProperties config                    = null;

    /* Default load balancer class, used when there is no entry in the config file
     * related to the QOS
     */
    private String             defaultLoadBalancerClass = "com.soltavex.tungsten.router.resource.loadbalancer.DefaultLoadBalancer";
    
    /* Instances of LoadBalancerFactory, keyed by data service name */
    private static Map<String, LoadBalancerFactory> instanceMap = new HashMap<String, LoadBalancerFactory>();
    
    /**
     * The assert only runs when assertions are enabled. Otherwise a null config fails later, when
     * getString is called on it.
     */
    private LoadBalancerFactory(TungstenProperties config) throws RouterException
    {
        assert config != null;
        configure(config);
    }
    
    /**
     * The config is replaced before the reload. If loading fails for one QOS, the balancers for
     * QOS values handled earlier have already been updated when the RouterException propagates.
     */
    private void configure(TungstenProperties config)
        throws RouterException
    {
        this.config = config;
        
        loadOrReloadAllLoadBalancers();
    }
    
    /**
     * A repeated name returns the same factory object, so callers that already hold it see the
     * reloaded balancers.
     */
    public static LoadBalancerFactory createOrReconfigureInstance(String dataServiceName, TungstenProperties config)
        throws RouterException
    {
        LoadBalancerFactory factory = instanceMap.get(dataServiceName);
        
        if (factory != null)
            // if it exists, reconfigure with the new settings
            factory.configure(config);
        else
        {
            // if not, instantiate and save for later reuse
            factory = new LoadBalancerFactory(config);
            instanceMap.put(dataServiceName, factory);
        }
        
        return factory;
    }
    
    /**
     * Fails for any name that was never passed to createOrReconfigureInstance.
     */
    public static LoadBalancerFactory getInstance(String dataServiceName) throws RouterException
    {
        LoadBalancerFactory factory = instanceMap.get(dataServiceName);
        if (factory == null)
            throw new RouterException(String.format("Could not find a load balancer factory for dataservice '%s'",
                    dataServiceName));
        else
            return factory;
        
        
    }

    /**
     * After a configure that succeeds, every QualityOfService value has an entry, because each
     * value either gets a balancer or makes configure throw.
     */
    public DataSourceLoadBalancer getLoadBalancer(QualityOfService qos) throws RouterException
    {
        DataSourceLoadBalancer balancer = loadBalancers.get(qos);
        if (balancer == null)
            throw new RouterException(String.format(
                    "Could not find a load balancer for qos=%s",
                    qos.toString()));
        else
            return balancer;
        
    }

    /**
     * Values are handled in enum declaration order, and the first unrecoverable failure stops the
     * loop.
     */
    private void loadOrReloadAllLoadBalancers() throws RouterException
    {
        for (QualityOfService qos : QualityOfService.values())
            loadOrReloadLB(qos);
    }

    private void loadOrReloadLB(QualityOfService qos) throws RouterException
    {
        DataSourceLoadBalancer loadBalancer;
        
        loadBalancer = loadBalancers.get(qos);
        String loadBalancerClass = config.getString("dataSourceLoadBalancer_"
                + qos, defaultLoadBalancerClass, true);

        // A balancer is rebuilt only when it is missing or its class name differs from the
        // configured one; otherwise the existing instance is kept.
        if (loadBalancer == null  || !loadBalancer.getClass().getName().equals(loadBalancerClass))
        {
            if (loadBalancer != null && logger.isInfoEnabled())
                logger.info("Load balancer class changed for QOS: " + qos + " - old class="
                        + loadBalancer.getClass().getName()
                        + " new=" + loadBalancerClass);

            try
            {
                // The class needs a public no-argument constructor. A class that is not a
                // DataSourceLoadBalancer fails the cast, and that ClassCastException is caught by
                // the same handler as a missing class.
                loadBalancer = (DataSourceLoadBalancer) Class
                        .forName(loadBalancerClass).newInstance();
            }

            catch (Exception e)
            {
                logger.warn("Could not instanciate load balancer "
                        + loadBalancerClass + " associated to QOS " + qos
                        + " - defaulting to " + defaultLoadBalancerClass);

                try
                {
                    loadBalancer = (DataSourceLoadBalancer) Class
                            .forName(defaultLoadBalancerClass).newInstance();
                }

                catch (Exception e2)
                {
                    // Thrown only when both the configured class and the default class fail to
                    // load.
                    throw new RouterException(
                            "Could not instanciate load balancer for QOS="
                                    + qos
                                    + ": neither its configured class \""
                                    + loadBalancerClass
                                    + "\" nor its default \""
                                    + defaultLoadBalancerClass
                                    + "\" could be loaded. Please check your classpath");
                }

            }
            
            // Also reached when the default was used, so the map then holds a DefaultLoadBalancer
            // even though the config names another class.
            loadBalancers.put(qos, loadBalancer);

        }
    }
}
