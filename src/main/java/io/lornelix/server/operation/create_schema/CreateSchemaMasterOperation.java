/*
 * Master side of CREATE SCHEMA: it broadcasts the schema name, owner and statement to every node,
 * waits for the request to finish, and if any node or send failed it rolls back by running a
 * hidden DROP SCHEMA IF EXISTS for the same schema as the same user. Node responses finish each
 * node's part through RequestIdentifier, with error messages recorded on the request first; a send
 * failure errors and finishes the whole request.
 */
package io.lornelix.server.operation.create_schema;

import io.lornelix.server.Master;
import io.lornelix.server.Request;
import io.lornelix.server.RequestHelper;
import io.lornelix.server.RequestIdentifier;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.RequestNetMessageHandler;
import io.lornelix.server.net.message.CreateSchemaErrorResponse;
import io.lornelix.server.net.message.CreateSchemaRequest;
import io.lornelix.server.net.message.CreateSchemaSuccessfulResponse;
import io.lornelix.server.net.utils.ChannelFutureUtils;
import io.lornelix.tree.SQL;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CreateSchemaMasterOperation {

    private static final Logger LOGGER = LogManager.getLogger(CreateSchemaMasterOperation.class);

    public static void execute(Request createSchema) throws Exception {
        QueryInfo info = createSchema.getInfos();
        SQL sql = createSchema.getSql();

        CreateSchemaRequest createSchemaRequest = CreateSchemaRequest
            .newBuilder()
            .setRequestUniqueId(info.getUniqueId())
            .setSchemaName(sql.getSchema())
            .setOwnerName(sql.getUser())
            .setStatement(sql.getStatement())
            .build();

        int taskCount = NetworkService.instance().sendToAllNodes(createSchemaRequest, ChannelFutureUtils.doOnError(() -> onSendError(createSchema)));
        info.addSubmittedTask(taskCount);
        createSchema.waitFinished();

        dropSchemaIfError(createSchema);
    }

    private static void dropSchemaIfError(Request createSchema) throws IOException {
        // A single failing node is enough to drop the schema everywhere, including on nodes where
        // creation succeeded.
        if (createSchema.hasError()) {
            String schemaName = createSchema.getSql().getSchema();
            LOGGER.error("An error occurs during creation of schema `{}`. It will be drop on every node. Error is : {}", schemaName, createSchema.getErrorMessage());
            // IF EXISTS lets the drop succeed on nodes that never created the schema; for schema
            // sales this gives DROP SCHEMA IF EXISTS `sales`.
            String dropStatement = String.format("DROP SCHEMA IF EXISTS `%s`", schemaName);
            Request dropSchemaRequest = Master.get().createHiddenRequest(dropStatement, createSchema.getSql().getUser());
            // The rollback runs synchronously; the original error stays on createSchema, and any
            // IOException thrown here propagates out of execute.
            Master.get().executeAndCleanRequest(dropSchemaRequest);
        }
    }

    @RequestNetMessageHandler
    public static void onCreateSchemaSuccessfulResponse(int networkId, Request createSchema, CreateSchemaSuccessfulResponse response) {
        RequestIdentifier.finish(createSchema, networkId);
    }

    @RequestNetMessageHandler
    public static void onCreateSchemaErrorResponse(int networkId, Request createSchema, CreateSchemaErrorResponse response) {
        RequestHelper.setErrorFromNode(createSchema, response.getErrorMessage(), networkId);
        RequestIdentifier.finish(createSchema, networkId);
    }

    private static void onSendError(Request createSchema) {
        createSchema.setError("Cannot send CREATE SCHEMA request to node-server");
        createSchema.finish();
    }
}
