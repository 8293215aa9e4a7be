/*
 * CHAR_LENGTH alias of Length that dispatches to its own visitor overload.
 */
package io.lornelix.tree.func;

import io.lornelix.tree.ConverterVisitor;

public class Char_length extends Length {

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);		
	}

}
