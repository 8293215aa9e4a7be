/*
 * Immutable snapshot of one cluster node's status as shown to callers: its address, identifier and
 * state name, flags derived from that state, progress counters, an error message and a last update
 * time. NodeStatusMasterOperation builds one from each NodeStatus in the primary node's response
 * and sorts them by nodeAddress.
 */
package io.lornelix.server.operation.node_status;

import io.lornelix.clustering.api.node.NodeStateName;

public class NodeStatusInfo {

	private final String nodeAddress;
	private final int nodeId;
	private final NodeStateName nodeState;
	private final boolean initialized;
	private final boolean serving;
	private final boolean attached;
	/**
	 * True when this node's address equals the primary-node address known to the node that built
	 * the list.
	 */
	private final boolean primary;
	/**
	 * currentProgression and totalProgression are copied as received, and nothing here checks how
	 * they relate.
	 */
	private final int currentProgression;
	private final int totalProgression;
	/**
	 * Taken from the message's critical error field, which the sending node fills only when it has
	 * an error message for that node.
	 */
	private final String errorMessage;
	private final long lastUpdateTime;

	public NodeStatusInfo(String nodeAddress, int nodeId, NodeStateName nodeState, boolean initialized, boolean serving,
			boolean attached, boolean primary, int currentProgression, int totalProgression, String errorMessage,
			long lastUpdateTime) {
		this.nodeAddress = nodeAddress;
		this.nodeId = nodeId;
		this.nodeState = nodeState;
		this.initialized = initialized;
		this.serving = serving;
		this.attached = attached;
		this.primary = primary;
		this.currentProgression = currentProgression;
		this.totalProgression = totalProgression;
		this.errorMessage = errorMessage;
		this.lastUpdateTime = lastUpdateTime;
	}

	public String nodeAddress() {
		return nodeAddress;
	}

	public int nodeId() {
		return nodeId;
	}

	public NodeStateName nodeState() {
		return nodeState;
	}

	public boolean isInitialized() {
		return initialized;
	}

	public boolean isServing() {
		return serving;
	}

	public boolean isAttached() {
		return attached;
	}

	public boolean isPrimary() {
		return primary;
	}

	public int currentProgression() {
		return currentProgression;
	}

	public int totalProgression() {
		return totalProgression;
	}

	public String errorMessage() {
		return errorMessage;
	}

	public long lastUpdateTime() {
		return lastUpdateTime;
	}

}
