/*
 * Unary negation whose type follows the operand's type. It has separate long and double paths.
 */
package io.lornelix.tree.func;

import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;

public class Minus extends FuncTree {
	@Override
	public SQL.Type getType() {
		return ops[0].getType();
	}

	@Override
	public long evalLong(Line line) {
		long v1 = ops[0].evalLong(line);
		// Long.MIN_VALUE is the null marker, and it has no positive long counterpart, so it is
		// passed through unchanged instead of being negated.
		if (v1 == Long.MIN_VALUE) {
			return Long.MIN_VALUE;
		}
		return -v1;
	}

	@Override
	public double evalDouble(Line line) {
		return -ops[0].evalDouble(line);
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}

}
