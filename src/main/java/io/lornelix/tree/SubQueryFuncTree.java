/*
 * Function node whose data comes from a subquery over a table. The subquery is the one held by
 * that table's vtable, and with no table getSubQuery returns null. The table-based constructor
 * gives the node no operands, and its type is always LONG.
 */
package io.lornelix.tree;

import io.lornelix.Table;

/**
 * Represents function using subquery
 *
 */
public abstract class SubQueryFuncTree extends FuncTree {
    private final static Tree[] EMPTY = new Tree[0];
    // reference to the table used by the subquery
    protected Table table;

    public SubQueryFuncTree() {}

    public SubQueryFuncTree(Table table) {
        this.table = table;
        this.ops = EMPTY;
    }

    public SQL getSubQuery() {
        if (!hasSubQuery()) return null;
        return table.getVTable().getSubQuery();
    }

    public void setTable(Table table) {
        this.table = table;
    }

    public boolean hasSubQuery() {
        return table != null;
    }

    @Override
    public boolean isSubQueryFuncTree() {
        return true;
    }

    @Override
    public SQL.Type getType() {
        return SQL.Type.LONG;
    }
}
