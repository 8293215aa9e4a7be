/*
 * Window function node named LAG whose SQL and field types mirror its first operand, so the lagged
 * value keeps that operand's type. Without operands the WindowFunctionTree types apply.
 */
package io.lornelix.tree.func;

import io.lornelix.Field;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.SQL;
import io.lornelix.tree.func.delegation.WindowFunctionTree;

public class Lag extends WindowFunctionTree {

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
	public String getName() {
		return "LAG";
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
