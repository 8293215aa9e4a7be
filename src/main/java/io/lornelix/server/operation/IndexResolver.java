/*
 * Maps numeric index ids of one schema table to their Table objects, resolving each id through the
 * index-name map and the Schemas registry and caching the result. resolveIndex is the entry point,
 * and a lookup that fails throws an IllegalArgumentException naming the missing table or index.
 */
package io.lornelix.server.operation;

import io.lornelix.Schemas;
import io.lornelix.Table;
import io.lornelix.VTable;

import java.util.HashMap;
import java.util.Map;

public class IndexResolver {

    private final Map<Integer, Table> indexes = new HashMap<>();

    private final String schemaName;
    private final String tableName;
    private final Map<Integer, String> indexNames;

    public IndexResolver(String schemaName, String tableName, Map<Integer, String> indexNames) {
        this.schemaName = schemaName;
        this.tableName = tableName;
        this.indexNames = indexNames;
    }

    public Table resolveIndex(int id) {
        // A lookup that throws leaves no cache entry, so a later call for the same id tries again,
        // while a successful lookup is reused on every later call.
        return indexes.computeIfAbsent(id, this::retrieveIndex);
    }

    private Table retrieveIndex(int indexId) {
        String indexName = this.indexNames.get(indexId);
        return retrieveTable(this.schemaName, this.tableName, indexName);
    }

    private static Table retrieveTable(String schemaName, String tableName, String indexName) {
        VTable vTable = Schemas.getVTable(schemaName, tableName);
        if (null == vTable) {
            throw new IllegalArgumentException(String.format("Cannot find table: '%s' in schema: '%s'",
                    tableName, schemaName));
        }

        Table table = vTable.getTable(indexName);
        if (null == table) {
            throw new IllegalArgumentException(String.format("Cannot find index: '%s' for table: '%s'",
                    indexName, vTable.getFullName()));
        }

        return table;
    }
}
