/*
 * Identifies a cached result by schema and SQL text. It also carries the lowercased names of the
 * tables the query reads, so the cache can find the entries to drop when one of those tables
 * changes.
 */
package io.lornelix.server.cache;

import java.util.Objects;
import java.util.Set;

public class QueryCacheKey {

	private final String schema;
	private final String sqlStatement;
	private final Set<String> relatedTables;

	public QueryCacheKey(final String schema, final String sqlStatement,
			final Set<String> relatedTables) {
		this.schema = schema;
		this.sqlStatement = sqlStatement;
		this.relatedTables = relatedTables;
	}

	@Override
	public int hashCode() {
		int hash = 3;
		hash = 47 * hash + Objects.hashCode(this.schema);
		hash = 47 * hash + Objects.hashCode(this.sqlStatement);
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final QueryCacheKey other = (QueryCacheKey) obj;
		if (!Objects.equals(this.schema, other.schema)) {
			return false;
		}
		if (!Objects.equals(this.sqlStatement, other.sqlStatement)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "QueryCacheKey [sqlStatement=" + sqlStatement + " @ " + schema
				+ "]";
	}

	/**
	 * Does an exact, case-sensitive lookup, so callers must pass a name that is already
	 * lowercased.
	 */
	public boolean relatesTo(String impactedTable) {
		return relatedTables.contains(impactedTable);
	}
}
