package io.lornelix.server.spill.jcscache;

import org.apache.commons.jcs.engine.CacheElement;

/**
 * Represents a cached object and its features as an entry in the cache.
 *
 * @param <K>
 * @param <V>
 *
 */
public class JCSCacheElement<K,V> extends CacheElement<K,V> {
    /**
     * The estimated bytes of key plus value, fixed at construction and never recomputed.
     */
    private final long size;

    /**
     * Constructor for the CacheElement object.
     *
     * @param cacheName
     *            (cannot be null or empty)
     * @param key
     * @param val
     * @param size
     *            estimated size of the key and value
     */
    public JCSCacheElement(String cacheName, K key, V val, long size) {
        super(cacheName, key, val);
        this.size = size;
    }

    /**
     * Returns the estimated size of the key and value.
     *
     * @return size of the element.
     */
    public long getSize() {
        return size;
    }

}
