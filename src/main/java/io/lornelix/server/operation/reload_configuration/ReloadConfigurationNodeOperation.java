/*
 * When a node receives the reload-configuration notification, it reloads its dynamic configuration
 * options on the node server pool. The master's identifier and the notification's content are not
 * used, and no reply is sent back.
 */
package io.lornelix.server.operation.reload_configuration;

import io.lornelix.conf.ConfigurationService;
import io.lornelix.server.NodeServer;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.ReloadConfigurationNotification;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>
 *     Node operation handling the <code>RELOAD CONFIGURATION</code> SQL queries.
 * </p>
 *
 */
public class ReloadConfigurationNodeOperation {
  private static final Logger LOGGER = LogManager.getLogger(ReloadConfigurationNodeOperation.class);

  @NetMessageHandler
  public static void execute(int masterNodeId, ReloadConfigurationNotification notification) {
    NodeServer.executeOnPool(ReloadConfigurationNodeOperation::doExecute);
  }

  public static void doExecute() {
    // An IOException is only logged, so a failed reload leaves no trace at the master; other
    // exceptions are not caught here.
    try {
      ConfigurationService.reloadDynamicOptions();
    } catch (IOException e) {
      LOGGER.error("Failed to reload dynamic configuration correctly", e);
    }
  }
}
