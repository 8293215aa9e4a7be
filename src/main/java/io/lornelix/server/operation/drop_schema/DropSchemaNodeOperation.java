/*
 * Drops a schema on a node. The network handler passes the work to the node pool so the message
 * thread returns at once. The worker then removes the schema from the local registry. It replies
 * to the master with a success or an error message, and either reply carries the request's unique
 * id so the master can match it to its waiting request.
 */
package io.lornelix.server.operation.drop_schema;

import io.lornelix.Schemas;
import io.lornelix.server.Cluster;
import io.lornelix.server.NodeServer;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.DropSchemaErrorResponse;
import io.lornelix.server.net.message.DropSchemaRequest;
import io.lornelix.server.net.message.DropSchemaSuccessfulResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DropSchemaNodeOperation {

   private static final Logger LOGGER = LogManager.getLogger(DropSchemaNodeOperation.class);

   @NetMessageHandler
   public static void executeDropSchema(int masterNodeId, DropSchemaRequest dropSchemaRequest) {
      NodeServer.executeOnPool(() -> doExecuteDropSchema(masterNodeId, dropSchemaRequest));
   }

   private static void doExecuteDropSchema(int masterNodeId, DropSchemaRequest dropSchemaRequest) {
      try {
         // This status call runs before the removal. If it throws, the schema is left registered
         // and the master receives an error response instead.
         Cluster.getInstance().getStatus().handleCriticalError();
         Schemas.remove(dropSchemaRequest.getSchemaName());

         sendDropSchemaSuccessfulResponse(masterNodeId, dropSchemaRequest);

      } catch (Exception e) {
         // Any exception, from the status check or from the removal, becomes a single error reply
         // naming the schema and the cause. The master therefore gets one answer from this node on
         // either path.
         String message = String.format("An error occurred for schema `%s` during DROP SCHEMA operation: %s", dropSchemaRequest.getSchemaName(), e.getMessage());
         LOGGER.error(message, e);
         sendDropSchemaErrorResponse(masterNodeId, dropSchemaRequest, message);
      }
   }

   private static void sendDropSchemaSuccessfulResponse(int masterNodeId, DropSchemaRequest dropSchemaRequest) {
      DropSchemaSuccessfulResponse response = DropSchemaSuccessfulResponse.newBuilder()
            .setRequestUniqueId(dropSchemaRequest.getRequestUniqueId())
            .build();
      NetworkService.instance().sendToNode(masterNodeId, response);
   }

   private static void sendDropSchemaErrorResponse(int masterNodeId, DropSchemaRequest dropSchemaRequest, String errorMessage) {
      DropSchemaErrorResponse response = DropSchemaErrorResponse.newBuilder()
            .setRequestUniqueId(dropSchemaRequest.getRequestUniqueId())
            .setErrorMessage(errorMessage)
            .build();
      NetworkService.instance().sendToNode(masterNodeId, response);
   }

}
