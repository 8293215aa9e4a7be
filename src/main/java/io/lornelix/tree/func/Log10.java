/*
 * Base-10 logarithm of the single operand through Math.log10, so 1000 gives 3.0, zero gives
 * negative infinity and a negative number gives NaN.
 */
package io.lornelix.tree.func;

import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.Line;

public class Log10 extends MathTree {
	@Override
	public double evalDouble(Line line) {
		double number = ops[0].evalDouble(line);
		double res = Math.log10(number);
		return Double.isNaN(res) ? Double.NaN : res;
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
