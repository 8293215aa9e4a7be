/*
 * Returns 1 when the first operand is strictly less than the second, else 0, by long, double or
 * string order per the type field, or by epoch second for timestamps.
 */
package io.lornelix.tree;

import java.time.Instant;
import java.util.List;

public class BoolInf extends OpBool {

	protected long doEvalTimestamp (Instant l1, Instant l2) {
		// Instants within one second are never less than each other.
		return l1.getEpochSecond() < l2.getEpochSecond() ? 1 : 0;
	}

	public long doEvalLong (Line line) {
		switch (type) {
		case LONG:
			return op1.evalLong(line) < op2.evalLong(line) ? 1 : 0;
		case DOUBLE:
			return op1.evalDouble(line) < op2.evalDouble(line) ? 1 : 0;
		default:
			return op1.evalStr(line).compareTo(op2.evalStr(line)) < 0 ? 1 : 0;
		}
	}

	public String getName () {
		return "<";
	}

	@Override
	public void getExpressionsOrRef (List<Tree> refs) {
		refs.add(this);
	}

	public void visit (ConverterVisitor visitor) {
		visitor.visit(this);
	}

}
