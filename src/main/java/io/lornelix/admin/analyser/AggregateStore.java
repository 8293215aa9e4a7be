/*
 * Serializable holder for one aggregate, kept either as a live AggregateOp or as its source key
 * and expression text. instantiate puts the aggregate into the given map under its source key.
 * Held text is re-parsed against the table first.
 */
package io.lornelix.admin.analyser;

import com.foundationdb.sql.StandardException;

import io.lornelix.VTable;
import io.lornelix.tree.AggregateOp;
import io.lornelix.tree.Parser;
import io.lornelix.tree.Tree;
import io.lornelix.tree.parsers.ParseAggregate;
import io.lornelix.util.SafeCast;

import java.io.Serializable;
import java.util.Map;

public class AggregateStore implements Serializable {
    private static final long serialVersionUID = 5150344782233416417L;
    private AggregateOp      op;
    private String source;
    private String aggregate;

    public AggregateStore() {
    }

    public AggregateStore(String source, AggregateOp op) {
        this.source = source;
        this.op = op;
    }

    public AggregateStore(String source, String aggregate) {
        this.source = source;
        this.aggregate = aggregate;
    }

    public void instantiate(Parser parser, VTable table, Map<String, AggregateOp> aggregates) throws StandardException {
        if (this.op != null) {
            aggregates.put(source, this.op);
            return;
        }
        // The text must parse to an AggregateOp, or a StandardException is thrown. SUM-IF
        // detection runs only on re-parsed aggregates, not on one held directly.
        final Tree t = parser.parseExpression(aggregate, table);
        AggregateOp op = SafeCast.as(AggregateOp.class, t);
        if (op == null) {
            throw new StandardException("Unable re-parse " + aggregate + " as aggregate.");
        }
        ParseAggregate.detectSumIf(op);
        aggregates.put(source, op);
    }
}
