/*
 * Three-operand conditional in which ops[0] is the condition, ops[1] the then branch and ops[2]
 * the else branch. The result type is derived from the two branches.
 */
package io.lornelix.tree.func;

import io.lornelix.Field;
import io.lornelix.collection.Str;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;
import io.lornelix.tree.ValStr;

public class If extends FuncTree {

	@Override
	public SQL.Type getType() {
		return getType(ops[1], ops[2]);
	}

	@Override
	public Field.Type getFieldType() {
		return getFieldType(ops[1], ops[2]);
	}

	@Override
	public long evalLong(Line arg) {
		// Only a condition equal to exactly 1 selects ops[1]. A condition of 0, 2 or the null
		// marker takes the else branch, and a missing else yields Long.MIN_VALUE.
		return ops[0].evalLong(arg) == 1L ? ops[1].evalLong(arg) : (ops[2] != null ? ops[2].evalLong(arg) : Long.MIN_VALUE);
	}

	@Override
	public double evalDouble(Line arg) {
		return ops[0].evalDouble(arg) == 1.0d ? ops[1].evalDouble(arg) : (ops[2] != null ? ops[2].evalDouble(arg) : Double.NaN);
	}

	@Override
	public Str evalStr(Line arg) {
		// The string path also tests the condition with evalLong, and a missing else yields EMPTY
		// rather than NULL.
		return ops[0].evalLong(arg) == 1L ? ops[1].evalStr(arg)
				: (ops[2] != null ? ops[2].evalStr(arg) : ValStr.EMPTY);
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}

}
