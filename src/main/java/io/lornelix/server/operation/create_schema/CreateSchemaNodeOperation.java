/*
 * Node side of CREATE SCHEMA: each CreateSchemaRequest is handed to the node pool, which registers
 * the schema with its owner and statement through Schemas.add and replies to the requesting
 * network id. A success response or, on any exception, an error response carries the request's
 * unique id so the master can match it to the waiting request.
 */
package io.lornelix.server.operation.create_schema;

import io.lornelix.Schemas;
import io.lornelix.server.Cluster;
import io.lornelix.server.NodeServer;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.CreateSchemaErrorResponse;
import io.lornelix.server.net.message.CreateSchemaRequest;
import io.lornelix.server.net.message.CreateSchemaSuccessfulResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CreateSchemaNodeOperation {

    private static final Logger LOGGER = LogManager.getLogger(CreateSchemaNodeOperation.class);

    @NetMessageHandler
    public static void executeCreateSchema(int networkId, CreateSchemaRequest createSchemaRequest) {
        NodeServer.executeOnPool(() -> doExecuteCreateSchema(networkId, createSchemaRequest));
    }

    private static void doExecuteCreateSchema(int networkId, CreateSchemaRequest createSchemaRequest) {
        try {
            // Runs before Schemas.add, so if it throws, no schema is added and the master receives
            // an error reply instead.
            Cluster.getInstance().getStatus().handleCriticalError();
            Schemas.add(
                createSchemaRequest.getSchemaName(),
                createSchemaRequest.getOwnerName(),
                createSchemaRequest.getStatement());

            sendCreateSchemaSuccessfulResponse(networkId, createSchemaRequest);
        } catch (Exception e) {
            // The message names the schema and appends the exception's message, which prints as
            // null when the exception has none; after such a reply the master drops the schema on
            // every node.
            String message = String.format("An error occurred for schema `%s` during CREATE SCHEMA operation: %s", createSchemaRequest.getSchemaName(), e.getMessage());
            LOGGER.error(message, e);
            sendCreateSchemaErrorResponse(networkId, createSchemaRequest, message);
        }
    }

    private static void sendCreateSchemaSuccessfulResponse(int networkId, CreateSchemaRequest createSchema) {
        CreateSchemaSuccessfulResponse createSchemaSuccessfulResponse = CreateSchemaSuccessfulResponse
            .newBuilder()
            .setRequestUniqueId(createSchema.getRequestUniqueId())
            .build();

        NetworkService.instance().sendToNode(networkId, createSchemaSuccessfulResponse);
    }

    private static void sendCreateSchemaErrorResponse(int networkId, CreateSchemaRequest createSchema, String errorMessage) {
        CreateSchemaErrorResponse createSchemaErrorResponse = CreateSchemaErrorResponse
            .newBuilder()
            .setRequestUniqueId(createSchema.getRequestUniqueId())
            .setErrorMessage(errorMessage)
            .build();

        NetworkService.instance().sendToNode(networkId, createSchemaErrorResponse);
    }
}
