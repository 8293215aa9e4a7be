/*
 * Keeps, for one table in one schema, its indexes and dictionaries keyed by name, each created on
 * first lookup and holding per-node figures. Size totals and loaded, unloaded and on-error counts
 * are derived on every call by streaming over the current maps. The table type is a plain field,
 * null until setType is called.
 */
package io.lornelix.monitor.services.memory.aggregator;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class TableAggregator {

    private final Map<String, IndexAggregator> indexes = new HashMap<>();

    private final Map<String, DictionaryAggregator> dictionaries = new HashMap<>();

    private final String name;

    private final String schema;

    private String type;

    public TableAggregator(String name, String schema) {
        this.name = name;
        this.schema = schema;
    }

    public Collection<IndexAggregator> indexes() {
        return indexes.values();
    }

    public Collection<DictionaryAggregator> dictionaries() {
        return dictionaries.values();
    }

    public String name() {
        return name;
    }

    public String schema() {
        return schema;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String type() {
        return type;
    }

    public IndexAggregator index(String indexName) {
        // New indexes inherit this table's schema and name, so IndexAggregator.schema and table
        // always match the owning table.
        return indexes.computeIfAbsent(indexName, key -> new IndexAggregator(indexName, schema, name));
    }

    public DictionaryAggregator dictionary(String dictionaryName) {
        return dictionaries.computeIfAbsent(dictionaryName, DictionaryAggregator::new);
    }

    /**
     * Example: indexes summing to 300 and dictionaries to 50 give 350. Bucket sizes from
     * computeBucketSize are kept apart.
     */
    public long computeTotalSize() {
        return computeIndexesSize() + computeDictionariesSize();
    }

    public long computeDictionariesSize() {
        return dictionaries.values().stream().mapToLong(DictionaryAggregator::computeSize).sum();
    }

    public long computeIndexesSize() {
        return indexes.values().stream().mapToLong(IndexAggregator::computeSize).sum();
    }

    public long computeBucketSize() {
        return indexes.values().stream().mapToLong(IndexAggregator::computeBucketSize).sum();
    }

    public long computeLoadedIndexes() {
        return indexes.values().stream().filter(IndexAggregator::loaded).count();
    }

    /**
     * Derived by subtraction, so every index not flagged loaded counts, including those never set.
     * Example: 5 indexes with 3 loaded give 2.
     */
    public long computeUnloadedIndexes() {
        return indexes.size() - computeLoadedIndexes();
    }

    /**
     * Counted regardless of the loaded flag, so it can overlap with the loaded count.
     */
    public long computeOnErrorIndexes() {
        return indexes.values().stream().filter(IndexAggregator::onError).count();
    }

    public long computeLoadedDictionaries() {
        return dictionaries.values().stream().filter(DictionaryAggregator::loaded).count();
    }

    /**
     * Same subtraction as for indexes: dictionaries whose loaded flag is still false count as
     * unloaded.
     */
    public long computeUnloadedDictionaries() {
        return dictionaries.size() - computeLoadedDictionaries();
    }

}
