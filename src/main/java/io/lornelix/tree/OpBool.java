/*
 * OpBool is the base of binary boolean operators, whose result is a LONG computed by the subclass.
 * evalLong routes to doEvalTimestamp when the comparison involves dates and to doEvalLong
 * otherwise. getSource renders the operands around getName() inside parentheses.
 */
package io.lornelix.tree;

import io.lornelix.Field;
import io.lornelix.collection.Constants;

import java.time.Instant;

public abstract class OpBool extends OpTree {

	/**
	 * Cached result of isDateComparison; null until the first call, so the operand types are
	 * inspected only once.
	 */
	private Boolean isDateComparaison = null;
	
	@Override
	public SQL.Type getType() {
		return SQL.Type.LONG;
	}
	
	@Override
	public Field.Type getFieldType() {
		return Field.Type.INT;
	}
	
	/**
	 * A comparison counts as a date comparison when one operand is DATE or TIMESTAMP and the other
	 * is too or is a constant. Example: a DATE column against a string constant gives true, while
	 * a DATE column against a non-constant LONG column gives false.
	 */
	protected boolean isDateComparison() {
		if (isDateComparaison != null) return isDateComparaison;
		boolean op1date = op1.getFieldType() == Field.Type.DATE || op1.getFieldType() == Field.Type.TIMESTAMP;
		boolean op2date = op2.getFieldType() == Field.Type.DATE || op2.getFieldType() == Field.Type.TIMESTAMP;
		if (op1date && (op2date || op2.isConstant())) {
			isDateComparaison = true;
			return isDateComparaison;
		}
		if (op2date && (op1date || op1.isConstant())) { 
			isDateComparaison = true;
			return isDateComparaison;
		}
		isDateComparaison = false;
		return isDateComparaison;
	}
	
	@Override
	public long evalLong(Line line) {
		if (isDateComparison()) {
			Instant l1 = op1.evalTimestamp(line);
			Instant l2 = op2.evalTimestamp(line);
			// Both sides null defer to doNullEquals, which yields 0 here; exactly one null side
			// yields 0 without calling the subclass.
			if (Constants.isNullValue(l2) && Constants.isNullValue(l1)) {
				return doNullEquals();
			} else if (Constants.isNullValue(l2) || Constants.isNullValue(l1)) {
				return 0;
			} else {
				return doEvalTimestamp(l1, l2);
			}
		} else {
			return doEvalLong(line);
		}
	}
	
	public long doNullEquals() {
		return 0;
	}

	protected abstract long doEvalLong(Line line);
	protected abstract long doEvalTimestamp(Instant d1, Instant d2);
	
	@Override
	public void getSource(StringBuilder sb, Tree.SourceGeneration generation) {
		sb.append('(');
		if (op1 != null) {
			op1.getSource(sb, generation);
		}
		sb.append(getName());
		if (op2 != null) {
			op2.getSource(sb, generation);
		}
		sb.append(')');
	};

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
