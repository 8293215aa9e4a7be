package io.lornelix.server.spill.jcscache;

import io.lornelix.server.spill.SpillMap;

import java.io.IOException;
import java.util.Set;

import org.apache.commons.jcs.access.CacheAccess;
import org.apache.commons.jcs.access.exception.CacheException;
import org.apache.commons.jcs.access.exception.InvalidArgumentException;
import org.apache.commons.jcs.engine.behavior.ICacheElement;
import org.apache.commons.jcs.engine.behavior.IElementAttributes;

/**
 * This class gives access to a cache. It is the gateway to operation on a
 * cache.
 *
 * @param <K>
 *            The key
 * @param <V>
 *            The value
 */
public class JCSCacheAccess<K,V> extends CacheAccess<K,V> {

    /**
     * This must be set through setSizeEvaluator before put or putIfAbsent, because both methods
     * call it on every insert.
     */
    private SpillMap.SizeEvaluator<K,V> sizeOf;

    /**
     * @param cacheControl
     *            owning cache
     */
    public JCSCacheAccess(JCSCompositeCache<K,V> cacheControl) {
        super(cacheControl);
    }

    public void setSizeEvaluator(SpillMap.SizeEvaluator<K,V> sizer) {
        this.sizeOf = sizer;
    }

    /**
     * Gets the cacheControl attribute of the JCS object
     *
     * @return The CacheControl value
     */
    @Override
    public JCSCompositeCache<K,V> getCacheControl() {
        // The cast holds because the constructor only accepts a JCSCompositeCache as the owning
        // cache.
        return (JCSCompositeCache<K,V>) super.getCacheControl();
    }

    /**
     * Returns the keys of the cache.
     *
     */
    public Set<K> getKeys() {
       return getCacheControl().getKeySet();
    }

    /**
     * Returns a value from the cache without copying it to memory.
     *
     * @param key
     * @return the value, or null if not found
     */
    public V getNoCopy(K key) {
        ICacheElement<K, V> element = getCacheControl().getNoCopy(key);
        return element == null ? null : element.getVal();
    }

    /**
     * Puts the specified object for the given key in the cache.
     *
     * @param key
     *            The key of the element
     * @param val
     *            The value of the element
     * @param attr
     */
    public void put(K key, V val, IElementAttributes attr) {
        // Nulls are rejected before the size evaluator runs, so the evaluator never receives a
        // null key or value.
        if (key == null) {
            throw new InvalidArgumentException("Key must not be null");
        }

        if (val == null) {
            throw new InvalidArgumentException("Value must not be null");
        }

        try {
            // The stored size is key size plus value size, and the value sizer also receives the
            // key. For example, 16 + 200 gives 216.
            long sz = sizeOf.getKeySize(key) + sizeOf.getValueSize(key, val);
            JCSCacheElement<K,V> ce = new JCSCacheElement<>(getCacheControl().getCacheName(), key, val, sz);
            ce.setElementAttributes(attr);
            getCacheControl().update(ce);
        } catch (IOException e) {
            // An IOException from the cache is rethrown unchecked as a CacheException.
            throw new CacheException(e);
        }
    }

    /**
     * Puts the specified object for the given key in the cache.
     * Put only if the key is absent,
     *
     * @param key
     *            The key of the element
     * @param val
     *            The value of the element
     * @param attr
     */
    public V putIfAbsent(K key, V val, IElementAttributes attr) {
        if (key == null) {
            throw new InvalidArgumentException("Key must not be null");
        }

        if (val == null) {
            throw new InvalidArgumentException("Value must not be null");
        }

        try {
            long sz = sizeOf.getKeySize(key) + sizeOf.getValueSize(key, val);
            JCSCacheElement<K,V> ce = new JCSCacheElement<>(getCacheControl().getCacheName(), key, val, sz);
            ce.setElementAttributes(attr);
            // Passing localOnly as false lets the existence check also look at the disk cache. The
            // call returns null when the element was inserted, or else the value already present.
            return getCacheControl().updateIfAbsent(ce, false);
        } catch (IOException e) {
            throw new CacheException(e);
        }
    }
}
