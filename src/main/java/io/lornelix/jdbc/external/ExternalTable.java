/*
 * Resolves a virtual table's JDBC full name into database, schema and table parts, keeping the
 * virtual table for subquery checks and name matching along with an optional alias. Dialect reads
 * these parts to write qualified names and the alias after FROM or a join. Subquery tables get an
 * alias equal to the virtual table name by default, and a later setAlias only replaces it with a
 * non-null alias.
 */
package io.lornelix.jdbc.external;

import io.lornelix.VTable;
import io.lornelix.tree.AbstractParse;
import io.lornelix.tree.SQL;
import io.lornelix.tree.TableAlias;
import io.lornelix.util.FieldEscaper;

public class ExternalTable {

    private final VTable vtable;
    private final String db;
    private final String schema;
    private final String table;
    private TableAlias alias;

    public ExternalTable(String db, String schema, String table) {
        this.vtable = null;
        this.db = db;
        this.schema = schema;
        this.table = table;
    }

    /**
     * The parser always returns three slots, leaving null any part the name lacks.
     */
    public ExternalTable(VTable vt) {
        this.vtable = vt;
        TableNameParser parser = new TableNameParser(vt.getJdbcTableFullName());
        String dbSchemaTable[] = parser.parse();
        this.db = dbSchemaTable[0];
        this.schema = dbSchemaTable[1];
        this.table = dbSchemaTable[2];

        this.alias = vt.hasFlag(VTable.Flag.SUB_QUERY) ? new TableAlias(vt, vt.getName()) : null;
    }

    public boolean isSubQuery() {
        return vtable != null && vtable.hasFlag(VTable.Flag.SUB_QUERY);
    }

    public SQL getSubQuery() {
        return vtable != null ? vtable.getSubQuery() : null;
    }

    /**
     * Matches case-insensitively on the physical table name or, when a virtual table exists, on
     * its name.
     */
    public boolean matchTable(String table) {
        return this.table.equalsIgnoreCase(table) || (vtable != null && vtable.getName()
                .equalsIgnoreCase(table));
    }

    public TableAlias getAlias() {
        return alias;
    }

    /**
     * A null argument keeps the current alias, such as the default subquery alias.
     */
    public void setAlias(TableAlias alias) {
        if (alias != null) {
            this.alias = alias;
        }
    }

    public String getDb() {
        return db;
    }

    public String getSchema() {
        return schema;
    }

    public String getTable() {
        return table;
    }

    /**
     * Uses AbstractParse's literal tracking so that dots inside quoted parts are not treated as
     * separators.
     */
    private class TableNameParser extends AbstractParse {

        private final String name;

        public TableNameParser(String tableName) {
            this.name = tableName;
        }

        /**
         * checkLiterals sees each character from pos onward, so literal state carries over between
         * successive calls on the same parser; returns -1 when no match is found outside a
         * literal.
         */
        public int indexOf(char lookingFor, int pos) {
            for (int n = pos; n < name.length(); n++) {
                char c = name.charAt(n);
                checkLiterals(c);
                if (!inLiteral() && c == lookingFor) {
                    return n;
                }
            }
            return -1;
        }

        /**
         * One dot splits schema from table; with more dots the last two separate schema and table
         * and everything before is the database. Example: a.b.c.d gives database a.b, schema c,
         * table d. Each part is unquoted.
         */
        public String[] parse() {
            String[] dbSchemaTable = new String[3];
            int first = indexOf('.', 0);
            if (first < 0) {
                dbSchemaTable[2] = FieldEscaper.unQuoteAny(name);
                return dbSchemaTable;
            }
            int second = indexOf('.', first + 1);
            if (second < 0) {
                dbSchemaTable[1] = FieldEscaper.unQuoteAny(name.substring(0, first));
                dbSchemaTable[2] = FieldEscaper.unQuoteAny(name.substring(first + 1));
                return dbSchemaTable;
            }
            int contd = indexOf('.', second + 1);
            // Slides the pair of positions forward until second holds the last dot and first the
            // one before it.
            while (contd > 0) {
                first = second;
                second = contd;
                contd = indexOf('.', second + 1);
            }
            dbSchemaTable[0] = FieldEscaper.unQuoteAny(name.substring(0, first));
            dbSchemaTable[1] = FieldEscaper.unQuoteAny(name.substring(first + 1, second));
            dbSchemaTable[2] = FieldEscaper.unQuoteAny(name.substring(second + 1));
            return dbSchemaTable;
        }
    }

}
