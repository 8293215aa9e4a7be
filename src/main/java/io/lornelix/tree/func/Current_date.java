/*
 * SQL CURRENT_DATE node whose value is the statement start time from line.getSQL().getStart().
 * evalStr formats that LocalDateTime with DATE_FORMAT. evalLong and evalTimestamp read it in the
 * system default zone to give epoch milliseconds and an Instant. It is flagged constant but not
 * cachable.
 */
package io.lornelix.tree.func;

import io.lornelix.collection.Str;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.FuncDate;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;

public class Current_date extends FuncDate{

	@Override
	public boolean isConstant() {
		return true;
	}
	
	@Override
	public SQL.Type getType() {
		return SQL.Type.STRING;
	}
	
	@Override
	public boolean isCachable() {
		return false;
	}
	@Override
	public Str evalStr(Line line) {
		LocalDateTime start = line.getSQL().getStart();
		return new Str(DATE_FORMAT.format(start));
	}
	
	@Override
	public long evalLong(Line line) {
		LocalDateTime start = line.getSQL().getStart();
		// This uses ZoneId.systemDefault(), whereas Add_months, Date_trunc and Datediff use
		// Constants.DEFAULT_ZONE. The epoch value therefore follows the JVM zone setting.
		return start.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}
	
	@Override
	public Instant evalTimestamp(Line line){
		LocalDateTime start = line.getSQL().getStart();
		return start.atZone(ZoneId.systemDefault()).toInstant();
	}
	
	@Override
	public void visit(ConverterVisitor visitor) {		
		visitor.visit(this);
	}
}
