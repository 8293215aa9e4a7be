/*
 * Wraps another SpillMap, forwards each call to it and records get and put outcomes in the wrapped
 * map's own metrics object. Gets and puts keep separate counters, and only calls whose counter is
 * a multiple of the configured threshold are timed with System.nanoTime. The other calls report a
 * time of 0, so every call is counted but only sampled ones add elapsed time. remove, clear,
 * keySet and the size and usage queries pass through without being recorded.
 */
package io.lornelix.server.spill.metrics;

import io.lornelix.conf.ConfSpillOptions;
import io.lornelix.server.spill.SpillMap;
import io.lornelix.server.spill.SpillMapFactory;

import java.util.Set;
import java.util.function.Consumer;

/**
 * Implementation of cache where for every <param>threshold</param> get/put operations,
 * we measure the stats and time taken for that operation
 */
public class MetricsSpillMap<K, V> implements SpillMap<K, V> {

    private static final long DISABLE_TIME_MEASURE = -1;
    private final CacheMetrics metrics;
    private final SpillMap<K, V> underlyingCache;
    private final long threshold;
    /**
     * Both start at -1 so that the pre-increment makes the first call 0, which is timed; with a
     * threshold of 100, calls 0, 100 and 200 are timed.
     */
    private long getCounter = -1;
    private long putCounter = -1;

    public MetricsSpillMap(SpillMap<K, V> underlyingCache) {
        this.underlyingCache = underlyingCache;
        this.threshold = ConfSpillOptions.SPILL_STATISTICS_THRESHOLD.getLong();
        // Shares the wrapped map's metrics instance, so counts recorded here also show through
        // that map's getMetrics.
        this.metrics = underlyingCache.getMetrics();
    }

    @Override
    public boolean canSpillToDisk() {
        return underlyingCache.canSpillToDisk();
    }

    @Override
    public int size() {
        return underlyingCache.size();
    }

    @Override
    public SpillMapFactory.Type getType() {
        return underlyingCache.getType();
    }

    @Override
    public V get(final K key) {
        long start = start(++getCounter);
        V value = underlyingCache.get(key);
        // A null result counts as a miss and any other value counts as a hit.
        if (value == null)
            measure(start, metrics::incrementMisses);
        else
            measure(start, metrics::incrementHits);
        return value;
    }

    @Override
    public V getNoCopy(final K key) {
        long start = start(++getCounter);
        V value = underlyingCache.getNoCopy(key);
        if (value == null)
            measure(start, metrics::incrementMisses);
        else
            measure(start, metrics::incrementHits);
        return value;
    }

    @Override
    public void put(final K key, final V value) {
        long start = start(++putCounter);
        underlyingCache.put(key, value);
        measure(start, metrics::incrementPut);
    }

    @Override
    public V putIfAbsent(final K key, final V value) {
        long start = start(++putCounter);
        V result = underlyingCache.putIfAbsent(key, value);
        measure(start, metrics::incrementPut);
        return result;
    }

    @Override
    public void remove(final K key) {
        underlyingCache.remove(key);
    }

    @Override
    public Set<K> keySet() {
        return this.underlyingCache.keySet();
    }

    @Override
    public void clear() {
        this.underlyingCache.clear();
    }

    @Override
    public CacheMetrics getMetrics() {
        return metrics;
    }

    private long start(long val) {
        // Returns a start timestamp only for sampled calls and -1 for the rest; a threshold of 0
        // makes this modulo throw ArithmeticException.
        if (val % threshold == 0)
            return System.nanoTime();
        return DISABLE_TIME_MEASURE;
    }

    private void measure(long time, Consumer<Long> operation) {
        // Sampled calls pass the elapsed nanoseconds, while unsampled calls pass 0 so the
        // operation is still recorded.
        if (time != DISABLE_TIME_MEASURE) {
            operation.accept(System.nanoTime() - time);
        } else {
            operation.accept(0L);
        }
    }

    @Override
    public void setSizeEvaluator(final SizeEvaluator<K, V> evaluator) {
        this.underlyingCache.setSizeEvaluator(evaluator);
    }

    @Override
    public long numberOfEvictionOnDisk() {
        return this.underlyingCache.numberOfEvictionOnDisk();
    }

    @Override
    public long diskUsage() {
        return this.underlyingCache.diskUsage();
    }

    @Override
    public long sizeOfElementOnDisk() {
        return this.underlyingCache.sizeOfElementOnDisk();
    }

    @Override
    public long memoryUsage() {
        return this.underlyingCache.memoryUsage();
    }
}
