/*
 * Unary negation: evalLong passes Long.MIN_VALUE through as a sentinel, since negating it would
 * overflow back to itself; evalDouble negates directly.
 */
package io.lornelix.tree;

public class ArithMinus1 extends OpTree {
    @Override
    public long evalLong(Line line) {
        long v1 = op1.evalLong(line);
        if (v1 == Long.MIN_VALUE)
            return Long.MIN_VALUE;
        return -v1;
    }

    @Override
    public double evalDouble(Line line) {
        return -op1.evalDouble(line);
    }

    @Override
    public String getName() {
        return "-";
    }
}
