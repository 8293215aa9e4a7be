/*
 * Counts cache gets, hits, misses and puts in volatile fields, and sums the elapsed times passed
 * to the increment methods only when they are positive, so a time of 0 still counts the operation.
 * generateJson writes the counts as an object named after getType; size, evictions, expiries and
 * removals come from the interface defaults, which return 0.
 */
package io.lornelix.server.spill.metrics;

import javax.json.stream.JsonGenerator;

/**
 * Default metrics for all cache implementations
 */
public class DefaultMetrics implements CacheMetrics {
    private volatile long cacheHits;
    private volatile long cacheMisses;
    private volatile long cacheGets;
    private volatile long cachePuts;

    /**
     * Running totals of the positive times given to the get and put increments; a time of 0 or
     * below leaves them unchanged.
     */
    private volatile long gets;
    private volatile long puts;

    /**
     * Constructor
     */
    public DefaultMetrics() {
    }

    @Override
    public Type getType() {
        return Type.MEMORY;
    }

    @Override
    public void incrementHits(final long time) {
        // Hits and misses both add to cacheGets, so it equals hits plus misses.
        cacheGets++;
        cacheHits++;
        if (time > 0)
            gets += time;
    }

    @Override
    public void incrementMisses(final long time) {
        cacheGets++;
        cacheMisses++;
        if (time > 0)
            gets += time;
    }

    @Override
    public void incrementPut(final long time) {
        cachePuts++;
        if (time > 0)
            puts += time;
    }

    public long getCacheHits() {
        return cacheHits;
    }

    public long getCacheMisses() {
        return cacheMisses;
    }

    public long getCacheGets() {
        return cacheGets;
    }

    public long getCachePuts() {
        return cachePuts;
    }

    public long getCacheGetTime() {
        return gets;
    }

    public long getCachePutTime() {
        return puts;
    }

    @Override
    public void generateJson(final JsonGenerator builder) {
        builder.writeStartObject(getType().name());
        builder.write("size", getCacheSize())
                .write("hits", getCacheHits())
                .write("misses", getCacheMisses())
                .write("puts", getCachePuts())
                .write("evictions", getCacheEvictions())
                .write("expiries", getCacheExpirations())
                .write("removals", getCacheRemovals());

        builder.writeEnd();
    }
}
