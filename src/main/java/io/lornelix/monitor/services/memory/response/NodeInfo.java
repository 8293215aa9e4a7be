/*
 * Per-node figures for an index or dictionary, copied one to one from a NodeAggregator's name,
 * size, count and bucketSize by ResponseInfoHelper.toNodeInfo, with no computation.
 */
package io.lornelix.monitor.services.memory.response;

public class NodeInfo {
	private final String name;
	private final long size;
	private final long count;
	private final long bucketSize;
	
	
	public NodeInfo(String name, long size, long count, long bucketSize) {
		this.name = name;
		this.size = size;
		this.count = count;
		this.bucketSize = bucketSize;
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


	public long getBucketSize() {
		return bucketSize;
	}
	
}
