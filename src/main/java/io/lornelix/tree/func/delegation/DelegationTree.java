/*
 * Base for functions that cannot be computed here: it reports that it must be delegated, defaults
 * to LONG, and throws if evaluated.
 */
package io.lornelix.tree.func.delegation;

import io.lornelix.tree.FuncTree;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;

public class DelegationTree extends FuncTree  {

	@Override
	public long evalLong(Line line) {
		throw new java.lang.UnsupportedOperationException("Delegated function can't be computed");
	}

	public String getErrorName() {
		// Upper-cased name for error messages; subclasses may add context.
		return getName().toUpperCase();
	}

	@Override
	public boolean hasToBeDelegated() {
		return true;
	}

	@Override
	public SQL.Type getType() {
		return SQL.Type.LONG;
	}

}
