/*
 * Extracts the day of the month from a timestamp operand as a long, read in
 * Constants.DEFAULT_ZONE. A null timestamp or any exception yields Long.MIN_VALUE, the long null
 * marker these functions use.
 */
package io.lornelix.tree.func;

import io.lornelix.admin.AnalyserFunctionCostHint;
import io.lornelix.admin.AnalyserFunctionHint;
import io.lornelix.collection.Constants;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;
import io.lornelix.tree.Tree;

import java.time.Instant;

public class Day extends FuncTree {

	public Day() {
	}

	public Day(Tree t) {
		setOperand(0, t);
	}

	@Override
	public AnalyserFunctionHint getFunctionHint() {
		return AnalyserFunctionHint.LOW_CARDINALITY;
	}

	@Override
	public AnalyserFunctionCostHint getFunctionCostHint() {
		return AnalyserFunctionCostHint.CHEAP;
	}

	@Override
	public SQL.Type getType() {
		return SQL.Type.LONG;
	}

	@Override
	public long evalLong(Line arg) {
		try {
			Instant t = ops[0].evalTimestamp(arg);
			// This is an identity comparison against the shared null instant, not an equals check.
			if (t == Constants.NULL_INSTANT)
				return Long.MIN_VALUE;
			// The instant is converted to the default zone first, so near midnight the day can
			// differ from the UTC date.
			return t.atZone(Constants.DEFAULT_ZONE).getDayOfMonth();
		} catch (Exception ex) {
			// ignore
		}
		return Long.MIN_VALUE;
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}

}
