/*
 * Returns the weekday number of a timestamp operand through the inherited evalFieldTime helper. It
 * carries low-cardinality and costly analyser hints.
 */
package io.lornelix.tree.func;

import io.lornelix.admin.AnalyserFunctionCostHint;
import io.lornelix.admin.AnalyserFunctionHint;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.FuncDate;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;
import io.lornelix.tree.Tree;

import java.time.DayOfWeek;
import java.time.temporal.TemporalField;
import java.time.temporal.WeekFields;

public class Dayofweek extends FuncDate {

	/**
	 * With Monday as the first day, this field runs from 1 for Monday to 7 for Sunday. The
	 * minimal-days value 4 does not change the day-of-week numbering.
	 */
	private final static TemporalField FIELD = WeekFields.of(DayOfWeek.MONDAY, 4).dayOfWeek();

	public Dayofweek() {
	}

	public Dayofweek(Tree t) {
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
		return evalFieldTime(arg, FIELD);
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}

}
