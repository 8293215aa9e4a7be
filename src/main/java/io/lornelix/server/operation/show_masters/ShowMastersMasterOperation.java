/*
 * Lists each cluster address with its monitor port by asking only the current primary master node,
 * waiting for its single reply, and emitting one row per address sorted by address. The context
 * attribute is removed in the finally block, so it is cleared even when sending fails or waiting
 * throws.
 */
package io.lornelix.server.operation.show_masters;

import io.lornelix.server.Cluster;
import io.lornelix.server.Request;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.RequestNetMessageHandler;
import io.lornelix.server.net.message.ShowMastersRequest;
import io.lornelix.server.net.message.ShowMastersResponse;
import io.lornelix.server.net.utils.ChannelFutureUtils;

import java.io.IOException;
import java.util.Map;

public class ShowMastersMasterOperation {

  public static void execute(Request request) throws IOException {
    ShowMastersContext context = new ShowMastersContext();
    request.setAttribute(ShowMastersContext.ATTRIBUTE_KEY, context);

    try {
      sendShowMastersRequest(request);
      // Exactly one task, since only the primary node is asked.
      request.getInfos().addSubmittedTask(1);
      request.waitFinished();

      context.monitorPorts().entrySet().stream()
          .sorted(Map.Entry.comparingByKey())
          .map(e -> new Object[]{e.getKey(), e.getValue()})
          .forEach(request::appendResults);
    }
    finally {
      request.removeAttribute(ShowMastersContext.ATTRIBUTE_KEY);
    }
  }

  private static void sendShowMastersRequest(Request request) throws IOException {
    ShowMastersRequest showMastersRequest = ShowMastersRequest.newBuilder()
        .setRequestUniqueId(request.getId())
        .build();

    int primaryNodeId = Cluster.getInstance().getNodes().getCurrentPrimaryMasterNode();
    int sendCount = NetworkService.instance().sendToNode(primaryNodeId, showMastersRequest,
        ChannelFutureUtils.doOnError(() -> cannotSendRequest(request)));
    // Zero sent means no channel was available; throwing here avoids waiting for a reply that
    // cannot come.
    if (0 == sendCount) {
      throw new IOException("Unable to get a channel for primary node: " + primaryNodeId);
    }
  }

  /**
   * A failed send records an error and finishes the request so waitFinished returns.
   */
  private static void cannotSendRequest(Request request) {
    request.setError("Cannot send show-masters-request to primary node-server");
    request.finish();
  }

  @RequestNetMessageHandler
  public static void onShowMastersResponse(int nodeId, Request request, ShowMastersResponse response) {
    request.<ShowMastersContext>getAttribute(ShowMastersContext.ATTRIBUTE_KEY)
        .ifPresent(context -> context.addMonitorPorts(response.getMonitorPortsMap()));

    // The request is finished even when no context is found, so the waiting master is released.
    request.finish();
  }
}
