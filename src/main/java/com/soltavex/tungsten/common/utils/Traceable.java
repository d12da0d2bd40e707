package com.soltavex.tungsten.common.utils;

/**
 * Operations to switch the trace vectors of a component on and off.
 */
public interface Traceable
{
    /**
     * Enables or disables one trace vector.
     * 
     * @param vectorPath path of the vector, component/category/id
     * @param enableFlag true to enable
     * @return the state of the vector
     * @throws Exception if the vector is not known
     */
    public String trace(String vectorPath, boolean enableFlag) throws Exception;

    /**
     * Enables or disables all tracing.
     * 
     * @return the global trace settings
     */
    public String traceEnable(boolean enableFlag);

    /**
     * Sets whether a vector switches itself off once it has fired.
     * 
     * @return the global trace settings
     */
    public String traceAutoDisable(boolean enableFlag);

    /**
     * Lists all trace vectors and their state.
     */
    public String traceList();

    /**
     * Disables all trace vectors.
     */
    public String traceReset();
}
