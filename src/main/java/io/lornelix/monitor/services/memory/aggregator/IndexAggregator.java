/*
 * Holds per-node figures for one index of a table, keyed by node name, with its schema and table
 * names and two independent flags, loaded and onError. The compute methods sum size, bucket size
 * or count over all nodes on each call. Nothing is cached, so results reflect the nodes as
 * currently set.
 */
package io.lornelix.monitor.services.memory.aggregator;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class IndexAggregator {

    private final Map<String, NodeAggregator> nodes = new HashMap<>();

    private final String name;

    private final String schema;

    private final String table;

    /**
     * Both flags default to false and are set separately. TableAggregator counts them separately,
     * so an index can be loaded and on error at once.
     */
    private boolean loaded;

    private boolean onError;

    public IndexAggregator(String name, String schema, String table) {
        this.name = name;
        this.schema = schema;
        this.table = table;
    }

    /**
     * Live view of the map's values, in HashMap iteration order, which is unspecified.
     */
    public Collection<NodeAggregator> nodes() {
        return nodes.values();
    }

    public String name() {
        return name;
    }

    public String schema() {
        return schema;
    }

    public String table() {
        return table;
    }

    public boolean loaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public boolean onError() {
        return onError;
    }

    public void setOnError(boolean onError) {
        this.onError = onError;
    }

    public NodeAggregator node(String nodeName) {
        return nodes.computeIfAbsent(nodeName, NodeAggregator::new);
    }

    /**
     * Example: nodes with sizes 100 and 250 give 350; no nodes give 0.
     */
    public long computeSize() {
        return nodes.values().stream().mapToLong(NodeAggregator::size).sum();
    }

    public long computeBucketSize() {
        return nodes.values().stream().mapToLong(NodeAggregator::bucketSize).sum();
    }

    public long computeCount() {
        return nodes.values().stream().mapToLong(NodeAggregator::count).sum();
    }

}
