/*
 * Computes the months from the second timestamp to the first as a DOUBLE, reading both in
 * Constants.DEFAULT_ZONE. The result is negative when the end is earlier than the start. Null
 * inputs and any failure give Long.MIN_VALUE cast to double.
 */
package io.lornelix.tree.func;

import io.lornelix.admin.AnalyserFunctionCostHint;
import io.lornelix.admin.AnalyserFunctionHint;
import io.lornelix.collection.Constants;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.FuncDate;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.Period;

public class Months_between extends FuncDate {

	/**
	 * A fixed 31-day month: 31 × 86,400 = 2,678,400 seconds.
	 */
	private static final double SECONDS_IN_MONTH = 31 * 24 * 60 * 60;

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
		return SQL.Type.DOUBLE;
	}

	@Override
	public double evalDouble(Line line) {
		try {
			Instant end = ops[0].evalTimestamp(line);
			Instant start = ops[1].evalTimestamp(line);
			if (Constants.isNullValue(end) || Constants.isNullValue(start)) {
				return (double) Long.MIN_VALUE;
			}

			LocalDateTime endDate = end.atZone(Constants.DEFAULT_ZONE).toLocalDateTime();
			LocalDateTime startDate = start.atZone(Constants.DEFAULT_ZONE).toLocalDateTime();

			Period period = Period.between(startDate.toLocalDate(), endDate.toLocalDate());
			// Only the calendar dates are compared here, so Jan 15 08:00 to Mar 15 20:00 is an
			// exact 0y2m0d and gives 2 with the times ignored.
			if (period.getDays() == 0) {
				return period.getYears() * 12 + period.getMonths();
			}

			// Otherwise the exact duration is scaled by the 31-day month. Jan 1 to Jan 16 is
			// 1,296,000 s, which gives about 0.4839.
			double seconds = Duration.between(startDate, endDate).getSeconds();

			return seconds / SECONDS_IN_MONTH;
		} catch (Exception e) { // function calculation error
			return (double) Long.MIN_VALUE;
		}
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
