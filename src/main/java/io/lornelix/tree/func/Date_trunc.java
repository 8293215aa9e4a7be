/*
 * SQL DATE_TRUNC node: the first operand names a unit and the second gives a timestamp. trunc maps
 * the unit case-insensitively to Truncations, and truncDate cuts the date-time in
 * Constants.DEFAULT_ZONE down to that unit. format then renders units from YEAR to DAY as a date
 * string and HOUR or finer as a date-time string. An unknown unit, a null truncated value or any
 * exception gives ValStr.NULL, while a null timestamp gives Constants.NULL_STR.
 */
package io.lornelix.tree.func;

import io.lornelix.collection.Constants;
import io.lornelix.collection.Str;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.FuncDate;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;
import io.lornelix.tree.Tree;
import io.lornelix.tree.ValStr;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.Temporal;
import java.time.temporal.TemporalAdjusters;

public class Date_trunc extends FuncDate {
	/**
	 * Declaration order matters, because format compares ordinals against DAY; a new unit must sit
	 * on the correct side of DAY.
	 */
	public enum Truncations {
		YEAR, QUARTER, MONTH, WEEK, DAY, HOUR, MINUTE, SECOND, MILLISECOND
	}

	@Override
	public SQL.Type getType() {
		return SQL.Type.STRING;
	}
	
	@Override
	public void getSource(StringBuilder sb, Tree.SourceGeneration generation) {
		sb.append(getName());
		sb.append('(');
		// The unit operand is emitted through getSourceLowerCase, while the timestamp operand uses
		// normal source generation.
		ops[0].getSourceLowerCase(sb, generation.getFromtableName());
		sb.append(',');
		ops[1].getSource(sb, generation);		
		sb.append(')');		
	}

	@Override
	public Str evalStr(Line line) {
		String truncation = ops[0].evalStr(line).toString();
		Instant t = ops[1].evalTimestamp(line);
		if(Constants.isNullValue(t))
			return Constants.NULL_STR;
		return trunc(t, truncation);
	}

	protected Str trunc(Instant t, String truncation) {
		try{
			// valueOf throws for an unknown name such as "decade", and the catch turns that into
			// ValStr.NULL.
			Truncations trunc = Truncations.valueOf(truncation.toUpperCase());
			Temporal computedValue = truncDate(t.atZone(Constants.DEFAULT_ZONE).toLocalDateTime(),trunc);
			if(computedValue==null)
				return ValStr.NULL;
			return new Str(format(trunc, computedValue));
		}
		catch(Exception e){
			return ValStr.NULL;
		}
	}

	private String format(Truncations trunc, Temporal val) {
		// DAY and coarser units always truncate to midnight, so only the date part is written.
		if(trunc.ordinal() <= Truncations.DAY.ordinal())
			return DATE_FORMAT.format(val);
		else
			return DATE_TIME_FORMAT.format(val);
	}

	private Temporal truncDate(LocalDateTime dt, Truncations t) {
		switch (t) {
		case YEAR:
			return dt.with(TemporalAdjusters.firstDayOfYear()).truncatedTo(ChronoUnit.DAYS);
		case MONTH:
			return dt.with(TemporalAdjusters.firstDayOfMonth()).truncatedTo(ChronoUnit.DAYS);
		case QUARTER:
			// Example: 2024-05-17 10:30 moves to April, the first month of Q2, then to April 1,
			// then to midnight, giving 2024-04-01.
			return dt.with(dt.getMonth().firstMonthOfQuarter()).with(TemporalAdjusters.firstDayOfMonth()).truncatedTo(ChronoUnit.DAYS);
		case WEEK:
			// Weeks start on Monday and a Monday keeps its own date; for example, Sunday
			// 2024-05-19 becomes 2024-05-13.
			return dt.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).truncatedTo(ChronoUnit.DAYS);		
		case DAY:
			return dt.truncatedTo(ChronoUnit.DAYS);
		case HOUR:
			return dt.truncatedTo(ChronoUnit.HOURS);
		case MINUTE:
			return dt.truncatedTo(ChronoUnit.MINUTES);
		case SECOND:
			return dt.truncatedTo(ChronoUnit.SECONDS);
		case MILLISECOND:
			return dt.truncatedTo(ChronoUnit.MILLIS);
		// A constant without a case would be returned unchanged; every current constant has a
		// case.
		default:
			return dt;
		}
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}

}
