/*
 * A ResultDouble that also carries an AggregateOp, returned by getConditionalAggregate and kept by
 * copy, which resets the value to its algorithm's initial value.
 */
package io.lornelix.tree;

public class ResultDoubleConditional extends ResultDouble {
	private AggregateOp op;
	
	public ResultDoubleConditional() {
		// nothing to do
	}
	
	public ResultDoubleConditional(AggregateOp op) {
		this.op = op;
	}

	@Override
	public AggregateOp getConditionalAggregate() {
		return op;
	}

	@Override
	protected Result copy() {
		ResultDoubleConditional clone = new ResultDoubleConditional(op);
		super.copy(clone);
		
		clone.doubleValues = DOUBLE_INIT_VALUES[algos];
		
		return clone;
	}
}
