/*
 * Holds the reply to one node-status request. A requester thread blocks in waitForNodeStatus until
 * responseReceived stores the list and wakes it, and both methods use the same lock.
 */
package io.lornelix.server.operation.node_status;

import io.lornelix.server.net.message.NodeStatusResponse;
import io.lornelix.server.net.message.NodeStatusResponse.NodeStatus;

import java.util.List;

class NodeStatusContext {

	private final Object lock = new Object();
	private final String id;
	private List<NodeStatus> nodeStatus = null;

	NodeStatusContext(String id) {
		this.id = id;
		
	}

	String id() {
		return id;
	}

	// Returns null when no response arrived before the timeout
	List<NodeStatus> waitForNodeStatus(long timeoutMilli) throws InterruptedException {
		synchronized (lock) {
			// The wait is skipped when the list is already set, which covers a response that
			// arrived before the requester began waiting.
			if (null == nodeStatus) {
				lock.wait(timeoutMilli);
			}
			return nodeStatus;
		}
	}

	void responseReceived(NodeStatusResponse response) {
		synchronized (lock) {
			nodeStatus = response.getNodesStatusList();
			lock.notifyAll();
		}
	}

}
