/*
 * Broadcasts an empty reload-configuration notification from this node to the other nodes of the
 * cluster. A failed send is only logged as a warning; nothing waits for replies or reports back to
 * the caller.
 */
package io.lornelix.server.operation.reload_configuration;

import io.lornelix.server.Client;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.message.ReloadConfigurationNotification;
import io.lornelix.server.net.utils.ChannelFutureUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>
 *     Master operation handling the <code>RELOAD CONFIGURATION</code> SQL queries.
 * </p>
 *
 */
public class ReloadConfigurationMasterOperation {
  private static final Logger LOGGER = LogManager.getLogger(ReloadConfigurationMasterOperation.class);

  public static void sendReloadConfiguration() {
    ReloadConfigurationNotification notification = ReloadConfigurationNotification.newBuilder().build();

    // This node's identifier is passed as the node to leave out of the broadcast.
    int localNodeId = Client.get().getNodeIdentifier();

    NetworkService.instance().sendToAllNodesButOne(localNodeId, notification,
      ChannelFutureUtils.doOnError(ReloadConfigurationMasterOperation::onSendError));
  }

  private static void onSendError() {
    LOGGER.warn("Unable to send reload-configuration notification to all nodes");
  }
}
