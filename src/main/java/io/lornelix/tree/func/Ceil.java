/*
 * SQL CEIL node typed LONG: it reads the operand as a double, rounds it up with Math.ceil and
 * casts it to long. The double form widens that long back.
 */
package io.lornelix.tree.func;

import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;

public class Ceil extends FuncTree {

	@Override
	public long evalLong(Line line) {
		double number = ops[0].evalDouble(line);
		// The cast saturates: NaN becomes 0, and values beyond the long range clamp to
		// Long.MAX_VALUE or Long.MIN_VALUE.
		return (long) Math.ceil(number);
	}

	@Override
	public double evalDouble(Line line) {
		return evalLong(line);
	}

	@Override
	public SQL.Type getType() {
		return SQL.Type.LONG;
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);		
	}

}
