/*
 * Tests two operands for equality as 1 or 0, picking long, double or string comparison from the
 * type field and comparing timestamps by epoch second.
 */
package io.lornelix.tree;

import java.time.Instant;

public class BoolEqual extends OpBool {

	@Override
	protected long doEvalTimestamp (Instant l1, Instant l2) {
		return l1.getEpochSecond() == l2.getEpochSecond() ? 1 : 0;
	}

	@Override
	public long doEvalLong (Line line) {
		switch (type) {
		case LONG:
			return op1.evalLong(line) == op2.evalLong(line) ? 1 : 0;
		case DOUBLE:
			// Double == yields 0 whenever either side is NaN.
			return op1.evalDouble(line) == op2.evalDouble(line) ? 1 : 0;
		default:
			return op1.evalStr(line).equals(op2.evalStr(line)) ? 1 : 0;
		}

	}

	public String getName () {
		return "=";
	}

	public void visit (ConverterVisitor visitor) {
		visitor.visit(this);
	}

}
