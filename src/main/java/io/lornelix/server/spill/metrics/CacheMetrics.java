package io.lornelix.server.spill.metrics;

import com.google.common.collect.Lists;

import java.util.Collection;

import javax.json.stream.JsonGenerator;

/**
 * Reports cache metrics
 */
public interface CacheMetrics {

    enum Type {MEMORY, DISK}

    /**
     * By default the only metrics are this object itself. CacheMetricsFormatter writes every entry
     * returned here.
     */
    default Collection<CacheMetrics> getMetrics() {
        return Lists.newArrayList(this);
    }

    /**
     * The default ignores the requested type and returns this object.
     */
    default CacheMetrics getMetrics(final Type t) {
        return this;
    }

    default Type getType() {
        return Type.MEMORY;
    }

    long getCacheGetTime();

    long getCachePutTime();

    void incrementHits(long time);

    void incrementMisses(long time);

    void incrementPut(long time);

    /**
     * No-op by default.
     */
    default void clear() {

    }

    /**
     * @return cache hit percentage
     */
    default float getCacheHitPercentage() {
        long cacheHits = getCacheHits();
        // With no hits and no misses this is 0/0 in float arithmetic, which gives NaN. The same
        // holds for the miss percentage.
        return (float) cacheHits / (cacheHits + getCacheMisses()) * 100;
    }

    /**
     * @return cache miss percentage
     */
    default float getCacheMissPercentage() {
        long cacheMisses = getCacheMisses();
        return (float) cacheMisses / (getCacheHits() + cacheMisses) * 100;
    }

    /**
     * @return current cache size
     */
    default long getCacheSize() {
        // Counters that an implementation does not track report 0.
        return 0;
    }

    /**
     * @return number of get requests (hits + misses)
     */
    default long getCacheGets() {
        return 0;
    }

    /**
     * @return number of put requests
     */
    default long getCachePuts() {
        return 0;
    }

    /**
     * @return number of hits
     */
    default long getCacheHits() {
        return 0;
    }

    /**
     * @return number of misses
     */
    default long getCacheMisses() {
        return 0;
    }

    /**
     * @return number of removals
     */
    default long getCacheRemovals() {
        return 0;
    }

    /**
     * @return number of evictions
     */
    default long getCacheEvictions() {
        return 0;
    }

    /**
     * @return number of expiries
     */
    default long getCacheExpirations() {
        return 0;
    }

    /**
     * Generates a Json stream of the cache metrics
     *
     * @param builder builder used to generate Json
     */
    void generateJson(JsonGenerator builder);
}
