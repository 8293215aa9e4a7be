package io.lornelix.tree.func;

import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;

public class Pmod extends FuncTree {

	@Override
	public SQL.Type getType() {
		return ops[0].getType();
	}

	@Override
	public long evalLong(Line line) {
		long v0 = ops[0].evalLong(line);
		long v1 = ops[1].evalLong(line);
		if (v0 == Long.MIN_VALUE || v1 == Long.MIN_VALUE) {
			return Long.MIN_VALUE;
		} else {
			// The result is the positive modulus, so -7 and 3 give 2. A zero divisor throws
			// ArithmeticException.
			return Math.floorMod(v0, v1);
		}
	}
	
	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
