package com.soltavex.tungsten.common.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import org.apache.log4j.Logger;

/**
 * Trace vectors: numbered switches, for fault injection, that code tests with isEnabled(). A
 * vector is addressed by the path component/category/id, for example router/command/2. The
 * vectors and the global settings are shared by the whole JVM, so every instance of this class
 * sees the same switches.
 */
public class TraceVectorManager
{
    private static Logger                         logger       = Logger.getLogger(TraceVectorManager.class);

    /**
     * The skip-list map keeps paths sorted for list() and allows concurrent reads from
     * isEnabled(). Sorting is by text, so router/command/10 comes before router/command/2.
     */
    private static final Map<String, TraceVector> vectors      = new ConcurrentSkipListMap<String, TraceVector>();

    /**
     * Static and shared by every instance in the JVM; volatile so a switch made by one thread is
     * seen by tracing threads at once.
     */
    private static volatile boolean               traceEnabled = false;

    private static volatile boolean               autoDisable  = false;

    /** One registered vector. */
    private static class TraceVector
    {
        final String     description;
        volatile boolean enabled = false;

        TraceVector(String description)
        {
            this.description = description;
        }
    }

    private static String path(TraceVectorComponent component,
            String category, int id)
    {
        return component + "/" + category + "/" + id;
    }

    /**
     * Registers a vector, disabled. Registering a path again keeps its current state.
     */
    public void add(TraceVectorComponent component, String category, int id,
            String description)
    {
        // putIfAbsent keeps an existing vector, including its enabled state and first description,
        // when the same path is registered again.
        vectors.putIfAbsent(path(component, category, id), new TraceVector(
                description));
    }

    /**
     * Registers every static int field of a class that carries @TraceVectorArgDesc, with the
     * field's value as id.
     */
    public void importVectors(Class<?> cls)
    {
        for (Field field : cls.getDeclaredFields())
        {
            TraceVectorArgDesc desc = field.getAnnotation(TraceVectorArgDesc.class);
            // Fields that are not static or not int are skipped silently; only static int fields
            // can be read with getInt(null).
            if (desc == null || !Modifier.isStatic(field.getModifiers())
                    || field.getType() != int.class)
                continue;
            try
            {
                // Needed to read private fields.
                field.setAccessible(true);
                add(desc.component(), desc.category(), field.getInt(null),
                        desc.description());
            }
            catch (Exception e)
            {
                // A failed field is logged and skipped; the remaining fields are still imported.
                logger.warn("Unable to import trace vector " + cls.getName()
                        + "." + field.getName() + ": " + e);
            }
        }
    }

    /**
     * Returns true if tracing is enabled and so is this vector. With auto-disable set, the vector
     * is switched off as it fires.
     */
    public boolean isEnabled(TraceVectorComponent component, String category,
            int id)
    {
        TraceVector vector = vectors.get(path(component, category, id));
        // The global switch wins over the vector's own flag; an unregistered path is simply off.
        if (!traceEnabled || vector == null || !vector.enabled)
            return false;
        // With auto-disable set, the vector fires once and stays off until it is enabled again.
        if (autoDisable)
            vector.enabled = false;
        return true;
    }

    /**
     * Enables or disables one vector.
     * 
     * @param vectorPath component/category/id
     * @return the vector's path, state and description
     * @throws IllegalArgumentException if no vector has that path
     */
    public String enable(String vectorPath, boolean enableFlag)
    {
        // The path must match exactly, e.g. router/command/2; there is no trimming or case
        // folding.
        TraceVector vector = vectors.get(vectorPath);
        if (vector == null)
            throw new IllegalArgumentException("Unknown trace vector: "
                    + vectorPath + "; known vectors:\n" + list());
        vector.enabled = enableFlag;
        return line(vectorPath, vector);
    }

    /**
     * Enables or disables all tracing.
     */
    public void traceEnable(boolean enableFlag)
    {
        traceEnabled = enableFlag;
    }

    /**
     * Sets whether a vector switches itself off once it has fired.
     */
    public void traceAutoDisable(boolean enableFlag)
    {
        autoDisable = enableFlag;
    }

    /**
     * Returns the global trace settings.
     */
    public String describe()
    {
        return "trace enabled=" + traceEnabled + ", auto disable=" + autoDisable;
    }

    /**
     * Returns the global settings and one line per vector, ordered by path.
     */
    public String list()
    {
        StringBuilder sb = new StringBuilder(describe());
        for (Map.Entry<String, TraceVector> entry : vectors.entrySet())
            sb.append('\n').append(line(entry.getKey(), entry.getValue()));
        return sb.toString();
    }

    /**
     * Disables every vector and returns the resulting list.
     */
    public String reset()
    {
        for (TraceVector vector : vectors.values())
            vector.enabled = false;
        return list();
    }

    private static String line(String path, TraceVector vector)
    {
        return path + " " + (vector.enabled ? "enabled" : "disabled") + " - "
                + vector.description;
    }
}
