/*
 * Saves a table's partitions across the cluster from the master. A counting context is stored on
 * the request, a save request is broadcast to all nodes, and the calling thread waits on the
 * context until the responses arrive. The network handlers find the context through the shared
 * attribute key. Each success, node error or send failure counts as one response, and errors are
 * also recorded on the request. The attribute is removed after the wait, so replies arriving later
 * are ignored.
 */
package io.lornelix.server.operation.save_partitions;

import io.lornelix.VTable;
import io.lornelix.server.Request;
import io.lornelix.server.RequestHelper;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.RequestNetMessageHandler;
import io.lornelix.server.net.message.SavePartitionsErrorResponse;
import io.lornelix.server.net.message.SavePartitionsRequest;
import io.lornelix.server.net.message.SavePartitionsSuccessfulResponse;
import io.lornelix.server.net.utils.ChannelFutureUtils;
import io.lornelix.server.operation.SimpleMasterOperationContext;

/**
 * <p>
 *     Master operation saving the partitions of a vTable on all nodes.
 * </p>
 *
 */
public class SavePartitionsMasterOperation {
  static final String CONTEXT_ATTRIBUTE_KEY =
    "io.lornelix.server.operation.save_partitions.SavePartitionsMasterOperation";

  public static void execute(Request request, VTable vTable) throws Exception {
    SimpleMasterOperationContext context;

    context = new SimpleMasterOperationContext();
    // The context must be on the request before the broadcast, because the response handlers can
    // only find it through this key.
    request.setAttribute(CONTEXT_ATTRIBUTE_KEY, context);

    QueryInfo info = request.getInfos();

    SavePartitionsRequest savePartitionsRequest = SavePartitionsRequest.newBuilder()
      .setRequestUniqueId(info.getUniqueId())
      .setSchemaName(vTable.getSchema().getName())
      .setVTableName(vTable.getName())
      .build();

    // We will receive as much responses as we sent requests to the other nodes.
    int submittedNodes = NetworkService.instance().sendToAllNodes(savePartitionsRequest,
      ChannelFutureUtils.doOnError(() -> onSendError(request)));

    context.setSubmittedNodes(submittedNodes);
    // The wait is tied to the context's synchronizer, which every handler below signals through
    // responseReceived.
    request.waitFinished(context.responseReceivedSynchronizer());

    request.removeAttribute(CONTEXT_ATTRIBUTE_KEY);
  }

  @RequestNetMessageHandler
  public static void onSavePartitionsSuccessfulResponse(
    int nodeId, Request request, SavePartitionsSuccessfulResponse response) {

    request.<SimpleMasterOperationContext>getAttribute(CONTEXT_ATTRIBUTE_KEY).ifPresent(SimpleMasterOperationContext::responseReceived);
  }

  @RequestNetMessageHandler
  public static void onSavePartitionsErrorResponse(
    int nodeId, Request request, SavePartitionsErrorResponse response) {
    // The error is recorded before the response is counted, so it is already set when the waiting
    // thread wakes.
    RequestHelper.setErrorFromNode(request, response.getErrorMessage(), nodeId);
    request.<SimpleMasterOperationContext>getAttribute(CONTEXT_ATTRIBUTE_KEY).ifPresent(SimpleMasterOperationContext::responseReceived);
  }

  private static void onSendError(Request request) {
    request.setError("Cannot send SAVE PARTITIONS request to node-server");
    request.<SimpleMasterOperationContext>getAttribute(CONTEXT_ATTRIBUTE_KEY).ifPresent(SimpleMasterOperationContext::responseReceived);
  }
}
