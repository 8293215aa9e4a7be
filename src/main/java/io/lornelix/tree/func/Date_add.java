/*
 * SQL DATE_ADD node. compute reads a timestamp and a day count, negates the count when isAdd is
 * false (the hook Date_sub overrides), and adds whole days. evalLong returns epoch milliseconds
 * and evalStr a date string via TimestampParser. On any exception they return Long.MIN_VALUE or
 * Constants.NULL_STR.
 */
package io.lornelix.tree.func;

import io.lornelix.collection.Constants;
import io.lornelix.collection.Str;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.FuncDate;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;
import io.lornelix.util.TimestampParser;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

public class Date_add extends FuncDate {

	@Override
	public SQL.Type getType() {
		return SQL.Type.STRING;
	}
	

	protected boolean isAdd() {
		return true;
	}

	@Override
	public long evalLong(Line line) {
		try{
			Instant t = compute(line);
			return t.toEpochMilli();
		}
		catch(Exception e){
			return Long.MIN_VALUE;
		}
	}
	
	private Instant compute(Line line) {
		Instant t = ops[0].evalTimestamp(line);
		// The count is narrowed to int; for example 5 stays 5, and becomes -5 when isAdd is false.
		int days = (int)ops[1].evalLong(line);
		if(!isAdd())
			days = -days;
		// Instant.plus with DAYS adds exact 86,400-second days, with no time-zone or
		// daylight-saving adjustment.
		return t.plus(days, ChronoUnit.DAYS);
	}
	
	@Override
	public Str evalStr(Line line) {
		try{
			Instant t = compute(line);
			return new Str(TimestampParser.formatDate(t));
		}
		catch(Exception e){
			return Constants.NULL_STR;
		}
	}
	
	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);		
	}
}
