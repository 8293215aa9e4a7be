/*
 * Computes the sine of the first operand, in radians, with Math.sin.
 */
package io.lornelix.tree.func;

import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.Line;

public class Sin extends MathTree {

    @Override
    public double evalDouble(Line line) {
        double number = ops[0].evalDouble(line);
        double res = Math.sin(number);
        // NaN results, such as those from infinite input, come back as Double.NaN.
        return Double.isNaN(res) ? Double.NaN : res;
    }

    @Override
    public void visit(ConverterVisitor visitor) {
        visitor.visit(this);
    }
}
