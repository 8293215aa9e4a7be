/*
 * Immutable summary of one table for a largest-tables listing, filled by
 * ResponseInfoHelper.buildBiggestTableInfo from a TableAggregator.
 */
package io.lornelix.monitor.services.memory.response;

public class BiggestTableInfo {
	private final String name;
	private final String schema;
	/**
	 * Number of entries in the aggregator's index list; nbDictionaries is the same for its
	 * dictionary list, and size is computeTotalSize.
	 */
	private final long nbIndexes;
	private final long nbDictionaries;
	private final long size;
	
	
	public BiggestTableInfo(String name, String schema, long nbIndexes, long nbDictionaries, long size) {
		this.name = name;
		this.schema = schema;
		this.nbIndexes = nbIndexes;
		this.nbDictionaries = nbDictionaries;
		this.size = size;
	}


	public String getName() {
		return name;
	}


	public String getSchema() {
		return schema;
	}


	public long getNbIndexes() {
		return nbIndexes;
	}


	public long getNbDictionaries() {
		return nbDictionaries;
	}


	public long getSize() {
		return size;
	}
}
