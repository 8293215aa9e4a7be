/*
 * Presents a parsed SQL statement through the AbstractSQLPlan interface, reading the table, select
 * list, joins and aggregate maps straight from the SQL object. Only the WHERE accessor computes
 * anything. It returns an empty list when there is no condition tree, and with old-style join
 * syntax it returns the conditions without the join clauses.
 */
package io.lornelix.admin;

import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.tree.AggregateOp;
import io.lornelix.tree.GenericJoin;
import io.lornelix.tree.SQL;
import io.lornelix.tree.Tree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ParsedSQLPlan implements AbstractSQLPlan {

    private final SQL sql;

    public ParsedSQLPlan(SQL sql){
        this.sql = sql;
    }

    public SQL getSql() {
        return sql;
    }

    @Override
    public VTable getVTable() {
        return this.sql.vtable;
    }

    @Override
    public Table getTable() {
        return this.sql.table;
    }

    @Override
    public List<Tree> getSelect() {
        // Arrays.asList gives a fixed-size list backed by the statement's select array, so writes
        // through it change the SQL object.
        return Arrays.asList(this.sql.select);
    }

    @Override
    public List<Tree> getWhere() {
        return getWhere(this.sql);
    }

    /**
     * Static so the conditions can be taken from any SQL object, not only the wrapped one; a new
     * list is built on each call.
     */
    public static List<Tree> getWhere(SQL sql) {
        List<Tree> where = new ArrayList<>();
        if (sql.getWhere().getTree() == null) {
            return where;
        }
        if (sql.isOldJoinSyntax()) {
            where.addAll(sql.getWhereWithoutJoinClauses());
        } else {
            where.add(sql.getWhere().getTree());
        }
        return where;
    }

    @Override
    public List<GenericJoin> getJoins() {
        return this.sql.getParsedJoins();
    }

    @Override
    public Map<String, AggregateOp> getAggregates() {
        // Returns the statement's own map, so changes made by the caller show in the parsed SQL.
        return this.sql.aggSource;
    }

    @Override
    public Map<String, AggregateOp> getMultiSourceAggregates() {
        return this.sql.aggMultiSource;
    }
}
