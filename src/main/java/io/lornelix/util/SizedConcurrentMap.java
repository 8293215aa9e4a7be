package io.lornelix.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Concurrent map that is cleared once it grows past its limit.
 * A limit of 0 disables storage.
 */
public class SizedConcurrentMap<K, V> extends ConcurrentHashMap<K, V> {

    private int limit;

    public SizedConcurrentMap(int limit) {
        this.limit = limit;
    }

    /**
     * With limit 0 nothing is stored and the given value is returned. Clearing happens before
     * inserting once size exceeds limit, so up to limit+1 entries are held. Limit 2 grows to 3,
     * then the fourth put leaves 1.
     */
    @Override
    public V put(K key, V value) {
        if (limit == 0) {
            return value;
        } else if (size() > limit) {
            clear();
        }
        return super.put(key, value);
    }

    @Override
    public V get(Object key) {
        if (limit == 0) {
            return null;
        }
        return super.get(key);
    }

}
