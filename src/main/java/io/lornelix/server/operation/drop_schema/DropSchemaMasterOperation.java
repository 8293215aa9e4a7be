/*
 * Drops a schema across the cluster, run from the master. First it records the directory paths of
 * the schema and of each of its tables. Then it sends a drop request to every node and blocks
 * until all nodes have answered or a send has failed. Finally it deletes the recorded directories
 * locally and invalidates the select cache for the request. Each response handler marks its node
 * finished, so the count returned by the send is the number of answers the wait expects.
 */
package io.lornelix.server.operation.drop_schema;

import io.lornelix.Schema;
import io.lornelix.Schemas;
import io.lornelix.VTable;
import io.lornelix.file.IO;
import io.lornelix.server.Request;
import io.lornelix.server.RequestHelper;
import io.lornelix.server.RequestIdentifier;
import io.lornelix.server.SelectCacheHelper;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.RequestNetMessageHandler;
import io.lornelix.server.net.message.DropSchemaErrorResponse;
import io.lornelix.server.net.message.DropSchemaRequest;
import io.lornelix.server.net.message.DropSchemaSuccessfulResponse;
import io.lornelix.server.net.utils.ChannelFutureUtils;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DropSchemaMasterOperation {

   private static final Logger LOGGER = LogManager.getLogger(DropSchemaMasterOperation.class);

   public static void execute(Request request) throws Exception {

      // Folder paths are gathered before the drop request goes out, while Schemas.get still
      // resolves the schema and its tables.
      List<String> foldersToDrop = preDropSchema(request);
      executeDropSchema(request);
      postDropSchema(foldersToDrop);

      SelectCacheHelper.instance().invalidateCache(request);
   }

   private static List<String> preDropSchema(Request request) {
      Schema schema = Schemas.get(request.getSql().getSchema());
      // Table folders are listed first and the schema folder last, so the children are deleted
      // before their parent directory.
      List<String> foldersToDrop = schema.getAllVTables().stream().map(VTable::getDirPath).collect(Collectors.toList());
      foldersToDrop.add(schema.getDirPath());

      return foldersToDrop;
   }

   private static void executeDropSchema(Request request) throws IOException {

      DropSchemaRequest dropSchemaRequest = DropSchemaRequest.newBuilder()
            .setRequestUniqueId(request.getInfos().getUniqueId())
            .setSchemaName(request.getSql().getSchema())
            .build();

      int taskCount = NetworkService.instance().sendToAllNodes(dropSchemaRequest, ChannelFutureUtils.doOnError(() -> onSendError(request)));
      // One pending task is registered per node reached. A send failure does not count down per
      // node; onSendError sets an error and finishes the whole request instead.
      request.getInfos().addSubmittedTask(taskCount);
      request.waitFinished();
   }

   private static void postDropSchema(List<String> foldersToDrop) throws IOException {
      // Every folder is tried even after an earlier deletion fails, and only the last IOException
      // is rethrown. For example, if the first two of three folders fail, the third is still
      // deleted and the second failure is thrown.
      IOException ioException = null;
      for (String folder : foldersToDrop) {
         try {
            if (IO.fileExists(folder)) {
               IO.deleteDirectory(folder);
            }
         } catch (IOException e) {
            LOGGER.error("Unable to delete folder: {}", folder);
            ioException = e;
         }
      }

      if (ioException != null) {
         throw ioException;
      }
   }

   @RequestNetMessageHandler
   public static void onDropSchemaSuccessfulResponse(int nodeId, Request request, DropSchemaSuccessfulResponse response) {
      RequestIdentifier.finish(request, nodeId);
   }

   @RequestNetMessageHandler
   public static void onDropSchemaErrorResponse(int nodeId, Request request, DropSchemaErrorResponse response) {
      // The node's error is recorded before that node is marked finished, so it is already set
      // when waitFinished returns.
      RequestHelper.setErrorFromNode(request, response.getErrorMessage(), nodeId);
      RequestIdentifier.finish(request, nodeId);
   }

   private static void onSendError(Request request) {
      request.setError("Cannot send DROP SCHEMA request to node-server");
      request.finish();
   }
}
