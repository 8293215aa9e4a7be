/*
 * SQL ABS function node: it reads its first operand as a double and returns its magnitude, typed
 * DOUBLE. The long form casts that double, truncating toward zero.
 */
package io.lornelix.tree.func;

import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;

public class Abs extends FuncTree {

	@Override
	public SQL.Type getType() {
		return SQL.Type.DOUBLE;
	}
	@Override
	public long evalLong(Line line) {
		return (long) evalDouble(line);
	}
	@Override
	public double evalDouble(Line line) {		
		return Math.abs(ops[0].evalDouble(line));
	}
	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);		
	}
}
