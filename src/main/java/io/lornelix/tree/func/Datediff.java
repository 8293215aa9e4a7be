/*
 * SQL DATEDIFF node that returns end minus start in whole days, where the first operand is the end
 * and the second the start. Both are truncated to midnight in Constants.DEFAULT_ZONE before
 * counting, so the time of day is ignored. For example, 2024-03-02 01:00 minus 2024-03-01 23:00
 * gives 1.
 */
package io.lornelix.tree.func;

import io.lornelix.collection.Constants;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.FuncDate;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

public class Datediff extends FuncDate {

	@Override
	public SQL.Type getType() {
		return SQL.Type.LONG;
	}

	@Override
	public long evalLong(Line line) {
		try{
			Instant end = ops[0].evalTimestamp(line);
			Instant start = ops[1].evalTimestamp(line);
			// A null timestamp on either side, like any exception below, returns the long null
			// marker Long.MIN_VALUE.
			if(Constants.isNullValue(end) || Constants.isNullValue(start))
				return Long.MIN_VALUE;
			else{
				// Days are counted from start to end, so an end earlier than the start gives a
				// negative result.
				return ChronoUnit.DAYS.between(
						start.atZone(Constants.DEFAULT_ZONE).truncatedTo(ChronoUnit.DAYS), 
						end.atZone(Constants.DEFAULT_ZONE).truncatedTo(ChronoUnit.DAYS));
			}
		}
		catch(Exception e){
			return Long.MIN_VALUE;
		}
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);		
	}
}
