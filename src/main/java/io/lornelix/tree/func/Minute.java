/*
 * Gives the minute of the hour, 0 to 59, of a time operand as a LONG. It relies on FuncTime's
 * evalLong(line, field) to read and convert the value. The hints mark the result as
 * low-cardinality and its computation as costly. The Tree constructor sets operand 0 directly so
 * the node can be built in code.
 */
package io.lornelix.tree.func;

import io.lornelix.admin.AnalyserFunctionCostHint;
import io.lornelix.admin.AnalyserFunctionHint;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.FuncTime;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;
import io.lornelix.tree.Tree;

import java.time.temporal.ChronoField;

public class Minute extends FuncTime {

	public Minute() {
	}

	public Minute(Tree tree) {
		setOperand(0, tree);
	}

	@Override
	public AnalyserFunctionHint getFunctionHint() {
		return AnalyserFunctionHint.LOW_CARDINALITY;
	}

	@Override
	public AnalyserFunctionCostHint getFunctionCostHint() {
		return AnalyserFunctionCostHint.COSTLY;
	}

	@Override
	public SQL.Type getType() {
		return SQL.Type.LONG;
	}

	@Override
	public long evalLong(Line line) {
		return evalLong(line, ChronoField.MINUTE_OF_HOUR);
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}

}
