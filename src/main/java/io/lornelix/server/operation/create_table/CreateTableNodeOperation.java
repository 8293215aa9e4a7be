package io.lornelix.server.operation.create_table;

import io.lornelix.VTable;
import io.lornelix.server.Cluster;
import io.lornelix.server.NodeServer;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.CreateTableErrorResponse;
import io.lornelix.server.net.message.CreateTableRequest;
import io.lornelix.server.net.message.CreateTableSuccessfulResponse;
import io.lornelix.tree.SQL;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Node operation to manage CREATE TABLE in cluster.
 * <p>
 * Executed on every node.
 */
public class CreateTableNodeOperation {

    /**
     * Logger
     */
    private static final Logger LOGGER = LogManager.getLogger(CreateTableNodeOperation.class);

    /**
     * Execute on each node-server the CREATE TABLE request and return either a successful
     * or an error response depending on request result to master.
     *
     * @param masterNodeId       on which send response
     * @param createTableRequest to execute
     */
    @NetMessageHandler
    public static void executeCreateTable(int masterNodeId, CreateTableRequest createTableRequest) {
        // The work runs on the node pool, so the network handler returns without waiting for the
        // table to be created.
        NodeServer.executeOnPool(() -> doExecuteCreateTable(masterNodeId, createTableRequest));
    }

    /**
     * Execute the CREATE TABLE operation from CREATE TABLE request
     *
     * @param masterNodeId       on which send response
     * @param createTableRequest to execute
     */
    private static void doExecuteCreateTable(int masterNodeId, CreateTableRequest createTableRequest) {
        // The node parses the statement text sent by the master again, with the master's user and
        // session id.
        SQL sql = SQL.create(createTableRequest.getStatement(),
                null,
                false,
                createTableRequest.getUser(),
                false,
                createTableRequest.getSessionId(),
                SQL.Operation.CREATE
        );

        // A parse error is sent back instead of thrown, so the master still receives an answer
        // from this node and its wait can end.
        if (StringUtils.isNotEmpty(sql.getError())) {
            sendCreateTableErrorResponse(masterNodeId, createTableRequest, sql.getError());
            return;
        }

        VTable vTable = sql.getVTable();
        // Without a table there is nothing to create. Sending an error response keeps the master
        // from waiting on this node forever.
        if (null == vTable) {
            sendCreateTableErrorResponse(masterNodeId, createTableRequest,
                    "Cannot process CREATE TABLE operation, table not found.");
            return;
        }

        doExecuteCreateTable(masterNodeId, createTableRequest, vTable);
    }

    /**
     * Do execute the CREATE TABLE operation
     *
     * @param masterNodeId       on which send response
     * @param createTableRequest to execute
     * @param vTable             associated to the operation
     */
    private static void doExecuteCreateTable(int masterNodeId, CreateTableRequest createTableRequest, VTable vTable) {
        try {
            // This check sits inside the try, so if it throws, the master gets an error response
            // rather than losing the exception in the pool task.
            Cluster.getInstance().getStatus().handleCriticalError();

            vTable.create(createTableRequest.getUser(), createTableRequest.getStatement());

            sendCreateTableSuccessfulResponse(masterNodeId, createTableRequest);
        } catch (Exception e) {
            // Any exception becomes an error message that carries the table name and the cause,
            // and it is logged here and on the master.
            String message = "An error occurred for table " + vTable.getFullName() +
                    " during CREATE TABLE operation: " + e.getMessage();
            LOGGER.error(message, e);
            sendCreateTableErrorResponse(masterNodeId, createTableRequest, message);
        }
    }

    /**
     * Send successful response of CREATE TABLE operation on node
     *
     * @param masterNodeId       on which send response
     * @param createTableRequest to process
     */
    private static void sendCreateTableSuccessfulResponse(int masterNodeId, CreateTableRequest createTableRequest) {
        // Only the request id is sent back; the master uses it to find the waiting request.
        CreateTableSuccessfulResponse response = CreateTableSuccessfulResponse.newBuilder()
                .setRequestUniqueId(createTableRequest.getRequestUniqueId())
                .build();

        NetworkService.instance().sendToNode(masterNodeId, response);
    }

    /**
     * Send an error message to master node-server
     *
     * @param masterNodeId       on which send response
     * @param createTableRequest to process
     * @param errorMessage       to send
     */
    private static void sendCreateTableErrorResponse(int masterNodeId, CreateTableRequest createTableRequest,
                                                     String errorMessage) {
        CreateTableErrorResponse response = CreateTableErrorResponse.newBuilder()
                .setRequestUniqueId(createTableRequest.getRequestUniqueId())
                .setErrorMessage(errorMessage)
                .build();

        NetworkService.instance().sendToNode(masterNodeId, response);
    }
}
