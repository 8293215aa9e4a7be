/*
 * Holds the settings of an import: a source folder, the tables to load keyed by a string, the
 * export format and an optional separator, plus helpers that derive the effective separator and
 * each table's folder.
 */
package io.lornelix.server;

import io.lornelix.Schemas.SchemaTable;
import io.lornelix.export.storage.ExportType;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ImportParameters {
    private final String sourceFolder;
    private final String separator;
    private final ExportType type;
    private final Map<String, SchemaTable> tables;

    public ImportParameters(String sourceFolder, SchemaTable table, ExportType type, String separator) {
        // The single-table form keys its map by the source folder itself; the double-brace syntax
        // builds an anonymous HashMap subclass filled at construction.
        this(sourceFolder, new HashMap<String, SchemaTable>() { { put(sourceFolder, table); } }, type, separator);
    }

    public ImportParameters(String sourceFolder, Map<String, SchemaTable> tables, ExportType type, String separator) {
        this.sourceFolder = sourceFolder;
        this.tables = tables;
        this.type = type;
        this.separator = separator;
    }

    public String getSourceFolder() {       
        return sourceFolder;
    }

    public Map<String, SchemaTable> getTablesToImport() {
        return tables;
    }

    public ExportType getType() {
        return type;
    }

    public String getSeparator() {
        // A null separator falls back to the one defined by the export type.
        return separator == null ? type.getSeparator() : separator;
    }

    public String getTableFolder(SchemaTable table) {
        // Example: folder "/in", schema "sales" and table "orders" give "/in/sales/orders".
        return sourceFolder + "/" + table.getSchema() + "/" + table.getTable();
    }

    public List<SchemaTable> getTables() {
        // Returns a fresh list of the map's values, so changing the list leaves the map alone;
        // getTablesToImport, by contrast, returns the map itself.
        return new LinkedList<>(tables.values());
    }
}
