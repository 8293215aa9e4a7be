/*
 * Removes a user on a node. The work runs on a pool thread and sends one response to the master.
 * That response carries the error message when removal failed with an IOException, and carries
 * none on success.
 */
package io.lornelix.server.operation.drop_user;

import io.lornelix.admin.HiveAuthProvider;
import io.lornelix.server.NodeServer;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.DropUserRequest;
import io.lornelix.server.net.message.DropUserResponse;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DropUserNodeOperation {

   private static final Logger LOGGER = LogManager.getLogger(DropUserNodeOperation.class);

   @NetMessageHandler
   public static void execute(int masterNodeId, DropUserRequest request) {
      NodeServer.executeOnPool(() -> doExecute(masterNodeId, request));
   }

   private static void doExecute(int masterNodeId, DropUserRequest request) {
      String errorMessage = null;
      try {
         HiveAuthProvider.removeUser(request.getName());
      } catch (IOException e) {
         LOGGER.error("I/O error while droping new user: '{}'", request.getName(), e);
         // A null value means success and leaves the response field unset; the master's
         // hasErrorMessage check relies on this.
         errorMessage = e.getMessage();
      }

      DropUserResponse.Builder builder = DropUserResponse.newBuilder().setRequestUniqueId(request.getRequestUniqueId());

      if (null != errorMessage) {
         builder.setErrorMessage(errorMessage);
      }

      NetworkService.instance().sendToNode(masterNodeId, builder.build());
   }

}
