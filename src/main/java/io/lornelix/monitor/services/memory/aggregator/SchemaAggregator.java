/*
 * Groups the TableAggregators of one schema by table name and sums their dictionary, index and
 * total sizes on demand.
 */
package io.lornelix.monitor.services.memory.aggregator;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class SchemaAggregator {

    private final Map<String, TableAggregator> tables = new HashMap<>();

    private final String name;

    public SchemaAggregator(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    /**
     * Keyed by table name only. The schema argument is used when the table is first created and
     * ignored on later calls for the same name.
     */
    public TableAggregator table(String tableName, String schema) {
        return tables.computeIfAbsent(tableName, name -> new TableAggregator(name, schema));
    }

    public Collection<TableAggregator> tables() {
        return tables.values();
    }

    /**
     * Number of distinct table names seen, widened from int.
     */
    public long countTables() {
        return tables.size();
    }

    public long computeDictionariesSize() {
        return tables.values().stream().mapToLong(TableAggregator::computeDictionariesSize).sum();
    }

    public long computeIndexesSize() {
        return tables.values().stream().mapToLong(TableAggregator::computeIndexesSize).sum();
    }

    /**
     * Sum over all tables of index plus dictionary sizes; bucket sizes are not included.
     */
    public long computeTotalSize() {
        return tables.values().stream().mapToLong(TableAggregator::computeTotalSize).sum();
    }

}
