/*
 * Immutable summary of one index, with its schema and table names plus entry count and size;
 * ResponseInfoHelper.buildBiggestIndexInfo fills it from an IndexAggregator's computeCount and
 * computeSize, passed in that order.
 */
package io.lornelix.monitor.services.memory.response;

public class BiggestIndexInfo {
	private final String name;
	private final String schema;
	private final String table;
	private final long count;
	private final long size;
	
	
	public BiggestIndexInfo(String name, String schema, String table, long count, long size) {
		this.name = name;
		this.schema = schema;
		this.table = table;
		this.count = count;
		this.size = size;
	}


	public String getName() {
		return name;
	}


	public String getSchema() {
		return schema;
	}


	public String getTable() {
		return table;
	}


	public long getCount() {
		return count;
	}


	public long getSize() {
		return size;
	}
}
