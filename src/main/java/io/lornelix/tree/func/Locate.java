/*
 * Gives the 1-based position of the first operand inside the second as a LONG, or 0 when it is not
 * found. Long.MIN_VALUE is returned as the null marker when either string is ValStr.NULL.
 */
package io.lornelix.tree.func;

import io.lornelix.collection.Str;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;
import io.lornelix.tree.ValStr;

public class Locate extends FuncTree {

	@Override
	public SQL.Type getType() {
		return SQL.Type.LONG;
	}

	@Override
	public long evalLong(Line line) {
		Str str = ops[1].evalStr(line);
		if (str.equals(ValStr.NULL)) {
			return Long.MIN_VALUE;
		}
		Str substr = ops[0].evalStr(line);
		if (substr.equals(ValStr.NULL)) {
			return Long.MIN_VALUE;
		}
		int start = 0;
		if (ops.length > 2) {
			// The optional third operand is a 1-based start, so 3 searches from index 2; indexOf
			// treats a negative start as 0.
			start = (int) ops[2].evalLong(line) - 1;
		}
		// A miss gives -1 + 1 = 0, and finding "lo" at index 3 of "hello" gives 4.
		return str.toString().indexOf(substr.toString(), start) + 1;
	}
	
	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}

}
