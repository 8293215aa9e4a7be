/*
 * Rounds the first operand to a whole number, or to as many decimal places as an optional second
 * operand gives, returning a double; the long form truncates that.
 */
package io.lornelix.tree.func;

import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;

public class Round extends FuncTree {
    @Override
    public SQL.Type getType() {
        return SQL.Type.DOUBLE;
    }

    @Override
    public long evalLong(Line line) {
        return (long) evalDouble(line);
    }

    @Override
    public double evalDouble(Line line) {
        double val = ops[0].evalDouble(line);
        // NaN is returned unchanged because Math.round would turn it into 0.
        if (Double.isNaN(val)) {
            return val;
        }
        if (ops.length == 1) {
            return Math.round(val);
        } else {
            // E.g. 3.14159 with 2 places: precision 100, round(314.159) = 314, giving 3.14.
            double precision = Math.pow(10, ops[1].evalLong(line));
            return Math.round(val * precision) / precision;
        }
    }

    @Override
    public void visit(ConverterVisitor visitor) {
        visitor.visit(this);
    }
}
