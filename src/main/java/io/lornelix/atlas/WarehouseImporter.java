/*
 * Replays every schema in the Schemas registry, and each schema's virtual tables, to an
 * IndeximaAtlas connector as creation notifications tagged "importer". It also answers schema and
 * table existence checks from that same registry.
 */
package io.lornelix.atlas;

import io.lornelix.AbstractTable;
import io.lornelix.Schema;
import io.lornelix.Schemas;
import io.lornelix.VTable;

public class WarehouseImporter implements IndeximaWarehouse {
    private final IndeximaAtlas connector;

    public WarehouseImporter(final IndeximaAtlas connector) {
        this.connector = connector;
    }

    public void importWarehouse(final boolean deleteNonExisting) {
        if (deleteNonExisting) {
            // Cleanup is queued before any creation, and on IndeximaConnector's single thread it
            // therefore runs first.
            connector.deleteNonExisting(this);
        }
        Schemas.getAll().forEach(this::importSchema);
    }

    private void importSchema(final Schema s) {
        // The earliest creation timestamp among the schema's tables, or 0 if it has none: tables
        // created at 500 and 300 give 300.
        long start = s.getAllVTables().stream().mapToLong(AbstractTable::getCreationTimeStamp).min().orElse(0);

        AtlasProperties props = new AtlasProperties("importer", s.getSource(), start);
        // The schema is notified before its tables, keeping schema creation ahead of them in the
        // queue.
        connector.notifySchemaCreation(s, props);
        s.getAllVTables().forEach(this::importTable);
    }

    private void importTable(final VTable vt) {
        AtlasProperties props = new AtlasProperties("importer", vt.getSource(), vt.getCreationTimeStamp());
        connector.notifyTableCreation(vt, props);
    }

    @Override
    public boolean existSchema(final String schemaName) {
        return Schemas.get(schemaName) != null;
    }

    @Override
    public boolean existTable(final String schemaName, final String tableName) {
        return Schemas.existVTable(new Schemas.SchemaTable(schemaName, tableName));
    }

}
