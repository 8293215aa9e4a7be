/*
 * Shares all of Pow's evaluation and adds a visit override that dispatches to the visitor's Power
 * overload.
 */
package io.lornelix.tree.func;

import io.lornelix.tree.ConverterVisitor;

public class Power extends Pow {
	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
