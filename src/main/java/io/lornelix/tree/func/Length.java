/*
 * Returns the length of the operand's string form as a long, counted in UTF-16 chars, so a
 * character outside the BMP counts as two.
 */
package io.lornelix.tree.func;

import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;

public class Length extends FuncTree {

	@Override
	public SQL.Type getType() {
		return SQL.Type.LONG;
	}

	@Override
	public long evalLong(Line arg) {
		return ops[0].evalStr(arg).toString().length();
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}

}
