/*
 * Tests membership and returns 1 or 0. ops[0] is the left value, and the candidates are either
 * ops[1..] or, when the subquery table is set, the first-dimension keys of every index of that
 * table, gathered once into a hash set. Numbers are compared as doubles, so a long 3 matches a
 * double 3.0.
 */
package io.lornelix.tree.func;

import io.lornelix.Index;
import io.lornelix.collection.Str;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;
import io.lornelix.tree.SubQueryFuncTree;
import io.lornelix.tree.Tree;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class In extends SubQueryFuncTree {

	/**
	 * Filled once by createHash, this set holds Double for numeric keys and index strings
	 * otherwise, matching the boxed lookup values.
	 */
	private Set<Object> hashj;
	/**
	 * initLeftType caches the left type here, and it is LONG when there is no left operand.
	 */
	private volatile SQL.Type leftType;
	private volatile SQL.Type[] rightTypes;

	@Override
	public long evalLong(Line arg) {
		initLeftType();
		switch (leftType) {
		case STRING:
			return evalStringCondition(arg);
		case DOUBLE:
			return evalNumber(ops[0].evalDouble(arg), arg);
		case LONG:
		default:
			return evalNumber(ops[0].evalLong(arg), arg);
		}
	}

	private long evalNumber(double value, Line arg) {
		if (table != null) {
			createHash();
			return hashj.contains(value) ? 1L : 0L;
		} else {
			initRightTypes();
			for (int n = 1; n < ops.length; n++) {
				// Each candidate is read by its own type. Double.compare treats NaN as equal to
				// NaN and treats 0.0 as different from -0.0.
				double comparison = (rightTypes[n - 1] == SQL.Type.DOUBLE) ? ops[n].evalDouble(arg) : ops[n].evalLong(arg);
				if (Double.compare(value, comparison) == 0) {
					return 1L;
				}
			}
			return 0L;
		}
	}

	private long evalStringCondition(Line arg) {
		Str str = ops[0].evalStr(arg);
		if (table != null) {
			createHash();
			return hashj.contains(str) ? 1L : 0L;
		} else {
			for (int n = 1; n < ops.length; n++) {
				if (str.equals(ops[n].evalStr(arg))) {
					return 1L;
				}
			}
			return 0L;
		}
	}

	private void initLeftType() {
		if (leftType == null) {
			if (ops == null || ops.length == 0 || ops[0] == null) {
				leftType = SQL.Type.LONG;
			} else {
				leftType = ops[0].getType();
			}
		}
	}

	private void initRightTypes() {
		if (rightTypes == null) {
			synchronized (this) {
				// The check is repeated inside the lock so only one thread builds the array, where
				// rightTypes[i - 1] holds the type of ops[i].
				if (rightTypes == null) {
					SQL.Type[] tmp = new SQL.Type[ops.length - 1];
					for (int i = 1; i <= tmp.length; i++) {
						tmp[i - 1] = ops[i].getType();
					}
					rightTypes = tmp;
				}
			}
		}
	}

	private synchronized void createHash() {
		if (hashj != null) {
			return;
		}
		hashj = ConcurrentHashMap.newKeySet();
		SQL.Type type = SQL.getType(table.dimFields[0].type);
		for (int icore = 0; icore < table.indexes.length; icore++) {
			Index index = table.indexes[icore];
			for (int n = 0; n < index.size_vrows; n++) {
				Object eval = null;
				switch (type) {
				case DOUBLE: {
					eval = index.getDouble(0, index.getKeys(), index.getIndexKeyPosition(n));
					break;
				}
				case LONG: {
					// Long keys are stored as Double so they match the boxed double that
					// evalNumber looks up.
					eval = Double.valueOf(index.getLong(0, index.hrows.buf.get, index.getIndexKeyPosition(n)));
					break;
				}
				case STRING:
				default:
					eval = index.getStr(0, index.getKeys(), index.getIndexKeyPosition(n), index.getDimensionSize(0));
					break;
				}

				hashj.add(eval);
			}
		}
	}

	@Override
	public void getSource(StringBuilder sb, Tree.SourceGeneration generation) {
		ops[0].getSource(sb, generation);
		sb.append(' ');
		sb.append(getName());
		sb.append('(');

		boolean first = true;

		for (int n = 1; n < ops.length; n++) {
			if (ops[n] != null) {
				if (!first) {
					sb.append(',');
				} else {
					first = false;
				}
				ops[n].getSource(sb, generation);
			}
		}

		sb.append(')');

	}

	@Override
	public void getExpressionsOrRef(List<Tree> vleft) {
		if (ops[0] != null) {
			ops[0].getExpressionsOrRef(vleft);
		}
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}

}
