/*
 * Immutable per-table result built by ResponseInfoHelper.toTableInfo. It carries the total size
 * split into dictionary and index parts, a bucket size, counts of loaded, unloaded and errored
 * indexes, counts of loaded and unloaded dictionaries, and the detailed index and dictionary
 * lists. Every figure is a snapshot taken from the TableAggregator when toTableInfo runs.
 */
package io.lornelix.monitor.services.memory.response;

import java.util.List;

public class TableInfo {
	private final String name;
	/**
	 * Taken from TableAggregator.type() and passed through unchanged.
	 */
	private final String type;
	private final long totalSize;
	private final long dicoSize;
	private final long indexSize;
	private final long bucketSize;
	private final long nbIndexLoaded;
	private final long nbIndexUnloaded;
	/**
	 * Indexes the aggregator reports as on error; dictionaries have no matching error count.
	 */
	private final long nbIndexError;
	private final long nbDictionaryLoaded;
	private final long nbDictionaryUnloaded;
	private final List<IndexInfo> indexes;
	private final List<DictionaryInfo> dictionaries;

	/**
	 * The nine long parameters share one type, so a reordering at a call site compiles silently;
	 * keep the order used in toTableInfo.
	 */
	public TableInfo(String name, String type, long totalSize, long dicoSize, long indexSize, long bucketSize,
			long nbIndexLoaded, long nbIndexUnloaded, long nbIndexError, long nbDictionaryLoaded,
			long nbDictionaryUnloaded, List<IndexInfo> indexes, List<DictionaryInfo> dictionaries) {
		this.name = name;
		this.type = type;
		this.totalSize = totalSize;
		this.dicoSize = dicoSize;
		this.indexSize = indexSize;
		this.bucketSize = bucketSize;
		this.nbIndexLoaded = nbIndexLoaded;
		this.nbIndexUnloaded = nbIndexUnloaded;
		this.nbIndexError = nbIndexError;
		this.nbDictionaryLoaded = nbDictionaryLoaded;
		this.nbDictionaryUnloaded = nbDictionaryUnloaded;
		this.indexes = indexes;
		this.dictionaries = dictionaries;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public long getBucketSize() {
		return bucketSize;
	}

	public long getDicoSize() {
		return dicoSize;
	}

	public long getIndexSize() {
		return indexSize;
	}

	public long getNbIndexLoaded() {
		return nbIndexLoaded;
	}

	public long getNbIndexUnloaded() {
		return nbIndexUnloaded;
	}

	public long getNbIndexError() {
		return nbIndexError;
	}

	public long getNbDictionaryLoaded() {
		return nbDictionaryLoaded;
	}

	public long getNbDictionaryUnloaded() {
		return nbDictionaryUnloaded;
	}

	public List<IndexInfo> getIndexes() {
		return indexes;
	}

	public List<DictionaryInfo> getDictionaries() {
		return dictionaries;
	}
}
