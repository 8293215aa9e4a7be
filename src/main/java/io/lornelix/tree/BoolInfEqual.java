/*
 * Returns 1 when the first operand is less than or equal to the second, else 0, using long,
 * double, string or epoch-second comparison.
 */
package io.lornelix.tree;

import java.time.Instant;
import java.util.List;

public class BoolInfEqual extends OpBool {

	public BoolInfEqual () {
	}

	/**
	 * Sets only the two operands; the no-argument constructor leaves both for later assignment.
	 */
	public BoolInfEqual (Tree op1, Tree op2) {
		this.op1 = op1;
		this.op2 = op2;
	}

	@Override
	protected long doEvalTimestamp (Instant l1, Instant l2) {
		return l1.getEpochSecond() <= l2.getEpochSecond() ? 1 : 0;
	}

	public long doEvalLong (Line line) {
		switch (type) {
		case LONG:
			return op1.evalLong(line) <= op2.evalLong(line) ? 1 : 0;
		case DOUBLE:
			return op1.evalDouble(line) <= op2.evalDouble(line) ? 1 : 0;
		default:
			// Any type besides LONG and DOUBLE compares the string forms through compareTo.
			return op1.evalStr(line).compareTo(op2.evalStr(line)) <= 0 ? 1 : 0;
		}
	}

	public String getName () {
		return "<=";
	}

	@Override
	public void getExpressionsOrRef (List<Tree> refs) {
		refs.add(this);
	}

	public void visit (ConverterVisitor visitor) {
		visitor.visit(this);
	}

}
