package com.hs.frmwk.hnet.transport;

import java.util.Iterator;
import java.util.Map;

import org.apache.commons.collections.map.LRUMap;

/**
 * TransportContext class holds per-thread context attributes
 * for transport objects.
 */
public final class TransportContext {
    /**
     * Each thread gets its own LRUMap. Its default capacity is 100, after which the least recently
     * used attribute is evicted.
     */
    private static ThreadLocal theContext = new ThreadLocal() {
        protected synchronized Object initialValue() {
            return new LRUMap();
        }
    };

    /**
     * Static access only; no instances.
     */
    private TransportContext() {
    }

    /**
     * Gets all attribute names in the context.
     * 
     * @return iterator of attribute names
     */
    public static Iterator getAttributeNames() {
        // Iterates the live key set of the calling thread's map.
        return ((Map) theContext.get()).keySet().iterator();
    }

    /**
     * Gets a context attribute.
     * 
     * @param name name of attribute
     * @return value of the attribute
     */
    public static Object getAttribute(String name) {
        return ((Map) theContext.get()).get(name);
    }

    /**
     * Sets a context attribute.
     * 
     * @param name name of attribute
     * @param value value of the attribute (<code>null</code> to remvove)
     */
    public static void setAttribute(String name, Object value) {
        // A null value removes the key, so a null from getAttribute always means absent.
        if (value != null) {
            ((Map) theContext.get()).put(name, value);
        } else {
            removeAttribute(name);
        }
    }
    
    /**
     * Removes a context attribute.
     * 
     * @param name name of attribute
     */
    public static void removeAttribute(String name) {
        ((Map) theContext.get()).remove(name);
    }
    
    /**
     * Removes all context attributes.
     */
    public static void removeAllAttributes() {
        ((Map) theContext.get()).clear();
    }
}
