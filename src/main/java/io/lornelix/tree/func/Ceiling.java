/*
 * CEILING alias of Ceil that differs only in the visitor overload it dispatches to.
 */
package io.lornelix.tree.func;

import io.lornelix.tree.ConverterVisitor;

public class Ceiling extends Ceil {

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);		
	}
}
