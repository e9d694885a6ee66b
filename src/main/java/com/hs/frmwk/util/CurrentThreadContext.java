package com.hs.frmwk.util;

import java.util.Iterator;
import java.util.Map;

import org.apache.commons.collections.map.LRUMap;

/**
 * <code>CurrentThreadContext</code> stores the LRU objects data per <code>Thread</code>, much like
 * <code>
 * ThreadLocal</code>.
 */
public final class CurrentThreadContext
{
    /* Stores the data for the current thread. */
    private static ThreadLocal currentThreadContext = new ThreadLocal()
    {
        // Each thread gets its own LRUMap the first time it calls get. Once the map is full,
        // adding a new name evicts the least recently used attribute.
        protected synchronized Object initialValue()
        {
            return new LRUMap();
        }
    };

    /**
     * Java Utility convention - prevent the instantiate.
     */
    private CurrentThreadContext()
    {
    }

    /**
     * @return <code>Iterator</code> - an iterator over all of the attribute names for this current
     * thread.
     */
    public static Iterator getAttributeNames()
    {
        return ((Map) currentThreadContext.get()).keySet().iterator();
    }

    /**
     * Gets an attribute for the current thread, if no such attribute then <code>null</code> will be
     * returned.
     *
     * @param name The name of the attribute.
     * @return <code>Object</code> - an attribute.
     */
    public static Object getAttribute(final String name)
    {
        // A get counts as a use, so it moves the attribute away from eviction.
        return ((Map) currentThreadContext.get()).get(name);
    }

    /**
     * Sets an attribute for current thread by name.
     *
     * @param name The name of the attribute to set.
     * @param o The source of the attribute.
     */
    public static void setAttribute(final String name, final Object o)
    {
        // A null value is never stored; it removes the name. So an unset name and a null value
        // look the same to getAttribute.
        if (o != null)
        {
            ((Map) currentThreadContext.get()).put(name, o);
        }
        else
        {
            // Attributes stay with the thread until removed, including threads reused by a pool.
            removeAttribute(name);
        }
    }

    /**
     * Removes an attribute by name.
     *
     * @param name The name of the attribute to remove.
     */
    public static void removeAttribute(final String name)
    {
        ((Map) currentThreadContext.get()).remove(name);
    }

    /**
     * Removes all of the attributes.
     */
    public static void removeAllAttributes()
    {
        ((Map) currentThreadContext.get()).clear();
    }
}
