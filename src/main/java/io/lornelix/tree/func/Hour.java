/*
 * Returns the hour of day, 0 to 23, of a time operand through the inherited FuncTime helper. It
 * carries low-cardinality and costly analyser hints for the analyser.
 */
package io.lornelix.tree.func;

import io.lornelix.admin.AnalyserFunctionCostHint;
import io.lornelix.admin.AnalyserFunctionHint;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.FuncTime;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;
import io.lornelix.tree.Tree;

import java.time.temporal.ChronoField;

public class Hour extends FuncTime {

	public Hour() {
	}

	public Hour(Tree t) {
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
		// Calls the FuncTime overload that takes a ChronoField, so this is not a recursive call.
		return evalLong(arg, ChronoField.HOUR_OF_DAY);
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}

}
