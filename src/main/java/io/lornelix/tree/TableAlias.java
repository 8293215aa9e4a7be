/*
 * Pairs a vtable with its lowercased alias from a query's from clause and renders it as a
 * backquoted schema.alias name. On serialization the vtable is written as its full name, and on
 * reading it is looked up again through Schemas. equals and hashCode use both table and alias.
 */
package io.lornelix.tree;

import io.lornelix.Schemas;
import io.lornelix.VTable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Objects;

/**
 * Store alias of a table into a request (select...from... {@link #alias} as table name)
 *
 */
public class TableAlias implements Serializable {

    private transient VTable table;

    private String alias;

    public TableAlias() {
    }

    public TableAlias(VTable table, String alias) {
        this.table = table;
        this.alias = alias.toLowerCase();
    }

    /**
     * table is transient, so its full name is written after the default fields and read back in
     * the same order by readObject.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.defaultWriteObject();
        oos.writeObject(table.getFullName());
    }

    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        ois.defaultReadObject();
        String vt = (String) ois.readObject();
        table = Schemas.getVTable(Schemas.getTableFromName(vt));
    }

    public VTable getTable() {
        return table;
    }

    public String getAlias() {
        return alias;
    }

    public String getQuotedTableName() {
        StringBuilder sb = new StringBuilder();
        addQuotedName(sb);
        return sb.toString();
    }

    public void addQuotedName(StringBuilder sb) {
        // Uses the alias, not the table name. For example, schema s with alias t gives `s`.`t`.
        sb.append("`").append(table.getSchema().getName()).append("`.`").append(alias).append("`");
    }

    public boolean matchAlias(TableAlias tAlias) {
        // A null alias matches any alias.
        if (tAlias == null) return true;
        return alias.equals(tAlias.getAlias());
    }

    public void renameAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TableAlias that = (TableAlias) o;
        return Objects.equals(table, that.table) && alias.equals(that.alias);
    }

    @Override
    public int hashCode() {
        return Objects.hash(table, alias);
    }
}
