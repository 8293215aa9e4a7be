/*
 * Combines the typed double result, whose getType reports DOUBLE, with an AggregateOp that
 * getConditionalAggregate returns; copy keeps that op and resets the value to its algorithm's
 * start.
 */
package io.lornelix.tree;

public class ResultDoubleConditionalWithType extends ResultDoubleWithType {
	private AggregateOp op;
	
	public ResultDoubleConditionalWithType() {
		// nothing to do
	}
	
	public ResultDoubleConditionalWithType(AggregateOp op) {
		this.op = op;
	}

	@Override
	public AggregateOp getConditionalAggregate() {
		return op;
	}

	@Override
	protected Result copy() {
		ResultDoubleConditionalWithType clone = new ResultDoubleConditionalWithType(op);
		super.copy(clone);
		
		clone.doubleValues = DOUBLE_INIT_VALUES[algos];
		
		return clone;
	}
}
