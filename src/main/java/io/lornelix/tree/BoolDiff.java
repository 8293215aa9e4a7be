/*
 * Tests two operands for inequality and returns 1 or 0, comparing them as longs, doubles or
 * strings according to the type field; timestamps are compared by whole epoch seconds.
 */
package io.lornelix.tree;

import java.time.Instant;
import java.util.List;

public class BoolDiff extends OpBool {

	@Override
	protected long doEvalTimestamp (Instant l1, Instant l2) {
		// Nanoseconds are dropped, so two instants within the same second count as equal here.
		return l1.getEpochSecond() != l2.getEpochSecond() ? 1 : 0;
	}

	@Override
	public long doEvalLong (Line line) {
		switch (type) {
		case LONG:
			return op1.evalLong(line) != op2.evalLong(line) ? 1 : 0;
		case DOUBLE:
			return op1.evalDouble(line) != op2.evalDouble(line) ? 1 : 0;
		default:
			return !op1.evalStr(line).equals(op2.evalStr(line)) ? 1 : 0;
		}

	}

	public String getName () {
		return "<>";
	}

	public void getExpressionsOrRef (List<Tree> refs) {
		refs.add(this);
	}

	public void visit (ConverterVisitor visitor) {
		visitor.visit(this);
	}

}
