/*
 * SQL ATAN node: it returns Math.atan of the first operand read as a double, in radians between
 * -π/2 and π/2.
 */
package io.lornelix.tree.func;

import io.lornelix.tree.Line;

public class Atan extends MathTree {
    @Override
    public double evalDouble(Line line) {
        double number = ops[0].evalDouble(line);
        double res = Math.atan(number);
        return Double.isNaN(res) ? Double.NaN : res;
    }
}
