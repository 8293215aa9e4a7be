/*
 * Serializable snapshot of a join taken from a GenericJoin, so it can be stored with a plan and
 * rebuilt later. The constructor records the table, alias, join-kind flags and the left and right
 * condition trees; instantiate resolves the table again by schema and name, registers the alias
 * with the given parser and assembles a new GenericJoin.
 */
package io.lornelix.admin.analyser;

import com.foundationdb.sql.StandardException;

import io.lornelix.Schemas;
import io.lornelix.VTable;
import io.lornelix.tree.GenericJoin;
import io.lornelix.tree.Parser;
import io.lornelix.tree.TableAlias;
import io.lornelix.tree.Tree;

import java.io.Serializable;

public class JoinStore implements Serializable {
    
    private static final long serialVersionUID = -90373280484319211L;

    protected String sql;

    protected String schemaName;
    protected String tableName;
    protected String aliasName;
    protected Tree leftTree;
    protected String left;
    protected Tree rightTree;
    protected String right;
    protected boolean isRight = false;
    protected boolean isInner = true;
    protected boolean isCross = false;
    protected boolean isSubQuery = false;

    public JoinStore() {
    }

    public JoinStore(GenericJoin j, Tree.SourceGeneration generator) {
        sql = j.getSql();

        VTable v = j.getVTable().orElse(null);
        // When the join's table is backed by a subquery, the subquery table's schema and name are
        // stored and isSubQuery is set.
        if (v != null && v.getSubQueryTable() != null) {
            v = v.getSubQueryTable();
            schemaName = v.getSchema().getName();
            tableName = v.getName();
            isSubQuery = true;
        } else {
            schemaName = j.getSchemaName();
            tableName = j.getTableName();
        }

        leftTree = j.getLeft();
        rightTree = j.getRight();
        isRight = j.isRight();
        isInner = j.isInner();
        isCross = j.isCross();
        TableAlias alias = j.getAlias();
        if (alias != null) {
            aliasName = alias.getAlias();
        }
    }

    /**
     * Left and right sides come from the stored trees when present; otherwise the string form is
     * parsed against the given table, and a side with neither becomes null.
     */
    public GenericJoin instantiate(Parser parser, VTable table) throws StandardException {
        GenericJoin gj = new GenericJoin();
        VTable vt = Schemas.getVTable(schemaName, tableName);
        if (aliasName != null) {
            TableAlias ta = new TableAlias(vt, aliasName);
            // The alias is registered with the parser before the condition strings are parsed.
            parser.addAlias(ta);
            gj.setAlias(ta);
        }
        gj.setSql(sql);
        // left right
        if (leftTree != null) {
            gj.setLeft(leftTree);
        } else {
            gj.setLeft(left != null ? parser.parseExpression(left, table) : null);
        }
        if (rightTree != null) {
            gj.setRight(rightTree);
        } else {
            gj.setRight(right != null ? parser.parseExpression(right, table) : null);
        }

        gj.setIsCross(isCross);
        gj.setIsInner(isInner);
        gj.setIsRight(isRight);
        gj.setTable(vt);
        gj.setIsSubQuery(isSubQuery);
        return gj;
    }

    public boolean isSubQuery() {
        return isSubQuery;
    }

}
