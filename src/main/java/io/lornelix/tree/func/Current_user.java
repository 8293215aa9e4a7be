/*
 * SQL CURRENT_USER node that returns the user stored on the row's SQL object as a string. It is
 * flagged constant but not cachable, and its long form returns 0.
 */
package io.lornelix.tree.func;

import io.lornelix.collection.Str;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;
import io.lornelix.tree.Tree;

public class Current_user extends FuncTree {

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
		return new Str(line.getSQL().getUser());
	}
	
	@Override
	public boolean isCachable() {
		return false;
	}
	@Override
	public long evalLong(Line line) {
		return 0;
	}

	@Override
	public void getSource(StringBuilder sb, Tree.SourceGeneration generation) {
		// The bare keyword is written without parentheses, so regenerated SQL uses the keyword
		// form.
		sb.append("CURRENT_USER");
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);		
	}

}
