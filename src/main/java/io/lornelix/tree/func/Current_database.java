/*
 * SQL CURRENT_DATABASE node. It returns the name of the current schema, which Schemas looks up by
 * the Hive session id of the row's SQL object. It is flagged constant but not cachable, since its
 * value depends on the session at evaluation time. The long form returns 0.
 */
package io.lornelix.tree.func;

import io.lornelix.Schemas;
import io.lornelix.collection.Str;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;

public class Current_database extends FuncTree {

	@Override
	public boolean isConstant() {
		return true;
	}
	
	@Override
	public long evalLong(Line line) {
		return 0;
	}

	@Override
	public Str evalStr(Line line) {
		return new Str(Schemas.getCurrentSchemaForSession(line.getSQL().getHiveSessionId()).getName());
	}
	
	@Override
	public boolean isCachable() {
		return false;
	}

	@Override
	public SQL.Type getType() {
		return SQL.Type.STRING;
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
