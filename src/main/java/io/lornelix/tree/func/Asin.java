/*
 * SQL ASIN node: it returns Math.asin of the first operand read as a double, which is NaN outside
 * [-1, 1].
 */
package io.lornelix.tree.func;

import io.lornelix.tree.Line;

public class Asin extends MathTree {
    @Override
    public double evalDouble(Line line) {
        double number = ops[0].evalDouble(line);
        double res = Math.asin(number);
        return Double.isNaN(res) ? Double.NaN : res;
    }
}
