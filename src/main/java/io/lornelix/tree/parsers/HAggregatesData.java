/*
 * Holds the aggregate operations collected for one source expression, together with its quoted
 * form and an optional SUM-IF variant of the source.
 */
package io.lornelix.tree.parsers;

import io.lornelix.tree.AggregateOp;

import java.util.ArrayList;
import java.util.List;

public class HAggregatesData {
	private final String source;
	private final String quotedSource;
	private final String sumIfSource;
	private final List<AggregateOp> ops = new ArrayList<>();
	
	public HAggregatesData(String source, String quotedSource, String sumIfsource) {
		this.source = source;
		this.quotedSource = quotedSource;
		this.sumIfSource = sumIfsource;
	}

	public void add(AggregateOp op) {
		ops.add(op);
	}

	/**
	 * Returns the live list, so callers' changes affect this object.
	 */
	public List<AggregateOp> getOps() {
		return ops;
	}

	public String getSource() {
		// The SUM-IF source, when given, replaces the plain source here; the quoted source is
		// never swapped.
		return sumIfSource != null ? sumIfSource : source;
	}

	public String getQuotedSource() {
		return quotedSource;
	}
	
}
