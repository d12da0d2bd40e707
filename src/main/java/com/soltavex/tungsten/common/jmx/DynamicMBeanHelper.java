package com.soltavex.tungsten.common.jmx;

import java.io.Serializable;
import java.util.List;

import javax.management.MBeanOperationInfo;

/**
 * Description of the operations of an MBean, for clients that call them by name. Each
 * operation's usage text is in its descriptor under the field "usage".
 */
public class DynamicMBeanHelper implements Serializable
{
    private static final long              serialVersionUID = 1L;

    /**
     * Serializing the helper needs a serializable list; MBeanOperationInfo is itself serializable.
     */
    private final List<MBeanOperationInfo> operations;

    /**
     * Creates a description holding the given operations.
     */
    public DynamicMBeanHelper(List<MBeanOperationInfo> operations)
    {
        // Kept in the caller's order; createHelper sorts by name before passing the list.
        this.operations = operations;
    }

    /**
     * Returns the described operations, ordered by name.
     */
    public List<MBeanOperationInfo> getOperations()
    {
        return operations;
    }
}
