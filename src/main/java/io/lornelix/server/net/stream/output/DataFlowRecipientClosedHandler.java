/*
 * Passes each DataFlowRecipientClosed message to the shared OutputStreamService, ignoring the
 * sender node id, so the matching output stream sees the close.
 */
package io.lornelix.server.net.stream.output;

import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.DataFlowRecipientClosed;

public class DataFlowRecipientClosedHandler {

  @NetMessageHandler
  public static void handleTypedMessage(
      int nodeId, DataFlowRecipientClosed dataFlowRecipientClosed) {
    OutputStreamService.instance().handleDataFlowRecipientClosed(dataFlowRecipientClosed);
  }
}
