/*
 * DATE_SUB node: it reuses Date_add with isAdd returning false, so the day count is subtracted.
 */
package io.lornelix.tree.func;

import io.lornelix.tree.ConverterVisitor;

public class Date_sub extends Date_add {

	@Override
	protected boolean isAdd() {
		return false;
	}
	
	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);		
	}	

}
