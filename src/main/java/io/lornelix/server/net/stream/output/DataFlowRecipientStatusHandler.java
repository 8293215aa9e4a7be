/*
 * Passes each DataFlowRecipientStatus message to the shared OutputStreamService, ignoring the
 * sender node id, so the matching stream's window gets updated.
 */
package io.lornelix.server.net.stream.output;

import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.DataFlowRecipientStatus;

public class DataFlowRecipientStatusHandler {

  @NetMessageHandler
  public static void handleTypedMessage(int nodeId, DataFlowRecipientStatus dataFlowRecipientStatus) {
    OutputStreamService.instance().handleDataFlowRecipientStatus(dataFlowRecipientStatus);
  }
}
