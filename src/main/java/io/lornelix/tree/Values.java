package io.lornelix.tree;

import io.lornelix.ConvertUtils;
import io.lornelix.Field;
import io.lornelix.collection.Constants;
import io.lornelix.collection.Str;
import io.lornelix.util.TimestampParser;

import java.time.Instant;

/**
 * Line of values
 */
public class Values {

	/**
	 * Each column lives in one typed array per kind. The setters never clear the other arrays, so
	 * when a column is set as more than one kind, each getter's lookup order decides which value
	 * it reads.
	 */
	private final Long[] longValues;
	private final Double[] doubleValues;
	private final Str[] strValues;
	private final Instant[] timeValues;

	/**
	 * Create line of values
	 * @param nbValues number of values in the line
	 */
	public Values(int nbValues) {
		// All four arrays have nbValues slots, so a columnId must be in [0, nbValues) or an
		// ArrayIndexOutOfBoundsException is thrown.
		longValues = new Long[nbValues];
		doubleValues = new Double[nbValues];
		strValues = new Str[nbValues];
		timeValues = new Instant[nbValues];
	}

	/**
	 * set value in given column as LONG
	 * @param columnId
	 * @param value
	 */
	public void setLong(int columnId, long value) {
		longValues[columnId] = value;
	}

	/**
	 * set value in given column as DOUBLE
	 * @param columnId
	 * @param value
	 */
	public void setDouble(int columnId, double value) {
		doubleValues[columnId] = value;
	}

	/**
	 * set value in given column as STRING
	 * @param columnId
	 * @param value
	 */
	public void setStr(int columnId, Str value) {
		strValues[columnId] = value;
	}

	/**
	 * set value in given column as INSTANT(TIMESTAMP/DATE)
	 * @param columnId
	 * @param value
	 */
	public void setInstant(int columnId, Instant value) {
		timeValues[columnId] = value;
	}

	/**
	 * get value in given column as LONG.
	 * In case if the value in column is not in LONG type, the value read will be automatically converted to LONG
	 * @param columnId
	 */
	public long getLong(int columnId) {
		// Lookup order is long, double, string, instant.
		if(longValues[columnId] != null) {
			return longValues[columnId];
		}
		if(doubleValues[columnId] != null) {
			return ConvertUtils.doubleToLong(doubleValues[columnId]);
		}
		if(strValues[columnId] != null) {
			return ConvertUtils.strToLong(strValues[columnId]);
		}
		if(timeValues[columnId] != null) {
			// An instant is read as epoch milliseconds, e.g. 1970-01-01T00:00:01Z gives 1000.
			return timeValues[columnId].toEpochMilli();
		}
		// Long.MIN_VALUE marks a column with no value.
		return Long.MIN_VALUE;
	}

	/**
	 * get value in given column as DOUBLE
	 * @param columnId
	 */
	public double getDouble(int columnId) {
		// Lookup order is double, string, long, instant; NaN marks a column with no value.
		if (doubleValues[columnId] != null) {
			return doubleValues[columnId];
		}
		if (strValues[columnId] != null) {
			return ConvertUtils.strToDouble(strValues[columnId]);
		}
		if (longValues[columnId] != null) {
			return ConvertUtils.longToDouble(longValues[columnId].longValue());
		}
		if(timeValues[columnId] != null) {
			return timeValues[columnId].toEpochMilli();
		}
		return Double.NaN;
	}

	/**
	 * get value in given column as STRING
	 * @param columnId
	 * @param t - column type
	 */
	public Str getStr(int columnId, Field.Type t) {
		if (strValues[columnId] != null) {
			return strValues[columnId];
		}
		if (doubleValues[columnId] != null) {
			return ConvertUtils.doubleToStr(doubleValues[columnId]);
		}
		if (longValues[columnId] != null) {
			return ConvertUtils.longToStr(longValues[columnId]);
		}
		if (timeValues[columnId] != null) {
			// TIMESTAMP columns keep the time part; every other type is formatted as a date.
			if (t == Field.Type.TIMESTAMP) {
				return ConvertUtils.timestampToStr(timeValues[columnId]);
			}
			return ConvertUtils.dateToStr(timeValues[columnId]);
		}
		return Constants.NULL_STR;
	}

	/**
	 * get value in given column as INSTANT(TIMESTAMP/DATE)
	 * @param columnId
	 */
	public Instant getInstant(int columnId) {
		// Lookup order is instant, string, double, long; NULL_INSTANT marks a column with no
		// value.
		if (timeValues[columnId] != null) {
			return timeValues[columnId];
		}
		if (strValues[columnId] != null) {
			return TimestampParser.turnToInstant(strValues[columnId].toString());
		}
		if (doubleValues[columnId] != null) {
			return ConvertUtils.convertTimestamp(doubleValues[columnId].doubleValue());
		}
		if (longValues[columnId] != null) {
			return ConvertUtils.convertTimestamp(longValues[columnId].longValue());
		}
		return Constants.NULL_INSTANT;
	}

}
