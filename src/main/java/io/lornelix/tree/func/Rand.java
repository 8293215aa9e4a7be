/*
 * Returns a pseudo-random double on each evaluation from a java.util.Random kept on the node, so
 * successive rows draw from one sequence instead of restarting it.
 */
package io.lornelix.tree.func;

import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;

public class Rand extends FuncTree {

    /**
     * Stays null until the first evalDouble creates it, then is reused for the node's lifetime.
     */
    private java.util.Random random;

    @Override
    public double evalDouble(Line line) {
        if (random == null) {
            Long seed = null;
            // With exactly one operand, that operand is evaluated once, against the first row
            // seen, and fixes the seed, so equal seeds give equal sequences; otherwise the
            // generator is unseeded.
            if (ops.length == 1) {
                seed = ops[0].evalLong(line);
            }
            random = seed == null ? new java.util.Random() : new java.util.Random(seed);
        }
        return random.nextDouble();
    }

    @Override
    public SQL.Type getType() {
        return SQL.Type.DOUBLE;
    }

    @Override
    public long evalLong(Line line) {
        // The long form always yields 0 and does not advance the generator.
        return 0L;
    }

    @Override
    public void visit(ConverterVisitor visitor) {
        visitor.visit(this);
    }

    /**
     * result changes on every call (do not cache).
     */
    @Override
    public boolean isCachable() {
        return false;
    }
}
