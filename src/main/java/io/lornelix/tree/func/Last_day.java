/*
 * Returns the number of the last day of the month that contains a timestamp operand, evaluated in
 * Constants.DEFAULT_ZONE. For February this is 28 or 29.
 */
package io.lornelix.tree.func;

import io.lornelix.admin.AnalyserFunctionCostHint;
import io.lornelix.admin.AnalyserFunctionHint;
import io.lornelix.collection.Constants;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.FuncDate;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;

import java.time.Instant;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAdjusters;

public class Last_day extends FuncDate {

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
		try {
			Instant i = ops[0].evalTimestamp(arg);
			// A null timestamp and any exception both yield Long.MIN_VALUE, the long null marker.
			if (Constants.isNullValue(i)) {
				return Long.MIN_VALUE;
			}
			// Moves to the month's last day and then reads its day of month, so any timestamp in
			// April yields 30.
			return i.atZone(Constants.DEFAULT_ZONE).with(TemporalAdjusters.lastDayOfMonth())
					.get(ChronoField.DAY_OF_MONTH);
		} catch (Exception ex) {
			// Ignore
		}

		return Long.MIN_VALUE;
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}

}
