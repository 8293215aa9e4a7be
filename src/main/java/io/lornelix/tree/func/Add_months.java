/*
 * SQL ADD_MONTHS node. It reads a timestamp from the first operand and shifts it by the second
 * operand's month count in Constants.DEFAULT_ZONE. It then formats the result as a string with
 * DATE_FORMAT, or with the pattern given by an optional third operand. A null timestamp or any
 * failure yields Constants.NULL_STR.
 */
package io.lornelix.tree.func;

import io.lornelix.collection.Constants;
import io.lornelix.collection.Str;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.FuncDate;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

public class Add_months extends FuncDate {
	
	@Override
	public SQL.Type getType() {
		return SQL.Type.STRING;
	}
	
	@Override
	public Str evalStr(Line line) {
		try{
			Instant i = ops[0].evalTimestamp(line);
			if(Constants.isNullValue(i))
				return Constants.NULL_STR;
			// The count is narrowed to int, so values beyond the int range wrap.
			int toAdd = (int)ops[1].evalLong(line);
			// Adding months clamps to the last valid day of the month, e.g. January 31 plus 1
			// month gives February 28 or 29.
			ZonedDateTime computedDate = i.atZone(Constants.DEFAULT_ZONE).plus(toAdd,ChronoUnit.MONTHS);
			DateTimeFormatter formatter = DATE_FORMAT;
			if (ops.length > 2) {
				String outputFormat = ops[2].evalStr(line).toString();
				formatter = DateTimeFormatter.ofPattern(outputFormat);
			}
			return new Str(formatter.format(computedDate));
		}
		catch(Exception e){
			return Constants.NULL_STR;
		}
	}
	@Override
	public long evalLong(Line line) {		
		return 0;
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);		
	}

}
