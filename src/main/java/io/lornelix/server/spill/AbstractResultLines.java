/*
 * Common view of stored result lines: iteration, size, clearing, and memory and disk accounting.
 * Total weight is memory usage plus disk usage.
 */
package io.lornelix.server.spill;

import io.lornelix.server.spill.metrics.CacheMetrics;

public interface AbstractResultLines<T> extends Iterable<T> {

    public boolean canSpillToDisk();
    
    public Iterable<T> getLines();

    public long numberOfEvictionOnDisk();

    public long diskUsage();

    public long sizeOfElementOnDisk();

    public long memoryUsage();

    default public long totalWeight() {
        return memoryUsage() + diskUsage();
    }

    public int size();

    public void clear();
    
    public CacheMetrics getMetrics();
}
