/*
 * Raises the first operand to the power of the second with Math.pow, as a DOUBLE. evalLong
 * truncates that result, so 2 to the power 0.5 gives 1.414… and then 1.
 */
package io.lornelix.tree.func;

import io.lornelix.tree.FuncTree;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;

public class Pow extends FuncTree {

	@Override
	public long evalLong(Line line) {
		return (long) evalDouble(line);
	}

	@Override
	public double evalDouble(Line line) {
		double number = ops[0].evalDouble(line);
		double power = ops[1].evalDouble(line);
		return Math.pow(number, power);
	}

	@Override
	public SQL.Type getType() {
		return SQL.Type.DOUBLE;
	}
}
