/*
 * Computes e raised to the operand's double value, and a NaN operand yields NaN.
 */
package io.lornelix.tree.func;

import io.lornelix.tree.Line;

public class Exp extends MathTree {

	@Override
	public double evalDouble(Line arg) {
		double number = ops[0].evalDouble(arg);
		double res = Math.exp(number);
		return (Double.isNaN(res)) ? Double.NaN : res;
	}

}
