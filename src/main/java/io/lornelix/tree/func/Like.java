/*
 * Evaluates SQL LIKE as a LONG of 1 or 0 by turning the LIKE pattern into a Java regex that must
 * match the whole first operand. A constant pattern is compiled once in the constructor and kept
 * in both raw and compiled form. When a second operand is present, its value is read and compiled
 * again on every row instead. getSource writes the expression back out as "(x LIKE p)".
 */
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

	/**
	 * Compiled once from spattern and reused for every row when the pattern is a constant; stays
	 * null when the constructor gets no Str.
	 */
	private Pattern pattern;
	private String spattern;

	public Like() {
	}

	/**
	 * A null Str leaves both pattern fields null.
	 */
	public Like(Str str) {
		if (str != null) {
			spattern = str.toString();
			// % is turned into .* and _ into ., other characters match literally; DOTALL lets them
			// match across line breaks.
			pattern = Pattern.compile(likeToRegex(spattern), Pattern.DOTALL);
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

	/**
	 * A backslash makes the next character literal, as in \_ or \%. Runs of literal text are
	 * quoted whole, so a character made of two chars is not split.
	 */
	private static String likeToRegex(String like) {
		StringBuilder sb = new StringBuilder();
		StringBuilder literal = new StringBuilder();
		for (int i = 0; i < like.length(); i++) {
			char c = like.charAt(i);
			// A backslash as the last character has no next character, so it falls through and is
			// kept as a literal backslash. For example "a\_b%" gives the literal run "a_b" quoted
			// as \Qa_b\E, followed by .*.
			if (c == '\\' && i + 1 < like.length()) {
				literal.append(like.charAt(++i));
			} else if (c == '%' || c == '_') {
				if (literal.length() > 0) {
					sb.append(Pattern.quote(literal.toString()));
					literal.setLength(0);
				}
				sb.append(c == '%' ? ".*" : ".");
			} else {
				literal.append(c);
			}
		}
		if (literal.length() > 0) {
			sb.append(Pattern.quote(literal.toString()));
		}
		return sb.toString();
	}

	@Override
	public SQL.Type getType() {
		return SQL.Type.LONG;
	}

	@Override
	public long evalLong(Line line) {
		Pattern pat = pattern;
		if (ops.length > 1) {
			// The pattern comes from a row value here, so it is converted and compiled again for
			// each evaluated line.
			String regexpFromField = likeToRegex(ops[1].evalStr(line).toString());
			pat = Pattern.compile(regexpFromField, Pattern.DOTALL);
		}
		// matches() needs the whole string to fit, so "abc" LIKE "ab" gives 0 while "abc" LIKE
		// "ab%" gives 1.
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
			// The stored raw pattern is written between single quotes exactly as it was given.
			sb.append("'" + spattern + "'");
		}
		sb.append(")");
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
