/*
 * Line is the per-row execution context that tree evaluation reads from, carrying the row's values
 * and results, per-join contexts, insert buffers and the SQL it belongs to.
 */
package io.lornelix.tree;

import io.lornelix.Index;

public class Line extends ExecutionContext {

	public Values values;
	public Results results;
	public JoinIndex[] joins;
	public Object[] insertKeys;
	public Object[] insertValues;
	private SQL sql;

	private boolean isPrejoin;

	/**
	 * Pairs an execution context with the Join it serves.
	 */
	public static class JoinIndex extends ExecutionContext {

		private final Join join;

		public JoinIndex(Join join) {
			this.join = join;
		}
		public Join getJoin() {
			return join;
		}
	}
	
	/**
	 * Shares the source line's SQL and the same joins array object; values, results and insert
	 * arrays start unset.
	 */
	public Line(Line line) {
		sql = line.getSQL();
		this.joins = line.joins;
	}
	
	public Line(SQL sql) {
		this.sql = sql;
	}

	public Line(SQL sql, Index index) {
		super(index);
		this.sql = sql;
	}

	/**
	 * This constructor leaves sql null.
	 */
	public Line(int pkey, Index index) {
		super(pkey, index);
	}

	
	public Line() {
	}

	public boolean isPrejoin() {
		return isPrejoin;
	}

	public void setIsPrejoin(boolean isPrejoin) {
		this.isPrejoin = isPrejoin;
	}

	public SQL getSQL() {
		return sql;
	}

	public Values getValues() {
		return values;
	}
}
