package com.soltavex.tungsten.common.jmx;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Name and help text for a parameter of an MBean operation, read by JmxManager.createHelper().
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface ParamDesc
{
    /** Name of the parameter. */
    String name();

    /** What the parameter means. */
    String description();
}
