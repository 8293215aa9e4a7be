/*
 * Answers a NodeStatusRequest on the node that receives it. The handler hands the work to the
 * server pool, which collects every node status known to the local clustering service. It converts
 * each one to a NodeStatus entry and sends the response to the address carried in the request. The
 * request id is echoed back so the requester can match the reply to its waiting context.
 */
package io.lornelix.server.operation.node_status;

import io.lornelix.clustering.impl.NetworkHelper;
import io.lornelix.server.NodeServer;
import io.lornelix.server.clustering.ClusteringService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.NodeStatusRequest;
import io.lornelix.server.net.message.NodeStatusResponse;
import io.lornelix.server.net.message.NodeStatusResponse.NodeStatus;

public class NodeStatusNodeOperation {

	@NetMessageHandler
	public static void handleNodeStatusRequest(int nodeId, NodeStatusRequest request) {
		// The status gathering and sending run on the pool rather than on the thread that
		// delivered the message.
		NodeServer.executeOnPool(() -> doHandleNodeStatusRequest(request));
	}

	private static void doHandleNodeStatusRequest(NodeStatusRequest request) {
		NodeStatusResponse.Builder builder = NodeStatusResponse.newBuilder() //
				.setNodeStatusRequestId(request.getNodeStatusRequestId());
		ClusteringService.instance().serverClusterStatus().allNodeStatus().stream() //
				.map(NodeStatusNodeOperation::toNodeStatus) //
				.forEach(builder::addNodesStatus);

		NetworkHelper.sendMessage(request.getNodeAddress(), builder.build());
	}

	private static NodeStatus toNodeStatus(io.lornelix.clustering.api.node.NodeStatus nodeStatus) {
		NodeStatus.Builder builder = NodeStatus.newBuilder() //
				.setNodeAddress(nodeStatus.nodeAddress()) //
				.setNodeIdentifier(nodeStatus.nodeIdentifier()) //
				.setNodeStateName(nodeStatus.nodeState().name()) //
				.setCurrentProgression(nodeStatus.currentProgression()) //
				.setTotalProgression(nodeStatus.totalProgression()) //
				.setInitializationId(nodeStatus.initializationId()) //
				.setLastUpdateTime(nodeStatus.updateTime());
		// The error message is set only when present, and the field is left unset otherwise.
		nodeStatus.errorMessage().ifPresent(builder::setCriticalErrorMessage);
		return builder.build();
	}

}
