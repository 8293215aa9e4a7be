/*
 * Returns the first operand unless it holds the null marker for the kind requested, and only then
 * evaluates and returns the second. The result type follows the first operand.
 */
package io.lornelix.tree.func;

import io.lornelix.collection.Str;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;
import io.lornelix.tree.ValStr;

public class Nvl extends FuncTree {

	@Override
	public long evalLong(Line line) {
		long evalLong = ops[0].evalLong(line);
		// For longs, null is Long.MIN_VALUE.
		return evalLong == Long.MIN_VALUE ? ops[1].evalLong(line) : evalLong;
	}

	@Override
	public double evalDouble(Line line) {
		double evalDouble = ops[0].evalDouble(line);
		// For doubles, null is NaN.
		return Double.isNaN(evalDouble) ? ops[1].evalDouble(line) : evalDouble;
	}

	@Override
	public Str evalStr(Line line) {
		Str evalStr = ops[0].evalStr(line);
		// For strings, either a Java null or a value equal to ValStr.NULL counts as null.
		return evalStr == null || ValStr.NULL.equals(evalStr) ? ops[1].evalStr(line) : evalStr;
	}

	@Override
	public SQL.Type getType() {
		return ops[0].getType();
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
