/*
 * Window function node named LEAD whose SQL and field types follow its first operand, so the value
 * it returns keeps that type. Without operands the WindowFunctionTree defaults apply.
 */
package io.lornelix.tree.func;

import io.lornelix.Field;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.SQL;
import io.lornelix.tree.func.delegation.WindowFunctionTree;

public class Lead extends WindowFunctionTree {

	@Override
	public String getName() {
		return "LEAD";
	}

	@Override
	public SQL.Type getType() {
		if (ops != null && ops.length > 0) {
			return ops[0].getType();
		}
		return super.getType();
	}

	@Override
	public Field.Type getFieldType() {
		if (ops != null && ops.length > 0) {
			return ops[0].getFieldType();
		}
		return super.getFieldType();
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}

}
