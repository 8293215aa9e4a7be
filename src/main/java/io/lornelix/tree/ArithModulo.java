/*
 * Remainder node with Java % rules, so the result takes the dividend's sign (-7 % 3 is -1);
 * Long.MIN_VALUE in either long operand is returned as a sentinel.
 */
package io.lornelix.tree;

public class ArithModulo extends Arith {
    @Override
    public long evalLong(Line line) {
        long v1 = op1.evalLong(line);
        long v2 = op2.evalLong(line);
        if ((v1 == Long.MIN_VALUE) || (v2 == Long.MIN_VALUE))
            return Long.MIN_VALUE;
        return v1 % v2;
    }

    @Override
    public double evalDouble(Line line) {
        return op1.evalDouble(line) % op2.evalDouble(line);
    }

    @Override
    public String getName() {
        return "%";
    }
}
