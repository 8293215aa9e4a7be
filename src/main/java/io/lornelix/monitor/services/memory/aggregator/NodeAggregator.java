/*
 * Mutable per-node figures (size, bucket size, count) that index and dictionary aggregators sum.
 * All three start at 0 and the setters overwrite, so any accumulation across rows must be done by
 * the caller.
 */
package io.lornelix.monitor.services.memory.aggregator;

public class NodeAggregator {

    private final String name;

    private long size;

    private long count;

    private long bucketSize;

    public NodeAggregator(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    public long size() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long bucketSize() {
        return bucketSize;
    }

    public void setBucketSize(long bucketSize) {
        this.bucketSize = bucketSize;
    }

    public long count() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

}
