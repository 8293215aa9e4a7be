/*
 * CORR aggregate whose behaviour comes from AggregateFunctionTree; it only adds its own visitor
 * dispatch.
 */
package io.lornelix.tree.func;

import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.func.delegation.AggregateFunctionTree;

public class Corr extends AggregateFunctionTree {
	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
