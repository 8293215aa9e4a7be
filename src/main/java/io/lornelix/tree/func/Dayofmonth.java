/*
 * Reuses the parent's day-of-month evaluation and overrides only the visitor dispatch.
 */
package io.lornelix.tree.func;

import io.lornelix.tree.ConverterVisitor;

public class Dayofmonth extends Day {

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}

}
