package io.lornelix.server.result;

import io.lornelix.server.spill.metrics.CacheMetrics;

import java.util.List;
import java.util.Optional;

/**
 * The interface used to store SELECT request results. Optionally one may want to spill results to disk (e.g. when number of
 * stored lines is huge).
 */
public interface RequestResultOutput extends ResultSink, ResultSupplier {

    /**
     * Collect results for a cache (in-heap or on-disk).
     * To be used ONLY when storing the RequestResultOutput in a cache.
     *
     * @return Collected results
     */
    List<Object[]> getResultsForCache();

    /**
     * Default implementation returns false.
     *
     * @return true if RequestResultOutput implementation is either partially or totally disk backed, false otherwise
     */
    default boolean isDiskBacked() {
        // Only outputs that keep lines on disk override this.
        return false;
    }

    /**
     * Check if spill to disk is enabled for this output.
     *
     * @return true if spilling to disk
     */
    boolean canSpillToDisk();

    /**
     * Disable spill to disk if present.
     */
    void disableDiskSpill();

    /**
     * Get disk usage in bytes.
     *
     * @return The disk usage in bytes
     */
    long diskUsage();

    /**
     * Get the estimated size of one element on disk.
     *
     * @return The estimated size of one element on disk
     */
    long sizeOfElementOnDisk();

    /**
     * Get the memory usage in bytes.
     *
     * @return The memory usage in bytes
     */
    long memoryUsage();

    /**
     * Get the number of eviction on disk.
     *
     * @return The number of eviction on disk
     */
    long numberOfEvictionOnDisk();

    /**
     * Get the weight of the RequestResultOutput in bytes (memory and disk).
     *
     * @return The weight, in bytes, of the RequestResultOutput
     */
    default long totalWeight() {
        // For example, 1 MB held in memory plus 4 MB on disk gives 5 MB. In-memory outputs report
        // zero disk.
        return memoryUsage() + diskUsage();
    }

    /**
     * Get cache metrics.
     *
     * @return Optional of cache metrics if available (implementation specific)
     */
    Optional<CacheMetrics> getCacheMetrics();

    /**
     * Clear all the data in the RequestResultOutput.
     */
    void clear();
}
