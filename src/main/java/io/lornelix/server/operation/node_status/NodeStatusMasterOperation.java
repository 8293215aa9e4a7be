/*
 * Asks the primary node for the status of every cluster node and turns the reply into a list of
 * NodeStatusInfo sorted by address. retrieveNodesStatus registers a context under a fresh id,
 * sends a NodeStatusRequest carrying that id and this node's address, then blocks for up to thirty
 * seconds. handleNodeStatusResponse finds the context by the echoed id and wakes the waiter. The
 * context is removed in every outcome, so a late response finds nothing and is dropped.
 */
package io.lornelix.server.operation.node_status;

import io.lornelix.clustering.api.common.PrimaryNodeAddress;
import io.lornelix.clustering.api.node.NodeStateName;
import io.lornelix.clustering.impl.NetworkHelper;
import io.lornelix.server.clustering.ClusteringService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.NodeStatusRequest;
import io.lornelix.server.net.message.NodeStatusResponse;
import io.lornelix.server.net.message.NodeStatusResponse.NodeStatus;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NodeStatusMasterOperation {

	private static final Logger LOGGER = LogManager.getLogger(NodeStatusMasterOperation.class);

	/**
	 * Upper bound, in milliseconds, on how long a caller of retrieveNodesStatus blocks.
	 */
	private static final long TIMEOUT_MILLI = 30_000;

	public static List<NodeStatusInfo> retrieveNodesStatus() {
		// With no primary-node address configured, no request is sent and the result is an empty
		// list.
		return ClusteringService.instance().nodeConfiguration().primaryNodeAddress() //
				.map(PrimaryNodeAddress::address) //
				.map(NodeStatusMasterOperation::retrieveNodesStatus) //
				.orElseGet(Collections::emptyList);
	}

	private static List<NodeStatusInfo> retrieveNodesStatus(String clusterManagerAddress) {
		NodeStatusContext context = NodeStatusContexts.createContext();
		try {
			sendNodeStatusRequest(context, clusterManagerAddress);

			List<NodeStatus> nodeStatusList = context.waitForNodeStatus(TIMEOUT_MILLI);

			return toNodeStatusInfo(nodeStatusList);
		} catch (InterruptedException e) {
			// Restoring the interrupt flag lets callers further up still see the interruption
			// after the empty list is returned.
			Thread.currentThread().interrupt();
			LOGGER.warn("Interrupted while retrieving nodes status from primary-node", e);
		} finally {
			// Removal happens on success, timeout and interruption alike, so the registry does not
			// grow with each call.
			NodeStatusContexts.removeContext(context);
		}
		return Collections.emptyList();
	}

	private static void sendNodeStatusRequest(NodeStatusContext context, String clusterManagerAddress) {
		String nodeAddress = ClusteringService.instance().nodeConfiguration().nodeAddress();
		NodeStatusRequest nodeStatusRequest = NodeStatusRequest.newBuilder() //
				.setNodeStatusRequestId(context.id()) //
				.setNodeAddress(nodeAddress) //
				.build();
		NetworkHelper.sendMessage(clusterManagerAddress, nodeStatusRequest);
	}

	private static List<NodeStatusInfo> toNodeStatusInfo(List<NodeStatus> nodeStatusList) {
		// A null list means waitForNodeStatus returned without any response having been stored.
		if (null == nodeStatusList) {
			LOGGER.warn("Unable to retrieve nodes status from primary-node in time");
			return Collections.emptyList();
		}
		// Entries are ordered by node address, which gives a stable order whatever order the
		// primary listed them in.
		return nodeStatusList.stream() //
				.map(NodeStatusMasterOperation::toNodeStatusInfo) //
				.sorted(Comparator.comparing(NodeStatusInfo::nodeAddress)) //
				.collect(Collectors.toList());
	}

	private static NodeStatusInfo toNodeStatusInfo(NodeStatus nodeStatus) {
		// valueOf throws IllegalArgumentException if the state name sent by the primary matches no
		// NodeStateName constant.
		NodeStateName nodeState = NodeStateName.valueOf(nodeStatus.getNodeStateName());
		return new NodeStatusInfo( //
				nodeStatus.getNodeAddress(), //
				nodeStatus.getNodeIdentifier(), //
				nodeState, //
				isInitialized(nodeState), //
				isServing(nodeState), //
				isAttached(nodeState), //
				isPrimary(nodeStatus), //
				nodeStatus.getCurrentProgression(), //
				nodeStatus.getTotalProgression(), //
				nodeStatus.getCriticalErrorMessage(), //
				nodeStatus.getLastUpdateTime() //
		);
	}

	/**
	 * The six listed states count as initialized, and any other state returns false.
	 */
	private static boolean isInitialized(NodeStateName nodeState) {
		switch (nodeState) {
		case LOAD: // nobreak
		case CONNECT_TO_NODES: // nobreak
		case READY_TO_MIGRATE: // nobreak
		case MIGRATE: // nobreak
		case READY_TO_SERVE: // nobreak
		case SERVE:
			return true;
		default:
			return false;
		}
	}

	private static boolean isServing(NodeStateName nodeState) {
		return NodeStateName.SERVE == nodeState;
	}

	/**
	 * Same set of states as isInitialized, minus CONNECT_TO_NODES.
	 */
	private static boolean isAttached(NodeStateName nodeState) {
		switch (nodeState) {
		case LOAD: // nobreak
		case READY_TO_MIGRATE: // nobreak
		case MIGRATE: // nobreak
		case READY_TO_SERVE: // nobreak
		case SERVE:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Compares against the primary address as this node currently sees it, which is read again for
	 * each entry.
	 */
	private static boolean isPrimary(NodeStatus nodeStatus) {
		return ClusteringService.instance().nodeConfiguration().primaryNodeAddress() //
				.map(PrimaryNodeAddress::address) //
				.filter(primaryAddress -> Objects.equals(nodeStatus.getNodeAddress(), primaryAddress)) //
				.isPresent();
	}

	@NetMessageHandler
	public static void handleNodeStatusResponse(int nodeId, NodeStatusResponse response) {
		NodeStatusContexts.getContext(response.getNodeStatusRequestId()) //
				.ifPresent(context -> context.responseReceived(response));
	}

}
