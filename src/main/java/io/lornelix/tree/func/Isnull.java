/*
 * Tests whether the operand holds the null marker for its type and returns getIsNull() or
 * getIsNotNull(), hooks that subclasses override to invert the answer. On the first evaluation the
 * operand's SQL type and whether it is a date or timestamp column are detected and cached.
 */
package io.lornelix.tree.func;

import io.lornelix.Field;
import io.lornelix.admin.AnalyserFunctionCostHint;
import io.lornelix.admin.AnalyserFunctionHint;
import io.lornelix.collection.Constants;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.Line;
import io.lornelix.tree.RefTree;
import io.lornelix.tree.SQL;
import io.lornelix.tree.Tree;

public class Isnull extends FuncTree {

	private SQL.Type typeIn;
	private boolean isDateTime = false;

	@Override
	public AnalyserFunctionHint getFunctionHint() {
		return AnalyserFunctionHint.LOW_CARDINALITY;
	}

	@Override
	public AnalyserFunctionCostHint getFunctionCostHint() {
		return AnalyserFunctionCostHint.CHEAP;
	}

	@Override
	public SQL.Type getType() {
		return SQL.Type.LONG;
	}

	/**
	 * Only a RefTree counts here, so a computed timestamp expression is checked by its SQL type
	 * instead.
	 */
	private boolean isDateTime(Tree t) {
		if (!(t instanceof RefTree)) {
			return false;
		}
		Field.Type typ = ((RefTree) t).getFieldType();
		return typ == null ? false : (typ == Field.Type.DATE || typ == Field.Type.TIMESTAMP);
	}

	@Override
	public long evalLong(Line arg) {
		Tree tree = ops[0];
		if (typeIn == null) {
			typeIn = tree.getType();
			isDateTime = isDateTime(tree);
		}
		if (isDateTime) {
			return Constants.isNullValue(tree.evalTimestamp(arg)) ? getIsNull() : getIsNotNull();
		} else {
			switch (typeIn) {
			case LONG:
				return Constants.isNullValue(tree.evalLong(arg)) ? getIsNull() : getIsNotNull();
			case DOUBLE:
				return Constants.isNullValue(tree.evalDouble(arg)) ? getIsNull() : getIsNotNull();
			case STRING:
				return Constants.isNullValue(tree.evalStr(arg)) ? getIsNull() : getIsNotNull();
			default:
				// Types other than LONG, DOUBLE and STRING return 0 whichever subclass is
				// evaluating.
				return 0L;
			}
		}
	}

	/**
	 * These package-private hooks are overridden by Isnotnull.
	 */
	long getIsNull() {
		return 1L;
	}

	long getIsNotNull() {
		return 0L;
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
