/*
 * Runs an import on the master in three passes over the tables to import. First it creates each
 * table's schema and table metadata: schemas through SQL on the master plus a broadcast to all
 * nodes, then a dataspace statement if the export metadata supplies one, then a table-metadata
 * broadcast, and each broadcast blocks until every node has answered. Next it loads each table's
 * data from the files listed for its directory. Last, it commits each table, but only if the
 * request has no error and was not killed. The response handlers and send-error callbacks update
 * the same request object the import waits on, so an error from any node makes the waiting step
 * throw.
 */
package io.lornelix.server.operation.import_data;

import io.lornelix.Schemas;
import io.lornelix.Schemas.SchemaTable;
import io.lornelix.VTable;
import io.lornelix.export.ImportMetadata;
import io.lornelix.server.ImportParameters;
import io.lornelix.server.Master;
import io.lornelix.server.Request;
import io.lornelix.server.RequestHelper;
import io.lornelix.server.RequestIdentifier;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.RequestNetMessageHandler;
import io.lornelix.server.net.message.ImportSchemaMetadataErrorResponse;
import io.lornelix.server.net.message.ImportSchemaMetadataRequest;
import io.lornelix.server.net.message.ImportSchemaMetadataSuccessfulResponse;
import io.lornelix.server.net.message.ImportVTableMetadataErrorResponse;
import io.lornelix.server.net.message.ImportVTableMetadataRequest;
import io.lornelix.server.net.message.ImportVTableMetadataSuccessfulResponse;
import io.lornelix.server.net.utils.ChannelFutureUtils;
import io.lornelix.server.operation.load.LoadMasterOperation;
import io.lornelix.tree.SQL;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ImportMasterOperation {
	public static void execute(Request request) throws Exception {
		ImportParameters importParameters = request.getSql().getImport();
		// The map key is the directory that holds the table's export; the same key is passed to
		// importTable and to ImportMetadata.getFilesToImport.
		Map<String, SchemaTable> tables = importParameters.getTablesToImport();

		List<VTable> importedTables = new ArrayList<>();
		// Metadata for every table is created before any data is loaded; an IOException from one
		// table stops this loop, and the load and commit passes never run.
		for (Map.Entry<String, SchemaTable> entry : tables.entrySet()) {

			VTable vTable = importTable(request, entry.getValue(), entry.getKey());
			importedTables.add(vTable);
		}

		// Because loading is a separate loop, no data load starts until every table's metadata has
		// been created.
		for (Map.Entry<String, SchemaTable> entry : tables.entrySet()) {
			SchemaTable importTable = entry.getValue();

			List<String> filesToImport = ImportMetadata.getFilesToImport(entry.getKey());
			LoadMasterOperation.executeForImport(request, importTable, importParameters, filesToImport);
		}

		// A request error or kill skips all the commits, not only the commit of the table that was
		// affected.
		if (!request.hasError() && !request.isKilled()) {
			for (VTable vTable : importedTables) {
				// Commit each imported table once all data has been loaded
				RequestHelper.executeHiddenRequest(request, "COMMIT " + vTable.getQuotedFullName());
			}
		}
	}

	private static VTable importTable(Request request, SchemaTable schemaTable, String directory) throws IOException {
		SQL sql = request.getSql();
		QueryInfo info = request.getInfos();
		// The schema step runs first and waits on the same request, so any schema error has
		// already thrown before the table broadcast goes out.
		importSchema(request, schemaTable);

		// Null means no dataspace statement is needed for this table; the statement runs under the
		// importing user as a separate request.
		String dataspaceSQL = ImportMetadata.getCreateDataspaceForTable(sql.getImport(), directory, schemaTable);
		if (dataspaceSQL != null) {
			Request dataspaceRequest = Master.get().createRequest(dataspaceSQL, sql.getUser());
			Master.get().executeAndCleanRequest(dataspaceRequest);
		}

		// The table is looked up only after the schema and dataspace steps; a null result stops
		// the import before any node is asked.
		VTable vTable = Schemas.getVTable(schemaTable);
		if (vTable == null) {
			throw new IOException("Cannot create table: " + schemaTable);
		}
		ImportVTableMetadataRequest.Builder builder = ImportVTableMetadataRequest.newBuilder()
				.setRequestUniqueId(info.getUniqueId())
				.setSchemaName(schemaTable.getSchema())
				.setVTableName(schemaTable.getTable())
				.setSourceFolder(sql.getImport().getSourceFolder())
				.setExportType(sql.getImport().getType().name());
		// The separator field is optional in the message, and nodes fall back to an empty string
		// when it is absent.
		if (null != sql.getImport().getSeparator()) {
			builder.setSeparator(sql.getImport().getSeparator());
		}
		// The returned count is added to the request's submitted tasks, and waitFinished blocks
		// until they finish, either one per node reply through RequestIdentifier.finish or through
		// request.finish() in the send-error callback.
		int taskCount = NetworkService.instance().sendToAllNodes(builder.build(),
				ChannelFutureUtils.doOnError(
						() -> onImportVTableMetadataSendError(request)));
		info.addSubmittedTask(taskCount);
		request.waitFinished();
		if (request.hasError()) {
			throw new IOException("Can't create metadata for table: " + schemaTable);
		}
		return vTable;
	}

	@RequestNetMessageHandler
	public static void onImportVTableMetadataSuccessfulResponse(int nodeId, Request request,
			ImportVTableMetadataSuccessfulResponse response) {
		// Marks this node's part of the table-metadata step as done, which lets waitFinished in
		// importTable return once every node has answered.
		RequestIdentifier.finish(request, nodeId);
	}

	@RequestNetMessageHandler
	public static void onImportVTableMetadataErrorResponse(int nodeId, Request request,
			ImportVTableMetadataErrorResponse response) {
		// The error is recorded before the node is marked finished, so the waiting thread sees it
		// when it checks hasError.
		RequestHelper.setErrorFromNode(request, response.getErrorMessage(), nodeId);
		RequestIdentifier.finish(request, nodeId);
	}

	private static void onImportVTableMetadataSendError(Request request) {
		// The error is set before the request is finished so that importTable throws after
		// waitFinished returns.
		request.setError("Cannot send Import-VTable-Metadata request to node-server");
		request.finish();
	}

	private static void importSchema(Request request, SchemaTable schemaTable) throws IOException {
		// Nothing to do if it exists already
		if (Schemas.get(schemaTable.getSchema()) != null) {
			return;
		}
		SQL sql = request.getSql();
		QueryInfo info = request.getInfos();

		// Create schema on master
		Request createSchema = Master.get().createRequest("CREATE SCHEMA IF NOT EXISTS " + quoteIdentifier(schemaTable.getSchema()),
				sql.getUser());
		// This statement runs synchronously, and its error flag is checked on createSchema itself,
		// not on the import request.
		Master.get().executeAndCleanRequest(createSchema);

		if (createSchema.hasError()) {
			throw new IOException("Cannot create schema: " + schemaTable.getSchema());
		}

		ImportSchemaMetadataRequest.Builder builder = ImportSchemaMetadataRequest.newBuilder()
				.setRequestUniqueId(info.getUniqueId())
				.setSchemaName(schemaTable.getSchema())
				.setSourceFolder(sql.getImport().getSourceFolder())
				.setExportType(sql.getImport().getType().name());
		if (null != sql.getImport().getSeparator()) {
			builder.setSeparator(sql.getImport().getSeparator());
		}

		int taskCount = NetworkService.instance().sendToAllNodes(builder.build(),
				ChannelFutureUtils.doOnError(
						() -> onSendError(request)));
		info.addSubmittedTask(taskCount);
		request.waitFinished();
		if (request.hasError()) {
			throw new IOException("Can't create metadata for schema: " + schemaTable.getSchema());
		}
	}

	@RequestNetMessageHandler
	public static void onImportSchemaMetadataSuccessfulResponse(int nodeId, Request request,
			ImportSchemaMetadataSuccessfulResponse response) {
		RequestIdentifier.finish(request, nodeId);
	}

	@RequestNetMessageHandler
	public static void onImportSchemaMetadataErrorResponse(int nodeId, Request request,
			ImportSchemaMetadataErrorResponse response) {
		RequestHelper.setErrorFromNode(request, response.getErrorMessage(), nodeId);
		RequestIdentifier.finish(request, nodeId);
	}

	private static void onSendError(Request request) {
		request.setError("Cannot send Import-Schema-Metadata request to node-server");
		request.finish();
	}

	private static String quoteIdentifier(String name) {
		// Wraps the name in backticks for the CREATE SCHEMA statement, so sales becomes `sales`;
		// the name is not otherwise changed.
		return "`" + name + "`";
	}
}
