/*
 * Immutable view of one index for the memory response: size and count come from the aggregator's
 * compute methods, the loaded and error flags from loaded() and onError(), plus one NodeInfo per
 * node.
 */
package io.lornelix.monitor.services.memory.response;

import java.util.List;

public class IndexInfo {
	private final String name;
	private final long size;
	private final long count;
	private final boolean isLoaded;
	private final boolean isError;
	private final List<NodeInfo> nodes;
	
	
	public IndexInfo(String name, long size, long count, boolean isLoaded, boolean isError, List<NodeInfo> nodes) {
		this.name = name;
		this.size = size;
		this.count = count;
		this.isLoaded = isLoaded;
		this.isError = isError;
		// Stored without copying, so callers share this list.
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


	public boolean isError() {
		return isError;
	}


	public List<NodeInfo> getNodes() {
		return nodes;
	}
}
