/*
 * Returns the 1-based position of the first occurrence of ops[1] within ops[0]. The result is 0
 * when absent and Long.MIN_VALUE when either string is NULL.
 */
package io.lornelix.tree.func;

import io.lornelix.collection.Str;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;
import io.lornelix.tree.ValStr;

public class Instr extends FuncTree {

	@Override
	public SQL.Type getType() {
		return SQL.Type.LONG;
	}

	@Override
	public long evalLong(Line arg) {
		Str str = ops[0].evalStr(arg);
		if (str.equals(ValStr.NULL)) {
			return Long.MIN_VALUE;
		}
		Str substr = ops[1].evalStr(arg);
		if (substr.equals(ValStr.NULL)) {
			return Long.MIN_VALUE;
		}
		// indexOf returns -1 when there is no match, so adding 1 gives 0; for example "b" in "abc"
		// gives 2.
		return str.toString().indexOf(substr.toString()) + 1;
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}

}
