/*
 * SQL COS node: it reads the first operand as a double in radians and returns Math.cos, which is
 * NaN for infinite or NaN input. It dispatches to its own visitor overload.
 */
package io.lornelix.tree.func;

import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.Line;

public class Cos extends MathTree {

    @Override
    public double evalDouble(Line line) {
        double number = ops[0].evalDouble(line);
        double res = Math.cos(number);
        return Double.isNaN(res) ? Double.NaN : res;
    }
	
	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);		
	}
}
