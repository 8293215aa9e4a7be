/*
 * Serializable holder for one expression, kept either as a tree or as text plus a where-clause
 * flag. instantiate returns the held tree with empty references pruned, or else parses the text
 * against the table as a where expression or a plain expression, as the flag selects.
 */
package io.lornelix.admin.analyser;

import com.foundationdb.sql.StandardException;

import io.lornelix.VTable;
import io.lornelix.tree.Parser;
import io.lornelix.tree.Tree;

import java.io.Serializable;

public class FieldStore implements Serializable {
    private static final long serialVersionUID = 4040156418140154697L;
    private Tree         tree;
    private String       field;
    private boolean      whereClause;
    public FieldStore() {
    }

    public FieldStore(String field, boolean whereClause) {
        this.field = field;
        this.whereClause = whereClause;
    }

    public FieldStore(Tree t) {
        this.tree = t;
    }

    public Tree instantiate(Parser parser, VTable table) throws StandardException {
        if (tree != null) {
            return tree.pruneEmptyReferences();
        }
        if (whereClause) {
            return parser.parseWhereExpression(field, table);
        }
        return parser.parseExpression(field, table);
    }
}
