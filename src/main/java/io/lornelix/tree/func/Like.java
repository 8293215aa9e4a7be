package io.lornelix.tree.func;

import io.lornelix.admin.AnalyserFunctionCostHint;
import io.lornelix.admin.AnalyserFunctionHint;
import io.lornelix.collection.Str;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;
import io.lornelix.tree.Tree;

import java.util.regex.Pattern;

public class Like extends FuncTree {

	private Pattern pattern;
	private String spattern;

	public Like() {
	}

	public Like(Str str) {
		if (str != null) {
			spattern = str.toString();
			// Only % is turned into .*, and DOTALL lets it match across line breaks.
			pattern = Pattern.compile(spattern.replace("%", ".*"), Pattern.DOTALL);
		}
	}

	@Override
	public AnalyserFunctionHint getFunctionHint() {
		return AnalyserFunctionHint.LOW_CARDINALITY;
	}

	@Override
	public AnalyserFunctionCostHint getFunctionCostHint() {
		return AnalyserFunctionCostHint.COSTLY;
	}

	public String getPattern() {
		return spattern;
	}

	@Override
	public SQL.Type getType() {
		return SQL.Type.LONG;
	}

	@Override
	public long evalLong(Line line) {
		Pattern pat = pattern;
		// A second operand takes precedence over the constructor pattern and is compiled again for
		// every row.
		if (ops.length > 1) {
			String regexpFromField = ops[1].evalStr(line).toString().replace("%", ".*");
			pat = Pattern.compile(regexpFromField, Pattern.DOTALL);
		}
		// The whole string must match: 1 on a match, otherwise 0.
		return pat.matcher(ops[0].evalStr(line).toString()).matches() ? 1 : 0;
	}

	@Override
	public void getSource(StringBuilder sb, Tree.SourceGeneration generation) {
		sb.append('(');
		ops[0].getSource(sb, generation);
		sb.append(" LIKE ");
		if (ops.length > 1) {
			ops[1].getSource(sb, generation);
		} else {
			// With no second operand, the stored pattern text is written back in single quotes.
			sb.append("'" + spattern + "'");
		}
		sb.append(")");
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
