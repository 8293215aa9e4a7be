/*
 * Immutable name of a database table or view, split into an optional database, an optional schema
 * and a table, as read from a show query or parsed from a dotted full name. format renders it with
 * a caller-chosen quote string. equals and hashCode compare the three name parts exactly and
 * ignore isView, while compareTo orders them case-insensitively.
 */
package io.lornelix.jdbc.external;

import java.util.Objects;

public class ExternalShowTable implements Comparable<ExternalShowTable> {

    private final String database;
    private final String schema;
    private final String table;
    private final boolean isView;

    /**
     * Splits on every dot: three parts give database, schema and table, two give schema and table,
     * and otherwise the first part is the table. Example: "sales.orders" gives schema sales and
     * table orders.
     */
    public static ExternalShowTable from(String fullname) {
        if (fullname == null) {
            return null;
        }
        String splittedName[] = fullname.split("\\.");
        if (3 == splittedName.length) {
            return new ExternalShowTable(splittedName[0], splittedName[1], splittedName[2]);
        } else if (2 == splittedName.length) {
            return new ExternalShowTable(null, splittedName[0], splittedName[1]);
        }
        return new ExternalShowTable(null, null, splittedName[0]);
    }

    public ExternalShowTable(String database, String schema, String table) {
        this(database, schema, table, false);
    }

    public ExternalShowTable(String database, String schema, String table, boolean isView) {
        this.database = database;
        this.schema = schema;
        this.table = table;
        this.isView = isView;
    }

    public String getDatabase() {
        return database;
    }

    public String getSchema() {
        return schema;
    }

    public String getTable() {
        return table;
    }

    public boolean isView() {
        return isView;
    }

    /**
     * Each present part is wrapped in the quote and joined by dots; with quote "\"", schema s and
     * table t the result is "s"."t", and an empty quote gives s.t.
     */
    public String format(String quote) {
        StringBuilder sb = new StringBuilder();
        if (hasDatabase()) {
            sb.append(quote)
                    .append(database)
                    .append(quote)
                    .append('.');
        }
        if (hasSchema()) {
            sb.append(quote)
                    .append(schema)
                    .append(quote)
                    .append('.');
        }
        sb.append(quote)
                .append(table)
                .append(quote);
        return sb.toString();

    }

    public boolean hasSchema() {
        return schema != null;
    }

    public boolean hasDatabase() {
        return database != null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ExternalShowTable that = (ExternalShowTable) o;
        return Objects.equals(database, that.database) && Objects.equals(schema, that.schema) && table.equals(that.table);
    }

    @Override
    public int hashCode() {
        return Objects.hash(database, schema, table);
    }

    @Override
    public int compareTo(ExternalShowTable o) {
        int compare = 0;
        if (database != null && o.database != null) {
            compare = database.compareToIgnoreCase(o.database);
            if (compare != 0) {
                return compare;
            }
        }
        if (schema != null && o.schema != null) {
            compare = schema.compareToIgnoreCase(o.schema);
        }
        return compare != 0 ? compare : table.compareToIgnoreCase(o.table);
    }
}
