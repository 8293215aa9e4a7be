/*
 * Rounds the operand's double value down to a long, so -2.5 becomes -3 and 2.9 becomes 2.
 */
package io.lornelix.tree.func;

import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;

public class Floor extends FuncTree {

	@Override
	public SQL.Type getType() {
		return SQL.Type.LONG;
	}

	@Override
	public long evalLong(Line arg) {
		double val = ops[0].evalDouble(arg);
		// NaN maps to Long.MIN_VALUE, the long null marker.
		if (Double.isNaN(val)) {
			return Long.MIN_VALUE;
		}
		return (long) Math.floor(val);
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}

}
