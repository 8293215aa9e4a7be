package io.lornelix.tree.func;

import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.Line;

public class Log extends MathTree {

	@Override
	public double evalDouble(Line line) {
		double base = ops[0].evalDouble(line);
		// A non-positive base, a base of 1, or a non-positive number, yields NaN.
		if (base <= 0 || base == 1) {
			return Double.NaN;
		}
		double number = ops[1].evalDouble(line);
		if (number <= 0) {
			return Double.NaN;
		}
		// Change of base: log(8) / log(2) = 3.
		double res = Math.log(number) / Math.log(base);
		return Double.isNaN(res) ? Double.NaN : res;
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
