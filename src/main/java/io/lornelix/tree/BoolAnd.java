/*
 * Two-operand AND that yields 1 only when both operands evaluate to exactly 1, and Java's && skips
 * op2 when op1 is not 1. It overrides evalLong directly, so OpBool's doEvalLong and
 * doEvalTimestamp paths, which throw here, are never used.
 */
package io.lornelix.tree;

import java.time.Instant;

public class BoolAnd extends OpBool {
    public BoolAnd() {
    }

    public BoolAnd(Tree node1, Tree node2) {
        op1 = node1;
        op2 = node2;
    }

    @Override
    public long evalLong(Line line) {
        return (op1.evalLong(line) == 1L && op2.evalLong(line) == 1L) ? 1L : 0L;
    }

    @Override
    protected long doEvalLong(Line line) {
        throw new UnsupportedOperationException("Not to be used.");
    }

    @Override
    protected long doEvalTimestamp(Instant l1, Instant l2) {
        throw new UnsupportedOperationException("Not to be used.");
    }

    @Override
    public String getName() {
        return " AND ";
    }

    @Override
    public void visit(ConverterVisitor visitor) {
        visitor.visit(this);
    }
}
