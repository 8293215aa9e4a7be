package io.lornelix.tree.func;

import io.lornelix.tree.ConverterVisitor;

/**
 * Inverts Isnull by swapping its result hooks, so null gives 0 and anything else gives 1.
 */
public class Isnotnull extends Isnull {

	@Override
	long getIsNull() {
		return 0L;
	}

	@Override
	long getIsNotNull() {
		return 1L;
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}

}
