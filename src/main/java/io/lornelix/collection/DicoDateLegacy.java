/*
 * Stores dates in the long dictionary as epoch milliseconds. Text is parsed with TimestampParser
 * on the way in and formatted back with it on the way out. The null sentinel instant yields the
 * "NULL" Str.
 */
package io.lornelix.collection;

import io.lornelix.util.TimestampParser;

import java.time.Instant;

public class DicoDateLegacy extends DicoLongLegacy {

	public DicoDateLegacy(int capacity) {
		super(capacity);
	}
	
	public DicoDateLegacy() {
		super();
	}
	
	@Override
    public AbstractDico doCopy() {
		DicoDateLegacy l = new DicoDateLegacy(16);
    	l.copy(this);
    	return l;
    }
	
	@Override
	public Str getStr(int id) {
		Instant l = getTimestamp(id);
		if (l == Constants.NULL_INSTANT) return Constants.NULL_STR;
		return new Str(TimestampParser.formatDate(l));
	}
	
	@Override
	public long fromStr(Str sword) {
		// Any exception while parsing or converting maps the input to `NULL_LONG` instead of
		// propagating.
		try {
			Instant t = TimestampParser.turnToInstant(sword.toString());
			return t.toEpochMilli();
		} catch (Exception exc) {
			return Constants.NULL_LONG;
		}
	}
	
	@Override
    public long fromString(String sword) {
		try {
			Instant t = TimestampParser.turnToInstant(sword);
			return t.toEpochMilli();
		} catch (Exception exc) {
			return Constants.NULL_LONG;
		}
	}
}
