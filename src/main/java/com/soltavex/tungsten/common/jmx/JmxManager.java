package com.soltavex.tungsten.common.jmx;

import java.lang.annotation.Annotation;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.management.ImmutableDescriptor;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.log4j.Logger;

/**
 * Exposes the platform MBean server over RMI, at
 * service:jmx:rmi:///jndi/rmi://host:port/serviceName, and registers MBeans in it.
 */
public class JmxManager
{
    private static Logger      logger    = Logger.getLogger(JmxManager.class);

    private final String       host;
    private final int          port;
    private final String       serviceName;

    /** Both kept so that what start() exports stays exported. */
    private Registry           registry  = null;
    private JMXConnectorServer connector = null;

    /**
     * Creates a manager for the given RMI endpoint.
     * 
     * @param host host name clients use to reach the registry
     * @param port port of the RMI registry
     * @param serviceName name the connector is bound under in the registry
     */
    public JmxManager(String host, int port, String serviceName)
    {
        this.host = host;
        this.port = port;
        this.serviceName = serviceName;
    }

    /**
     * Creates an RMI registry at the port and starts a JMX connector server bound in it. A
     * failure is logged; the process then runs without JMX access.
     */
    public void start()
    {
        String url = "service:jmx:rmi:///jndi/rmi://" + host + ":" + port + "/"
                + serviceName;
        try
        {
            // This fails if a registry already listens on the port, for instance when start() is
            // called twice. The error is then only logged.
            registry = LocateRegistry.createRegistry(port);
            // The null environment gives default settings. The connector serves the platform MBean
            // server, so MBeans added by registerMBean are reachable through it.
            connector = JMXConnectorServerFactory.newJMXConnectorServer(
                    new JMXServiceURL(url), null,
                    ManagementFactory.getPlatformMBeanServer());
            connector.start();
            logger.info("JMX connector started at " + url);
        }
        catch (Exception e)
        {
            logger.error("Unable to start the JMX connector at " + url, e);
        }
    }

    /**
     * Registers an object as a standard MBean with the interface named after its class plus
     * "MBean", under the name package:type=SimpleName, e.g.
     * com.soltavex.tungsten.router.manager:type=RouterManager. A failure is logged.
     * 
     * @param mbean object to register
     * @param mbeanClass class whose name gives the interface and the object name
     */
    @SuppressWarnings("unchecked")
    public static void registerMBean(Object mbean, Class<?> mbeanClass)
    {
        try
        {
            // Loading through the bean's own class loader finds the interface when it sits in the
            // same loader as the bean. StandardMBean fails if the bean does not implement the
            // interface.
            Class<Object> mbeanInterface = (Class<Object>) Class.forName(
                    mbeanClass.getName() + "MBean", true,
                    mbeanClass.getClassLoader());
            // A second object of the same class gets the same name, and its registration fails
            // with InstanceAlreadyExistsException, which is only logged.
            ObjectName name = new ObjectName(mbeanClass.getPackage().getName(),
                    "type", mbeanClass.getSimpleName());
            ManagementFactory.getPlatformMBeanServer().registerMBean(
                    new StandardMBean(mbean, mbeanInterface), name);
            logger.info("Registered MBean " + name);
        }
        catch (Exception e)
        {
            logger.error("Unable to register MBean for " + mbeanClass.getName(), e);
        }
    }

    /**
     * Describes the public methods of a class that carry @MethodDesc, with their parameters named
     * and described by @ParamDesc where given.
     */
    public static DynamicMBeanHelper createHelper(Class<?> mbeanClass)
    {
        List<MBeanOperationInfo> operations = new ArrayList<MBeanOperationInfo>();
        // getMethods() includes inherited public methods, so annotated ones from superclasses and
        // interfaces appear too. Overloads appear as separate entries with the same name.
        for (Method method : mbeanClass.getMethods())
        {
            MethodDesc methodDesc = method.getAnnotation(MethodDesc.class);
            if (methodDesc == null)
                continue;
            Class<?>[] types = method.getParameterTypes();
            Annotation[][] annotations = method.getParameterAnnotations();
            MBeanParameterInfo[] params = new MBeanParameterInfo[types.length];
            for (int i = 0; i < types.length; i++)
            {
                // Without @ParamDesc the names are arg0, arg1 and so on.
                String name = "arg" + i;
                String description = "";
                for (Annotation annotation : annotations[i])
                {
                    if (annotation instanceof ParamDesc)
                    {
                        name = ((ParamDesc) annotation).name();
                        description = ((ParamDesc) annotation).description();
                    }
                }
                params[i] = new MBeanParameterInfo(name, types[i].getName(),
                        description);
            }
            operations.add(new MBeanOperationInfo(method.getName(), methodDesc
                    .description(), params, method.getReturnType().getName(),
                    MBeanOperationInfo.UNKNOWN, new ImmutableDescriptor(
                            new String[] {"usage"},
                            new Object[] {methodDesc.usage()})));
        }
        // getMethods() returns methods in no particular order, so they are sorted to give the name
        // order the helper promises.
        operations.sort(Comparator.comparing(MBeanOperationInfo::getName));
        return new DynamicMBeanHelper(operations);
    }
}
