package io.lornelix.server.operation.send_partitions;

import io.lornelix.VTable;
import io.lornelix.file.PartFile;
import io.lornelix.server.Request;
import io.lornelix.server.RequestHelper;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.RequestNetMessageHandler;
import io.lornelix.server.net.message.SendPartitionsErrorResponse;
import io.lornelix.server.net.message.SendPartitionsRequest;
import io.lornelix.server.net.message.SendPartitionsSuccessfulResponse;
import io.lornelix.server.net.utils.ChannelFutureUtils;
import io.lornelix.server.operation.SimpleMasterOperationContext;

import java.util.Collection;
import java.util.stream.Collectors;

/**
 * Defines how to send partitions from an initial client to the master-server and
 * then to the given node-servers.
 */
public class SendPartitionsMasterOperation {

    /**
     * The key to store the SimpleMasterOperationContext in the request.
     */
    static final String CONTEXT_ATTRIBUTE_KEY = "io.lornelix.server.operation.send_partitions.SendPartitionsMasterOperation";

    /**
     * Sends the partition file to all node-servers.
     *
     * @param partFile The partition file
     * @param request  The request to process
     * @param vTable   The table corresponding to the partition file
     */
    public static void execute(Request request, VTable vTable, PartFile partFile) throws Exception {
        // The context is stored before anything is sent, so that an early response or send failure
        // can find it. Otherwise ifPresent silently skips it.
        SimpleMasterOperationContext context = new SimpleMasterOperationContext();
        request.setAttribute(CONTEXT_ATTRIBUTE_KEY, context);

        QueryInfo info = request.getInfos();
        // Each key/value pair of the partition file becomes one Partition message, in the same
        // order.
        Collection<SendPartitionsRequest.Partition> partitions = partFile.getPartition()
                .getPartition()
                .stream()
                .map(keyValue -> SendPartitionsRequest.Partition.newBuilder()
                        .setField(keyValue.getField())
                        .setValue(keyValue.getValue())
                        .build())
                .collect(Collectors.toList());

        SendPartitionsRequest sendPartitionsRequest = SendPartitionsRequest.newBuilder()
                .setRequestUniqueId(info.getUniqueId())
                .setSchemaName(vTable.getSchema().getName())
                .setVTableName(vTable.getName())
                .setPath(partFile.getPath())
                .setTime(partFile.getTime())
                .setSize(partFile.getSize())
                .addAllPartitions(partitions)
                .build();

        // partitions must be sent to all nodes-server
        int submittedNodes = NetworkService.instance()
                .sendToAllNodes(sendPartitionsRequest,
                        ChannelFutureUtils.doOnError(() -> onSendError(request)));

        // This is the number of answers to expect. A success response, an error response and a
        // failed send each count as one answer.
        context.setSubmittedNodes(submittedNodes);
        // Blocks until every submitted node has answered. Once the attribute is removed, a
        // response that arrives late does nothing.
        request.waitFinished(context.responseReceivedSynchronizer());
        request.removeAttribute(CONTEXT_ATTRIBUTE_KEY);
    }

    /**
     * Each time a SendPartitionsSuccessfulResponse is received, increments the number of response and
     * notifies the synchronized request if all nodes have responded, so execution can continue.
     */
    @RequestNetMessageHandler
    public static void onSendPartitionsSuccessfulResponse(int nodeId, Request request, SendPartitionsSuccessfulResponse response) {
        request.<SimpleMasterOperationContext>getAttribute(CONTEXT_ATTRIBUTE_KEY).ifPresent(SimpleMasterOperationContext::responseReceived);
    }

    /**
     * Each time a SendPartitionsErrorResponse is received, increments the number of response and
     * notifies the synchronized request if all nodes have responded, so execution can continue.
     */
    @RequestNetMessageHandler
    public static void onSendPartitionsErrorResponse(int nodeId, Request request, SendPartitionsErrorResponse response) {
        // The node's error is recorded on the request, and the response still counts as an answer
        // so the wait can end.
        RequestHelper.setErrorFromNode(request, response.getErrorMessage(), nodeId);
        request.<SimpleMasterOperationContext>getAttribute(CONTEXT_ATTRIBUTE_KEY).ifPresent(SimpleMasterOperationContext::responseReceived);
    }

    /**
     * Sets error if the send operation failed and notifies the synchronized stop condition
     */
    private static void onSendError(Request request) {
        // A failed send also counts as an answer. Otherwise the wait would expect a response that
        // never comes.
        request.setError("Cannot send SEND PARTITIONS request to node-server");
        request.<SimpleMasterOperationContext>getAttribute(CONTEXT_ATTRIBUTE_KEY).ifPresent(SimpleMasterOperationContext::responseReceived);
    }

}
