/*
 * Root of the aggregation tree: one SchemaAggregator per schema name, created on first lookup
 * through schema and reused afterwards.
 */
package io.lornelix.monitor.services.memory.aggregator;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class MemoryAggregator {

    private final Map<String, SchemaAggregator> schemas = new HashMap<>();

    public SchemaAggregator schema(String schemaName) {
        return schemas.computeIfAbsent(schemaName, SchemaAggregator::new);
    }

    public Collection<SchemaAggregator> schemas() {
        return schemas.values();
    }

}
