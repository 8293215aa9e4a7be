/*
 * Percentile aggregate node whose behaviour comes from AggregateFunctionTree. Its visit override
 * dispatches to the visitor's Percentile overload.
 */
package io.lornelix.tree.func;

import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.func.delegation.AggregateFunctionTree;

public class Percentile extends AggregateFunctionTree {
	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
