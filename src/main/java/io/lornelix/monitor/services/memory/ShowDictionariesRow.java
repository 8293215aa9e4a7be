/*
 * Immutable holder for one row of SHOW DICTIONARIES ALL, filled by
 * ShowCommandsHelper.parseShowDictionariesRow in constructor argument order. Its seven values are
 * exposed only through package-private accessors.
 */
package io.lornelix.monitor.services.memory;

class ShowDictionariesRow {
    private final String node;
    private final String schema;
    private final String table;
    private final String column;
    private final long count;
    private final long sizeBytesInMemory;
    private final boolean loaded;

    /**
     * Argument order must match the cell order read in parseShowDictionariesRow, cells 0 to 6.
     */
    ShowDictionariesRow(String node, String schema, String table, String column, long count, long sizeBytesInMemory, boolean loaded) {
        this.node = node;
        this.schema = schema;
        this.table = table;
        this.column = column;
        this.count = count;
        this.sizeBytesInMemory = sizeBytesInMemory;
        this.loaded = loaded;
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

    String column() {
        return column;
    }

    long count() {
        return count;
    }

    long sizeBytesInMemory() {
        return sizeBytesInMemory;
    }

    boolean loaded() {
        return loaded;
    }
}
