/*
 * Logical NOT as a LONG: it gives 1 when the operand evaluates to 0 and 0 for any other value,
 * including the Long.MIN_VALUE null marker. The Tree constructor fills a new one-element operand
 * array directly.
 */
package io.lornelix.tree.func;

import io.lornelix.admin.AnalyserFunctionCostHint;
import io.lornelix.admin.AnalyserFunctionHint;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;
import io.lornelix.tree.Tree;

public class Not extends FuncTree {

	public Not() {
	}

	public Not(Tree tree) {
		ops = new Tree[1];
		ops[0] = tree;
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
		return ops[0].evalLong(line) == 0 ? 1 : 0;
	}
	
	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}

}
