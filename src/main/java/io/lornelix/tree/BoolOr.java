/*
 * Logical OR over operands read as longs, where only the value 1 counts as true.
 */
package io.lornelix.tree;

import java.time.Instant;

public class BoolOr extends OpBool {

	@Override
	public long evalLong (Line line) {
		// op2 is evaluated only when op1 is not 1; for example op1=2, op2=1 gives 1, while op1=2,
		// op2=0 gives 0.
		return op1.evalLong(line) == 1 ? 1 : op2.evalLong(line) == 1 ? 1 : 0;
	}

	/**
	 * evalLong above never calls either per-type hook, so both throw if reached.
	 */
	protected long doEvalLong (Line line) {
		throw new UnsupportedOperationException("Not to be used.");
	}

	@Override
	protected long doEvalTimestamp (Instant l1, Instant l2) {
		throw new UnsupportedOperationException("Not to be used.");
	}

	public String getName () {
		return " OR ";
	}

	public void visit (ConverterVisitor visitor) {
		visitor.visit(this);
	}

}
