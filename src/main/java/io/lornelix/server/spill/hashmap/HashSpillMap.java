/*
 * Keeps spill-map entries only in an in-heap map, so nothing is ever written to disk. Every read
 * and write goes straight to that map. Memory usage is an estimate: one sampled entry scaled by
 * the entry count.
 */
package io.lornelix.server.spill.hashmap;

import io.lornelix.memory.Memory;
import io.lornelix.server.spill.SpillMap;
import io.lornelix.server.spill.SpillMapFactory;
import io.lornelix.server.spill.metrics.CacheMetrics;
import io.lornelix.server.spill.metrics.DefaultMetrics;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages caches that are not persisted. No persistence means more memory is used, but the performance are better because
 * there is no need to do transfer data.
 *
 * @param <K>
 * @param <V>
 */
public class HashSpillMap<K,V> implements SpillMap<K,V> {

    private final Map<K,V> map;

    private final SpillMapFactory.Type type;

    public HashSpillMap(SpillMapFactory.Type type) {
        this.type = type;
        // Any type other than CONCURRENT_HASHMAP, null included, gets a plain HashMap, which has
        // no internal synchronization.
        final boolean isConcurrent = type == SpillMapFactory.Type.CONCURRENT_HASHMAP;
        if (isConcurrent) {
            this.map = new ConcurrentHashMap<>();
        } else {
            this.map = new HashMap<>();
        }
    }

    @Override
    public boolean canSpillToDisk() {
        return false;
    }

    @Override
    public int size() {
        return this.map.size();
    }

    @Override
    public SpillMapFactory.Type getType() {
        return type;
    }

    @Override
    public V get(K key) {
        return this.map.get(key);
    }

    @Override
    public V getNoCopy(K key) {
        // Behaves exactly like get, since there is no second storage level to copy values from.
        return this.map.get(key);
    }

    @Override
    public void put(K key, V value) {
        this.map.put(key, value);
    }

    @Override
    public V putIfAbsent(K key, V value) {
        // Returns the existing value, or null when the pair was inserted; with ConcurrentHashMap
        // the check and insert are atomic.
        return this.map.putIfAbsent(key, value);
    }

    @Override
    public void remove(K key) {
        this.map.remove(key);
    }

    @Override
    public Set<K> keySet() {
        return this.map.keySet();
    }

    @Override
    public void clear() {
        this.map.clear();
    }

    @Override
    public long memoryUsage() {
        if (this.map.isEmpty()) {
            return 0;
        }

        // Only one entry is measured: a first entry estimated at 40 bytes of key plus 200 of
        // value, in a map of 1000 entries, gives 240000. If a concurrent map empties after the
        // isEmpty check, orElse yields 0.
        Optional<Entry<K, V>> kvEntry = this.map.entrySet().stream().findFirst();
        final long estimateOneRow = kvEntry
            .map(entry -> Memory.estimateObjectSize(entry.getKey()) + Memory.estimateObjectSize(entry.getValue())).orElse(0L);

        return estimateOneRow * this.size();
    }

    @Override
    public CacheMetrics getMetrics() {
        // A new DefaultMetrics is returned on each call, so nothing accumulates between calls.
        return new DefaultMetrics();
    }

}
