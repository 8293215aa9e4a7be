/*
 * Lowercases the operand's string with String.toLowerCase(), which follows the default locale, and
 * returns it as a STRING. evalLong always gives 0.
 */
package io.lornelix.tree.func;

import io.lornelix.collection.Str;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;

public class Lower extends FuncTree {

	@Override
	public SQL.Type getType() {
		return SQL.Type.STRING;
	}

	@Override
	public Str evalStr(Line line) {
		return new Str(ops[0].evalStr(line).toString().toLowerCase());
	}

	@Override
	public long evalLong(Line line) {
		return 0;
	}
}
