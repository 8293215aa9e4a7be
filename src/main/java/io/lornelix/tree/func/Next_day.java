/*
 * Finds the first date strictly after a timestamp that falls on a named weekday, working in
 * Constants.DEFAULT_ZONE. compute does the shared work for evalStr, which formats the result with
 * TimestampParser.DATE_FMT, and for evalTimestamp, which returns the instant. A null input, an
 * unknown day name or any exception gives the null sentinel of the requested kind. The DayOfWeek
 * enum resolves two-letter, three-letter and full names without regard to case.
 */
package io.lornelix.tree.func;

import io.lornelix.admin.AnalyserFunctionCostHint;
import io.lornelix.admin.AnalyserFunctionHint;
import io.lornelix.collection.Constants;
import io.lornelix.collection.Str;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.FuncDate;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;
import io.lornelix.tree.Tree;
import io.lornelix.util.TimestampParser;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;

public class Next_day extends FuncDate {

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
		return SQL.Type.STRING;
	}

	/**
	 * Returns null when the timestamp is null or the day name is unknown, so both callers can map
	 * null to their own sentinel.
	 */
	private ZonedDateTime compute(Line line) {
		Instant i = ops[0].evalTimestamp(line);
		if (Constants.isNullValue(i)) {
			return null;
		}
		String sdayOfWeek = ops[1].evalStr(line).toString();
		ZonedDateTime zdt = i.atZone(Constants.DEFAULT_ZONE);
		int dayOfWeek = getIntDayOfWeek(sdayOfWeek);
		if (dayOfWeek == -1) {
			return null;
		}
		int currDayOfWeek = zdt.get(ChronoField.DAY_OF_WEEK);
		int daysToAdd;
		// daysToAdd is always between 1 and 7. Wednesday (3) to Friday (5) adds 2, Friday to
		// Wednesday adds 7 − 5 + 3 = 5, and Friday to Friday adds a full 7.
		if (currDayOfWeek < dayOfWeek) {
			daysToAdd = dayOfWeek - currDayOfWeek;
		} else {
			daysToAdd = 7 - currDayOfWeek + dayOfWeek;
		}
		// Whole days are added to the zoned value, so the time of day carries over to the result.
		return zdt.plus(daysToAdd, ChronoUnit.DAYS);
	}

	@Override
	public Str evalStr(Line line) {
		try {
			ZonedDateTime newDate = compute(line);
			if (newDate == null) {
				return Constants.NULL_STR;
			}
			return new Str(TimestampParser.DATE_FMT.format(newDate));
		} catch (Exception e) { // function calculation error
			return Constants.NULL_STR;
		}
	}

	@Override
	public Instant evalTimestamp(Line line) {
		try {
			ZonedDateTime newDate = compute(line);
			if (newDate == null) {
				return Constants.NULL_INSTANT;
			}
			return newDate.toInstant();
		} catch (Exception e) { // function calculation error
			return Constants.NULL_INSTANT;
		}
	}

	@Override
	public void getSource(StringBuilder sb, Tree.SourceGeneration generation) {
		sb.append(getName());
		sb.append('(');
		ops[0].getSource(sb, generation);
		sb.append(',');
		// The day-name operand is written out in lowercase, with the from-table name passed along.
		ops[1].getSourceLowerCase(sb, generation.getFromtableName());
		sb.append(')');
	}

	/**
	 * Maps a day name to its ISO number, 1 for Monday through 7 for Sunday, or -1 when the name is
	 * unknown or null.
	 */
	public static int getIntDayOfWeek(String dayOfWeek) {
		DayOfWeek dow = getDayOfWeek(dayOfWeek);
		return dow != null ? dow.getDayoFWeek().getValue() : -1;
	}

	/**
	 * Gives the upper-case full name, such as "TUESDAY" for "tu", or null when the name is not
	 * recognised.
	 */
	public static String getStringDayOfWeek(String dayOfWeek) {
		DayOfWeek dow = getDayOfWeek(dayOfWeek);
		return dow != null ? dow.getFullName() : null;
	}

	private static DayOfWeek getDayOfWeek(String dayOfWeek) {
		if (dayOfWeek == null) {
			return null;
		}
		// The constants are checked in declaration order and the first match is used.
		for (DayOfWeek dow : DayOfWeek.values()) {
			if (dow.matches(dayOfWeek)) {
				return dow;
			}
		}
		return null;
	}

	/**
	 * Each constant holds its two-letter, three-letter and full spellings together with the
	 * matching java.time day.
	 */
	public enum DayOfWeek {
		MON("MO", "MON", "MONDAY", java.time.DayOfWeek.MONDAY),
		TUE("TU", "TUE", "TUESDAY", java.time.DayOfWeek.TUESDAY),
		WED("WE", "WED", "WEDNESDAY", java.time.DayOfWeek.WEDNESDAY),
		THU("TH", "THU", "THURSDAY", java.time.DayOfWeek.THURSDAY),
		FRI("FR", "FRI", "FRIDAY", java.time.DayOfWeek.FRIDAY),
		SAT("SA", "SAT", "SATURDAY", java.time.DayOfWeek.SATURDAY),
		SUN("SU", "SUN", "SUNDAY", java.time.DayOfWeek.SUNDAY);

		private final String name2;
		private final String name3;
		private final String fullName;
		private final java.time.DayOfWeek dow;

		private DayOfWeek(String name2, String name3, String fullName, java.time.DayOfWeek dow) {
			this.name2 = name2;
			this.name3 = name3;
			this.fullName = fullName;
			this.dow = dow;
		}

		public String getFullName() {
			return fullName;
		}

		public java.time.DayOfWeek getDayoFWeek() {
			return dow;
		}

		/**
		 * The input's length chooses which spelling is compared, so "Tu" and "tue" both match TUE,
		 * but a four-letter "Tues" is compared with full names and matches none.
		 */
		public boolean matches(String dayOfWeek) {
			if (dayOfWeek.length() == 2) {
				return name2.equalsIgnoreCase(dayOfWeek);
			} else if (dayOfWeek.length() == 3) {
				return name3.equalsIgnoreCase(dayOfWeek);
			} else {
				return fullName.equalsIgnoreCase(dayOfWeek);
			}
		}
	}
	
	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
