/*
 * SQL DATE_FORMAT node: it builds a SimpleDateFormat from the second operand's pattern, then
 * formats the first operand's timestamp with it. An invalid pattern returns ValStr.NULL. A null
 * timestamp or any other exception returns Constants.NULL_STR.
 */
package io.lornelix.tree.func;

import io.lornelix.collection.Constants;
import io.lornelix.collection.Str;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.FuncDate;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;
import io.lornelix.tree.ValStr;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;

public class Date_format extends FuncDate {
	
	@Override
	public SQL.Type getType() {
		return SQL.Type.STRING;
	}
	
	@Override
	public Str evalStr(Line line) {
		try{
			String fmt = ops[1].evalStr(line).toString();
			SimpleDateFormat formatter;
			// The pattern is parsed before the timestamp is evaluated, so an invalid pattern
			// returns without reading the first operand.
			try{
				formatter = new SimpleDateFormat(fmt);
			}
			catch (IllegalArgumentException e){
				//the format is wrong
				return ValStr.NULL;
			}
			
			Instant t = ops[0].evalTimestamp(line);
			if(Constants.isNullValue(t))
				return Constants.NULL_STR;
			// A newly built SimpleDateFormat formats in the JVM default time zone.
			String s=formatter.format(Date.from(t));
			return new Str(s);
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
