/*
 * Runs an export of one table on a node. The handler moves the work to the node pool. The worker
 * resolves the schema, the table and the index, and then either runs an export query or replies at
 * once with an empty end message. That empty reply lets the master count this node as finished
 * when there is nothing to export or an error occurs: an unknown table, an external or view table,
 * a metadata-only request, a missing index, or an index that fails to load.
 */
package io.lornelix.server.operation.export;

import io.lornelix.KillQueryManager;
import io.lornelix.Schemas;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.export.ExportQuery;
import io.lornelix.export.storage.ExportType;
import io.lornelix.server.NodeServer;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.ExportEnd;
import io.lornelix.server.net.message.ExportRequest;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExportNodeOperation {

   private static final Logger LOGGER = LogManager.getLogger(ExportNodeOperation.class);

   @NetMessageHandler
   public static void execute(int nodeId, ExportRequest exportRequest) {
      NodeServer.executeOnPool(() -> executeExport(nodeId, exportRequest));
   }

   private static void executeExport(int nodeId, ExportRequest exportRequest) {
      // The schema is checked first, and getVTable is called only when the schema exists.
      VTable vtable = null == Schemas.get(exportRequest.getSchemaName()) ? null
            : Schemas.getVTable(exportRequest.getSchemaName(), exportRequest.getTableName());
      if (null == vtable) {
         LOGGER.error("Unable to export table: '{}.{}', table not found.", exportRequest.getSchemaName(), exportRequest.getTableName());
         NetworkService.instance().sendToNode(nodeId, buildExportEnd(exportRequest.getRequestUniqueId()));
         return;
      }
      // The index lookup may return null. That result is checked only after the kill and no-data
      // checks, so views and metadata-only exports never need an index.
      Table table = exportRequest.hasIndexName() ? vtable.getTable(exportRequest.getIndexName()) : vtable.getMain();

      // A killed request returns here without sending any reply to the master.
      if (KillQueryManager.getInstance().isKilled(exportRequest.getRequestUniqueId())) {
         return;
      }

      if (vtable.isExternal() || vtable.isView() || exportRequest.getOnlyMetadata()) {
         // no data to export for external or view tables, nor for metadata-only exports
         // send return message
         NetworkService.instance().sendToNode(nodeId, buildExportEnd(exportRequest.getRequestUniqueId()));
         return;
      }

      if (null == table) {
         LOGGER.error("Unable to export table: '{}', no available index.", vtable.getFullName());
         NetworkService.instance().sendToNode(nodeId, buildExportEnd(exportRequest.getRequestUniqueId()));
         return;
      }

      executeExport(nodeId, vtable, table, exportRequest);
   }

   private static void executeExport(int nodeId, VTable vtable, Table table, ExportRequest exportRequest) {

      try {
         // An IOException from loading or exporting is logged and answered with an empty end
         // message. Other exceptions are not caught here.
         table.loadIfNeed();
         // The export type is rebuilt from the enum constant name that the master sent with
         // name().
         ExportQuery query = new ExportQuery(nodeId, vtable, table, exportRequest.getDestinationFolder(),
               ExportType.valueOf(exportRequest.getExportType()),
               exportRequest.getCustomSeparator(),
               exportRequest.getUser(),
               exportRequest.getRequestUniqueId());

         query.execute();

      } catch (IOException e) {
         LOGGER.error("Cannot export index: '{}' of table: '{}', unable to load index.", table.getName(), vtable.getFullName(), e);
         NetworkService.instance().sendToNode(nodeId, buildExportEnd(exportRequest.getRequestUniqueId()));

      }
   }

   private static ExportEnd buildExportEnd(int requestUniqueId) {
      return ExportEnd.newBuilder()
            .setRequestUniqueId(requestUniqueId)
            .build();
   }
}
