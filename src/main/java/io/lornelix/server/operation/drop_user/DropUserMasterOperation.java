/*
 * Drops a user across the cluster, run from the master. It reads the user name from the parsed
 * statement and sends it to all nodes. The number of nodes reached is registered as pending tasks,
 * and the caller blocks until each of those tasks is counted as finished.
 */
package io.lornelix.server.operation.drop_user;

import io.lornelix.admin.HiveAuthProvider;
import io.lornelix.server.Request;
import io.lornelix.server.RequestHelper;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.RequestNetMessageHandler;
import io.lornelix.server.net.message.DropUserRequest;
import io.lornelix.server.net.message.DropUserResponse;
import io.lornelix.server.net.utils.ChannelFutureUtils;

import java.io.IOException;

import org.apache.logging.log4j.Level;

public class DropUserMasterOperation {


   public static void execute(Request request) throws IOException {

      HiveAuthProvider.User user = request.getSql().getCreateUser();

      DropUserRequest dropUserRequest = DropUserRequest.newBuilder()
            .setRequestUniqueId(request.getId())
            .setName(user.getName())
            .build();

      int submittedNodes = NetworkService.instance().sendToAllNodes(dropUserRequest, ChannelFutureUtils.doOnError(() -> onSendError(request)));

      request.getInfos().addSubmittedTask(submittedNodes);
      request.waitFinished();
   }

   private static void onSendError(Request request) {
      // A failed send is recorded as an error and also counted as one finished task. This lets the
      // count still reach the submitted total once the other nodes answer.
      RequestHelper.handleError(request, "Unable to send DropUserRequest to one node", Level.ERROR);
      request.getInfos().incrementFinishedTask();
   }

   @RequestNetMessageHandler
   public static void onDropUserResponse(int nodeId, Request request, DropUserResponse response) {

      // An error reported by a node is recorded, but that node is still counted as finished, so
      // one failing node does not hold up the wait.
      if (response.hasErrorMessage()) {
         RequestHelper.handleError(request, response.getErrorMessage(), Level.ERROR);
      }
      request.getInfos().incrementFinishedTask();
   }
}
