/*
 * Collects, for one dictionary, a NodeAggregator per node name plus a loaded flag, and sums the
 * per-node size and count into totals. Nodes are created on first lookup through node.
 */
package io.lornelix.monitor.services.memory.aggregator;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class DictionaryAggregator {

    private final Map<String, NodeAggregator> nodes = new HashMap<>();

    private final String name;

    private boolean loaded;

    public DictionaryAggregator(String name) {
        this.name = name;
    }

    public Collection<NodeAggregator> nodes() {
        return nodes.values();
    }

    public String name() {
        return name;
    }

    public boolean loaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public NodeAggregator node(String nodeName) {
        // Get-or-create: repeated calls with the same name return the same NodeAggregator, so
        // values set on it replace earlier ones rather than add to them.
        return nodes.computeIfAbsent(nodeName, NodeAggregator::new);
    }

    /**
     * Gives 0 when no node was added; long sums wrap silently on overflow.
     */
    public long computeSize() {
        return nodes.values().stream().mapToLong(NodeAggregator::size).sum();
    }

    public long computeCount() {
        return nodes.values().stream().mapToLong(NodeAggregator::count).sum();
    }

}
