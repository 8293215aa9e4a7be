/*
 * Computes the square root of the first operand with Math.sqrt.
 */
package io.lornelix.tree.func;

import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.Line;

public class Sqrt extends MathTree {
    @Override
    public double evalDouble(Line line) {
        double number = ops[0].evalDouble(line);
        // Negative input yields NaN before Math.sqrt is reached; zero and positive values go
        // through.
        if (number < 0) {
            return Double.NaN;
        }
        return Math.sqrt(number);
    }

    @Override
    public void visit(ConverterVisitor visitor) {
        visitor.visit(this);
    }
}
