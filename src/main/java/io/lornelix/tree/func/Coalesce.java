/*
 * SQL COALESCE node that scans its operands in order and returns the first value that is not null,
 * typing itself by the first operand. Each evaluation form uses its own null marker:
 * Long.MIN_VALUE for longs, NaN for doubles and ValStr.NULL for strings. It returns that marker
 * when every operand yields it.
 */
package io.lornelix.tree.func;

import io.lornelix.collection.Str;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;
import io.lornelix.tree.Tree;
import io.lornelix.tree.ValStr;

public class Coalesce extends FuncTree {

	@Override
	public SQL.Type getType() {
		// Only the first operand decides the type, so a null literal in first place determines the
		// reported type.
		return ops[0].getType();
	}

	@Override
	public long evalLong(Line line) {
		for (Tree op : ops)
		{
			// Operands after the first non-null one are not evaluated for this row.
			final long val = op.evalLong(line);
			if (val != Long.MIN_VALUE)
			{
				return val;
			}
		}
		return Long.MIN_VALUE;
	}

	@Override
	public double evalDouble(Line line) {
		for (Tree op : ops)
		{
			final double val = op.evalDouble(line);
			if (!Double.isNaN(val))
			{
				return val;
			}
		}
		return Double.NaN;
	}

	@Override
	public Str evalStr(Line line) {
		for (Tree op: ops)
		{
			final Str str = op.evalStr(line);
			if (!str.equals(ValStr.NULL))
			{
				return str;
			}
		}
		return ValStr.NULL;
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);		
	}

}
