/*
 * Immutable holder for one row of SHOW MEMORY ALL: node, schema, table, table type and index as
 * text, four long measures and two flags. ShowCommandsHelper.parseShowMemoryRow builds it from
 * cells 0 to 10 in constructor argument order. rowIsNotATotal reads schema to tell summary rows
 * apart.
 */
package io.lornelix.monitor.services.memory;

class ShowMemoryRow {
    private final String node;
    /**
     * Starts with "Total for" on summary rows; never null when built by parseShowMemoryRow.
     */
    private final String schema;
    private final String table;
    private final String tableType;
    private final String index;
    private final long count;
    private final long sizeBytesInMemory;
    private final long dictionaryBytesInMemory;
    private final long bucketSizeBytesOnDisk;
    private final boolean loaded;
    private final boolean onError;

    /**
     * Parameters are positional and several share a type. Swapping two long or two boolean
     * arguments compiles but silently mislabels values, so keep this in step with
     * parseShowMemoryRow.
     */
    ShowMemoryRow(String node,
                  String schema,
                  String table,
                  String tableType,
                  String index,
                  long count,
                  long sizeBytesInMemory,
                  long dictionaryBytesInMemory,
                  long bucketSizeBytesOnDisk,
                  boolean loaded,
                  boolean onError) {
        this.node = node;
        this.schema = schema;
        this.table = table;
        this.tableType = tableType;
        this.index = index;
        this.count = count;
        this.sizeBytesInMemory = sizeBytesInMemory;
        this.dictionaryBytesInMemory = dictionaryBytesInMemory;
        this.bucketSizeBytesOnDisk = bucketSizeBytesOnDisk;
        this.loaded = loaded;
        this.onError = onError;
    }

    String node() {
        return node;
    }

    String schema() {
        return schema;
    }

    String table() {
        return table;
    }

    String tableType() {
        return tableType;
    }

    String index() {
        return index;
    }

    long count() {
        return count;
    }

    long sizeBytesInMemory() {
        return sizeBytesInMemory;
    }

    long dictionaryBytesInMemory() {
        return dictionaryBytesInMemory;
    }

    long bucketSizeBytesOnDisk() {
        return bucketSizeBytesOnDisk;
    }

    boolean loaded() {
        return loaded;
    }

    boolean onError() {
        return onError;
    }
}
