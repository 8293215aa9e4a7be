/*
 * SQL ASCII node typed LONG that returns the first byte of its string operand. A literal null
 * operand gives Long.MIN_VALUE, and an empty string gives 0.
 */
package io.lornelix.tree.func;

import io.lornelix.collection.Str;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;
import io.lornelix.tree.ValNull;

public class Ascii extends FuncTree {

	@Override
	public long evalLong(Line line) {
		if(ops[0] instanceof ValNull)
			return Long.MIN_VALUE;
		Str str = ops[0].evalStr(line);
		if(str.length()==0)
			return 0;
		return str.byteAt(0);
	}

	@Override
	public SQL.Type getType() {
		return SQL.Type.LONG;
	}

}
