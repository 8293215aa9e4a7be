/*
 * Exports tables across the cluster, run from the master. The tables in the export parameters are
 * handled one at a time, each under a read lock: the master sends export requests to the nodes,
 * waits for every node's end message, and then writes that table's metadata. Nodes report progress
 * through start, feedback and end messages, and the handlers feed these into the request's load
 * info. As soon as the total error count rises above zero the query is killed. A kill stops the
 * loop before the next table and skips metadata for the current one.
 */
package io.lornelix.server.operation.export;

import io.lornelix.KillQueryManager;
import io.lornelix.VTable;
import io.lornelix.conf.UserPrivilegeConfiguration;
import io.lornelix.export.ExportMetadata;
import io.lornelix.server.ExportParameters;
import io.lornelix.server.Request;
import io.lornelix.server.RequestIdentifier;
import io.lornelix.server.RequestLockHelper;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.server.load.FileLoadStatus;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.RequestNetMessageHandler;
import io.lornelix.server.net.message.ExportEnd;
import io.lornelix.server.net.message.ExportFeedback;
import io.lornelix.server.net.message.ExportRequest;
import io.lornelix.server.net.message.ExportStart;
import io.lornelix.server.net.utils.ChannelFutureUtils;
import io.lornelix.tree.SQL;

import org.apache.commons.lang3.StringUtils;

public class ExportMasterOperation {

   public static void execute(Request request) throws Exception {
      QueryInfo info = request.getInfos();
      ExportParameters parameters = request.getSql().getExport();

      for (VTable vTable : parameters.getVTables()) {
         // The kill check runs before each table. A kill stops the remaining tables, but tables
         // already exported are left as they are.
         if (info.isKilled()) {
            return;
         }
         // The read lock covers sending, waiting and the metadata write for this one table only.
         RequestLockHelper.executeReadProtected(request, () -> exportVTable(request, vTable), vTable);
      }
   }

   private static void exportVTable(Request request, VTable vTable) throws Exception {
      QueryInfo info = request.getInfos();
      int taskCount = sendExportRequests(request, vTable);
      info.addSubmittedTask(taskCount);

      // The same request is waited on once per table, so its finished state is reset here for the
      // next table's tasks.
      request.waitFinishedAndReset();

      if (!info.isKilled()) {
         // metadata is exported in every case, including metadata-only exports
         ExportMetadata.exportTable(vTable, request.getSql().getExport());
      }
   }

   private static int sendExportRequests(Request request, VTable vTable) {
      ExportRequest exportRequest = buildExportRequest(request, vTable);
      // A dimension table is sent to one random node, so one end message is expected. Other tables
      // go to every node, and one end message is expected from each.
      if (vTable.isDimensionTable()) {
         // On a send failure the whole request is finished at once rather than one node at a time.
         return NetworkService.instance().sendToOneRandomNode(exportRequest, ChannelFutureUtils.doOnError(request::finish));
      }
      return NetworkService.instance().sendToAllNodes(exportRequest, ChannelFutureUtils.doOnError(request::finish));
   }

   private static ExportRequest buildExportRequest(Request request, VTable vTable) {
      QueryInfo info = request.getInfos();
      SQL sql = request.getSql();

      ExportRequest.Builder builder = ExportRequest.newBuilder()
            .setRequestUniqueId(info.getUniqueId())
            .setSchemaName(vTable.getSchema().getName())
            .setTableName(vTable.getName())
            .setDestinationFolder(sql.getExport().getDestinationFolder())
            .setExportType(sql.getExport().getType().name())
            .setOnlyMetadata(sql.getExport().isOnlyMetadata())
            .setUser(sql.getUser());
      // The index name is optional. A null or empty value leaves the field unset, and the node
      // then exports the table's main index.
      if (StringUtils.isNotEmpty(sql.getExport().getUseIndex())) {
         builder.setIndexName(sql.getExport().getUseIndex());
      }

      // The separator is set only when one was given; otherwise the field stays unset.
      if (null != sql.getExport().getCustomSeparator()) {
         builder.setCustomSeparator(sql.getExport().getCustomSeparator());
      }

      return builder.build();
   }

   @RequestNetMessageHandler
   public static void onExportStart(int nodeId, Request request, ExportStart exportStart) {
      QueryInfo info = request.getInfos();

      // A node that lists no indexes still gets one entry, with an empty name and a zero status,
      // so it appears in the load info. Otherwise each index is registered with its expected line
      // count.
      if (exportStart.getIndexesList().isEmpty()) {
         updateExportInfo(request, false, "", new FileLoadStatus());
      } else {
         exportStart.getIndexesList().forEach(indexInfo ->
               info.addFile(indexInfo.getName(), indexInfo.getLineCount())
         );
      }
   }

   @RequestNetMessageHandler
   public static void onExportFeedback(int nodeId, Request request, ExportFeedback exportFeedback) {
      FileLoadStatus fileLoadStatus = new FileLoadStatus();
      // A feedback message carries only a line count. It is recorded as the insert count for that
      // index, with isEnd set to false.
      fileLoadStatus.setNbInsert(exportFeedback.getLineCount());

      updateExportInfo(request, false, exportFeedback.getIndex(), fileLoadStatus);
   }

   @RequestNetMessageHandler
   public static void onExportEnd(int nodeId, Request request, ExportEnd exportEnd) {
      // Final statuses are applied for every index before the node is marked finished, so the
      // totals are complete when the wait returns.
      if (exportEnd.getIndexesList().isEmpty()) {
         updateExportInfo(request, true, "", new FileLoadStatus());
      } else {
         exportEnd.getIndexesList().forEach(indexInfo -> {
            FileLoadStatus fileLoadStatus = new FileLoadStatus();
            fileLoadStatus.setNbInsert(indexInfo.getLineCount());
            fileLoadStatus.setNbError(indexInfo.getErrorCount());
            fileLoadStatus.setError(indexInfo.getErrorMessage());

            updateExportInfo(request, true, indexInfo.getName(), fileLoadStatus);
         });
      }
      RequestIdentifier.finish(request, nodeId);
   }

   private static void updateExportInfo(Request request, boolean isEnd, String index, FileLoadStatus fileLoadStatus) {
      QueryInfo info = request.getInfos();

      info.updateLoadInfo(isEnd, index, fileLoadStatus);

      // The kill is guarded by the isKilled check, so only the first update that sees errors
      // issues it. The kill is issued as the first user with the admin role, or with an empty name
      // if there is none.
      if ((info.getLoadStatus().getTotalError() > 0) && !KillQueryManager.getInstance().isKilled(info.getUniqueId())) {
         String adminUser = UserPrivilegeConfiguration.firstUserInAdminRole().orElse("");
         KillQueryManager.kill(info.getUniqueId(), adminUser, "export failed: " + fileLoadStatus.getError());
      }
   }
}
