/*
 * Runs a save-partitions request on a node and replies to the requesting master node. The work
 * moves to the node server pool, where the named table is looked up and its saveLink method is
 * called. A success or error response carrying the request's unique identifier then goes back to
 * the master. A missing table, an exception from the save, or an exception while sending the
 * success response each ends in an error response.
 */
package io.lornelix.server.operation.save_partitions;

import io.lornelix.Schemas;
import io.lornelix.VTable;
import io.lornelix.server.NodeServer;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.SavePartitionsErrorResponse;
import io.lornelix.server.net.message.SavePartitionsRequest;
import io.lornelix.server.net.message.SavePartitionsSuccessfulResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>
 *     Node operation saving the partitions of a vTable on this node.
 * </p>
 *
 */
public class SavePartitionsNodeOperation {
  private static final Logger LOGGER = LogManager.getLogger(SavePartitionsNodeOperation.class);

  @NetMessageHandler
  public static void execute(int masterNodeId, SavePartitionsRequest request) {
    // The save is run on the node server pool rather than on the calling network thread.
    NodeServer.executeOnPool(() -> doExecute(masterNodeId, request));
  }

  private static void doExecute(int masterNodeId, SavePartitionsRequest request) {
    try {
      VTable vTable = Schemas.getVTable(request.getSchemaName(), request.getVTableName());
      // A missing table is reported to the master with a message naming the schema and table,
      // instead of being treated as an exception.
      if (null == vTable) {
        String errorMessage = String.format("Cannot process SAVE PARTITIONS operation, table `%s`.`%s` not found.",
          request.getSchemaName(), request.getVTableName());

        sendSavePartitionsErrorResponse(masterNodeId, request, errorMessage);
        return;
      }

      vTable.saveLink();
      sendSavePartitionsSuccessfulResponse(masterNodeId, request);
    } catch (Exception e) {
      // The exception message is embedded in the reply, e.g. table `s`.`t` with a message-less
      // exception gives "... during SAVE PARTITIONS operation: null"; it is also logged with the
      // stack trace.
      String message = String.format("An error occurred for table `%s`.`%s` during SAVE PARTITIONS operation: %s",
        request.getSchemaName(), request.getVTableName(), e.getMessage());

      LOGGER.error(message, e);
      sendSavePartitionsErrorResponse(masterNodeId, request, message);
    }
  }

  private static void sendSavePartitionsSuccessfulResponse(
    int masterNodeId, SavePartitionsRequest request) {

    // Only the unique identifier is sent back, and the master side counts it as one received
    // response.
    SavePartitionsSuccessfulResponse response = SavePartitionsSuccessfulResponse.newBuilder()
            .setRequestUniqueId(request.getRequestUniqueId())
            .build();

    NetworkService.instance().sendToNode(masterNodeId, response);
  }

  private static void sendSavePartitionsErrorResponse(int masterNodeId, SavePartitionsRequest request,
                                                String errorMessage) {
    SavePartitionsErrorResponse response = SavePartitionsErrorResponse.newBuilder()
            .setRequestUniqueId(request.getRequestUniqueId())
            .setErrorMessage(errorMessage)
            .build();

    NetworkService.instance().sendToNode(masterNodeId, response);
  }
}
