/*
 * Natural logarithm of the single operand as a double, through Math.log: zero gives negative
 * infinity and a negative number gives NaN.
 */
package io.lornelix.tree.func;

import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.Line;

public class Ln extends MathTree {

	@Override
	public double evalDouble(Line line) {
		double number = ops[0].evalDouble(line);
		double res = Math.log(number);
		return Double.isNaN(res) ? Double.NaN : res;
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
