/*
 * Handles a rollback request on a node and replies to the requesting master node with a success or
 * error response carrying the request's unique identifier. The work moves onto the node server
 * pool. There the named table is looked up, the cluster status is put into critical-error handling
 * and the table is rolled back.
 */
package io.lornelix.server.operation.rollback;

import io.lornelix.Schemas;
import io.lornelix.VTable;
import io.lornelix.server.Cluster;
import io.lornelix.server.NodeServer;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.RollbackErrorResponse;
import io.lornelix.server.net.message.RollbackRequest;
import io.lornelix.server.net.message.RollbackSuccessfulResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>
 *     Node operation executed to rollback last update.
 * </p>
 *
 */
public class RollbackNodeOperation {
  private static final Logger LOGGER = LogManager.getLogger(RollbackNodeOperation.class);

  /**
   * Hands the rollback over to the node server pool instead of running it on the calling network thread.
   */
  @NetMessageHandler
  public static void executeRollback(int masterNodeId, RollbackRequest rollbackRequest) {
    NodeServer.executeOnPool(() -> doExecuteRollback(masterNodeId, rollbackRequest));
  }

  private static void doExecuteRollback(int masterNodeId, RollbackRequest rollbackRequest) {
    try {
      VTable vTable = Schemas.getVTable(rollbackRequest.getSchemaName(), rollbackRequest.getVTableName());
      // A missing table is answered with an error response naming the schema and table, without
      // touching the cluster status.
      if (null == vTable) {
        String errorMessage = String.format("Cannot process ROLLBACK operation, table `%s`.`%s` not found.",
                rollbackRequest.getSchemaName(), rollbackRequest.getVTableName());

        sendRollbackErrorResponse(masterNodeId, rollbackRequest, errorMessage);
        return;
      }

      // The cluster status is switched to its critical-error handling before the table is rolled back.
      Cluster.getInstance().getStatus().handleCriticalError();
      // If the rollback throws, the cluster status has already been switched; the catch block then
      // reports the failure.
      vTable.rollback();

      sendRollbackSuccessfulResponse(masterNodeId, rollbackRequest);
    } catch (Exception e) {
      // Any exception lands here, including one from the status switch or from sending the success
      // response. An exception without a message shows as null in the text, e.g. "during ROLLBACK
      // operation: null".
      String message = String.format("An error occurred for table `%s`.`%s` during ROLLBACK operation: %s",
              rollbackRequest.getSchemaName(), rollbackRequest.getVTableName(), e.getMessage());

      LOGGER.error(message, e);
      sendRollbackErrorResponse(masterNodeId, rollbackRequest, message);
    }
  }

  /**
   * The success response holds only the request's unique identifier; nothing else about the
   * rollback is reported.
   */
  private static void sendRollbackSuccessfulResponse(int masterNodeId, RollbackRequest rollbackRequest) {
    RollbackSuccessfulResponse response = RollbackSuccessfulResponse.newBuilder()
            .setRequestUniqueId(rollbackRequest.getRequestUniqueId())
            .build();

    NetworkService.instance().sendToNode(masterNodeId, response);
  }

  private static void sendRollbackErrorResponse(int masterNodeId, RollbackRequest rollbackRequest, String errorMessage) {
    RollbackErrorResponse response = RollbackErrorResponse.newBuilder()
            .setRequestUniqueId(rollbackRequest.getRequestUniqueId())
            .setErrorMessage(errorMessage)
            .build();

    NetworkService.instance().sendToNode(masterNodeId, response);
  }
}
