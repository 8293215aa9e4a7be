/*
 * Base for numeric functions that compute a DOUBLE. evalLong casts that double, which truncates
 * toward zero, so 2.9 gives 2 and NaN gives 0.
 */
package io.lornelix.tree.func;

import io.lornelix.tree.FuncTree;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;

public abstract class MathTree extends FuncTree {

	@Override
	public abstract double evalDouble(Line line);

	@Override
	public long evalLong(Line line) {
		return (long) evalDouble(line);
	}

	@Override
	public SQL.Type getType() {
		return SQL.Type.DOUBLE;
	}
}
