/*
 * Gives the month number, 1 to 12, of a timestamp operand as a LONG, read in
 * Constants.DEFAULT_ZONE. Long.MIN_VALUE stands for null. The Tree constructor sets operand 0
 * directly. An instant near a month boundary can change month depending on that zone.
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

public class Month extends FuncTree {

	public Month() {
	}

	public Month(Tree tree) {
		setOperand(0, tree);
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
	public long evalLong(Line line) {
		try {
			Instant t = ops[0].evalTimestamp(line);
			// The null instant is detected by identity against the shared Constants.NULL_INSTANT
			// sentinel, not by equals.
			if (t == Constants.NULL_INSTANT) {
				return Long.MIN_VALUE;
			}
			return t.atZone(Constants.DEFAULT_ZONE).getMonthValue();
		} catch (Exception e) { // function calculation error
			return Long.MIN_VALUE;
		}
	}
	
	
	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}

}
