/*
 * Node-side handlers for the two metadata steps of an import. Each handler moves its work onto the
 * node pool. The pooled task rebuilds ImportParameters from the message fields, applies the
 * metadata through a new ImportMetadata, and sends one reply, success or error, to the node that
 * asked; the reply carries the same request id so the master can match it. Any exception,
 * including an export type name that matches no constant, is logged and turned into the error
 * response.
 */
package io.lornelix.server.operation.import_data;

import io.lornelix.Schemas.SchemaTable;
import io.lornelix.export.ImportMetadata;
import io.lornelix.export.storage.ExportType;
import io.lornelix.server.ImportParameters;
import io.lornelix.server.NodeServer;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.ImportSchemaMetadataErrorResponse;
import io.lornelix.server.net.message.ImportSchemaMetadataRequest;
import io.lornelix.server.net.message.ImportSchemaMetadataSuccessfulResponse;
import io.lornelix.server.net.message.ImportVTableMetadataErrorResponse;
import io.lornelix.server.net.message.ImportVTableMetadataRequest;
import io.lornelix.server.net.message.ImportVTableMetadataSuccessfulResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ImportNodeOperation {
	private static final Logger LOGGER = LogManager.getLogger(ImportNodeOperation.class);

	@NetMessageHandler
	public static void executeImportSchemaMetadata(int masterNodeId, ImportSchemaMetadataRequest request) {
		NodeServer.executeOnPool(() -> doImportSchemaMetadata(masterNodeId, request));
	}

	private static void doImportSchemaMetadata(int masterNodeId, ImportSchemaMetadataRequest request) {
		try {
			// Only the schema is named in this message, so the table part is null.
			SchemaTable schemaTable = new SchemaTable(request.getSchemaName(), null);
			// ExportType.valueOf throws IllegalArgumentException for a name with no matching
			// constant, and the catch below reports that as an error response; an absent separator
			// becomes the empty string.
			ImportParameters importParameters = new ImportParameters(request.getSourceFolder(), schemaTable,
					ExportType.valueOf(request.getExportType()),
					request.hasSeparator() ? request.getSeparator() : "");
			// The schema step imports only the schema's privileges.
			new ImportMetadata().importSchemaPrivileges(importParameters, schemaTable);

			sendImportSchemaMetadataSuccessfulResponse(masterNodeId, request);
		} catch (Exception e) {
			String message = "Error while import importing metadata for schema '" + request.getSchemaName() + "' : " + e.getMessage();
			LOGGER.error(message, e);
			sendImportSchemaMetadataErrorResponse(masterNodeId, request, message);
		}
	}

	private static void sendImportSchemaMetadataSuccessfulResponse(int masterNodeId, ImportSchemaMetadataRequest request) {
		ImportSchemaMetadataSuccessfulResponse response = ImportSchemaMetadataSuccessfulResponse
				.newBuilder().setRequestUniqueId(request.getRequestUniqueId()).build();

		// The reply goes to masterNodeId, the sender of the request, with no error callback, so a
		// lost reply is not reported here.
		NetworkService.instance().sendToNode(masterNodeId, response);
	}

	private static void sendImportSchemaMetadataErrorResponse(int masterNodeId, ImportSchemaMetadataRequest request, String errorMessage) {
		ImportSchemaMetadataErrorResponse response = ImportSchemaMetadataErrorResponse
				.newBuilder().setRequestUniqueId(request.getRequestUniqueId()).setErrorMessage(errorMessage).build();

		NetworkService.instance().sendToNode(masterNodeId, response);
	}

	@NetMessageHandler
	public static void executeImportVTableMetadata(int masterNodeId, ImportVTableMetadataRequest request) {
		NodeServer.executeOnPool(() -> doImportVTableMetadata(masterNodeId, request));
	}

	private static void doImportVTableMetadata(int masterNodeId, ImportVTableMetadataRequest request) {
		try {
			SchemaTable schemaTable = new SchemaTable(request.getSchemaName(), request.getVTableName());
			ImportParameters importParameters = new ImportParameters(request.getSourceFolder(), schemaTable,
					ExportType.valueOf(request.getExportType()),
					request.hasSeparator() ? request.getSeparator() : "");
			ImportMetadata importMetadata = new ImportMetadata();
			// Table metadata, roles and privileges are imported in this order; an exception at any
			// step skips the remaining steps and the success response.
			importMetadata.importVTableMetaData(importParameters, schemaTable);
			importMetadata.importRoles(importParameters);
			importMetadata.importPrivileges(importParameters);
			
			sendImportVTableMetadataSuccessfulResponse(masterNodeId, request);
		} catch (Exception e) {
			// The table appears as schema.table in the message, for example sales.orders, followed
			// by the exception's own message.
			String message = "Error while import importing metadata for vTable '" + request.getSchemaName() + "." + request.getVTableName() + "' : " + e.getMessage();
			LOGGER.error(message, e);
			sendImportVTableMetadataErrorResponse(masterNodeId, request, message);
		}
	}

	private static void sendImportVTableMetadataSuccessfulResponse(int masterNodeId, ImportVTableMetadataRequest request) {
		ImportVTableMetadataSuccessfulResponse response = ImportVTableMetadataSuccessfulResponse
				.newBuilder().setRequestUniqueId(request.getRequestUniqueId()).build();

		NetworkService.instance().sendToNode(masterNodeId, response);
	}

	private static void sendImportVTableMetadataErrorResponse(int masterNodeId, ImportVTableMetadataRequest request, String errorMessage) {
		ImportVTableMetadataErrorResponse response = ImportVTableMetadataErrorResponse
				.newBuilder().setRequestUniqueId(request.getRequestUniqueId()).setErrorMessage(errorMessage).build();

		NetworkService.instance().sendToNode(masterNodeId, response);
	}

}
