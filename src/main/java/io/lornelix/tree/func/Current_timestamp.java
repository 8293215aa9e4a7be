/*
 * SQL CURRENT_TIMESTAMP node whose value is the statement start time from
 * line.getSQL().getStart(). evalStr formats it with DATE_TIME_WITH_MS_FORMAT, keeping
 * milliseconds. evalLong and evalTimestamp read it in the system default zone to give epoch
 * milliseconds and an Instant. It is flagged constant but not cachable.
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

public class Current_timestamp extends FuncDate {
	
	
	@Override
	public boolean isConstant() {
		return true;
	}
	
	@Override
	public SQL.Type getType() {
		return SQL.Type.STRING;
	}
	@Override
	public Str evalStr(Line line) {
		LocalDateTime start = line.getSQL().getStart();
		return new Str(DATE_TIME_WITH_MS_FORMAT.format(start));
	}
	
	@Override
	public boolean isCachable() {
		return false;
	}
	
	@Override
	public long evalLong(Line line) {
		LocalDateTime start = line.getSQL().getStart();
		// Epoch milliseconds come from the start time read in the JVM default zone, not
		// Constants.DEFAULT_ZONE.
		return start.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}
	@Override
	public Instant evalTimestamp(Line line) {
		LocalDateTime start = line.getSQL().getStart();
		return start.atZone(ZoneId.systemDefault()).toInstant();
	}
	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);		
	}
}
