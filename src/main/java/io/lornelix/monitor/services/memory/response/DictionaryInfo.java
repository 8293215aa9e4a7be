/*
 * Immutable view of one dictionary (name, size, count, loaded flag and per-node breakdown), built
 * by ResponseInfoHelper.toDictionaryInfo from a DictionaryAggregator.
 */
package io.lornelix.monitor.services.memory.response;

import java.util.List;

public class DictionaryInfo {
	private final String name;
	private final long size;
	private final long count;
	private final boolean isLoaded;
	private final List<NodeInfo> nodes;
	
	
	public DictionaryInfo(String name, long size, long count, boolean isLoaded, List<NodeInfo> nodes) {
		this.name = name;
		this.size = size;
		this.count = count;
		this.isLoaded= isLoaded;
		// The list is kept as passed, not copied, so getNodes hands out the same list instance.
		this.nodes = nodes;
	}


	public String getName() {
		return name;
	}


	public long getSize() {
		return size;
	}


	public long getCount() {
		return count;
	}


	public boolean isLoaded() {
		return isLoaded;
	}


	public List<NodeInfo> getNodes() {
		return nodes;
	}
	
}
