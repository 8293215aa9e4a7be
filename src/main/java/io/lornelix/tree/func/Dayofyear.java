/*
 * Returns the day of the year, 1 to 366, for a timestamp operand through the inherited
 * evalFieldTime helper. It carries low-cardinality and costly analyser hints.
 */
package io.lornelix.tree.func;

import io.lornelix.admin.AnalyserFunctionCostHint;
import io.lornelix.admin.AnalyserFunctionHint;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.FuncDate;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;
import io.lornelix.tree.Tree;

import java.time.temporal.ChronoField;

public class Dayofyear extends FuncDate {

	public Dayofyear() {
	}

	public Dayofyear(Tree t) {
		setOperand(0, t);
	}

	@Override
	public AnalyserFunctionHint getFunctionHint() {
		return AnalyserFunctionHint.LOW_CARDINALITY;
	}

	@Override
	public AnalyserFunctionCostHint getFunctionCostHint() {
		return AnalyserFunctionCostHint.COSTLY;
	}

	@Override
	public SQL.Type getType() {
		return SQL.Type.LONG;
	}

	@Override
	public long evalLong(Line arg) {
		// For example, February 1 gives 32 and December 31 of a leap year gives 366.
		return evalFieldTime(arg, ChronoField.DAY_OF_YEAR);
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}

}
