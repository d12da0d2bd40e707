package com.soltavex.tungsten.common.jmx;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Help text for an MBean operation, read by JmxManager.createHelper().
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MethodDesc
{
    /** What the operation does. */
    String description();

    /** How to call the operation, e.g. "removeDs <serviceName> <dsName>". */
    String usage();
}
