/*
 * Immutable per-schema result: the table count and the total, dictionary and index sizes as
 * computed by the SchemaAggregator, plus a TableInfo for each of its tables.
 */
package io.lornelix.monitor.services.memory.response;

import java.util.List;

public class SchemaInfo {
	private final String name;
	private final long nbTables;
	private final long totalSize;
	private final long dicoSize;
	private final long indexSize;
	private final List<TableInfo> tables;

	public SchemaInfo(String name, long nbTables, long totalSize, long dicoSize, long indexSize,
			List<TableInfo> tables) {
		this.name = name;
		this.nbTables = nbTables;
		this.totalSize = totalSize;
		this.dicoSize = dicoSize;
		this.indexSize = indexSize;
		// The table list is stored as given, so getTables returns that same list.
		this.tables = tables;
	}

	public String getName() {
		return name;
	}

	public long getNbTables() {
		return nbTables;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public long getDicoSize() {
		return dicoSize;
	}

	public long getIndexSize() {
		return indexSize;
	}

	public List<TableInfo> getTables() {
		return tables;
	}
}
