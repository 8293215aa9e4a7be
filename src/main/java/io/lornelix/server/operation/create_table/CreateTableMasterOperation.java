package io.lornelix.server.operation.create_table;

import io.lornelix.VTable;
import io.lornelix.file.IO;
import io.lornelix.server.Cluster;
import io.lornelix.server.Master;
import io.lornelix.server.Request;
import io.lornelix.server.RequestHelper;
import io.lornelix.server.RequestIdentifier;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.RequestNetMessageHandler;
import io.lornelix.server.net.message.CreateTableErrorResponse;
import io.lornelix.server.net.message.CreateTableRequest;
import io.lornelix.server.net.message.CreateTableSuccessfulResponse;
import io.lornelix.server.net.utils.ChannelFutureUtils;
import io.lornelix.tree.SQL;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Master operation to manage CREATE TABLE in cluster.
 * <p>
 * Executed on master server.
 */
public class CreateTableMasterOperation {

    /**
     * Logger
     */
    private static final Logger LOGGER = LogManager.getLogger(CreateTableMasterOperation.class);

    /**
     * Execute the CREATE TABLE operation
     *
     * @param request to execute
     * @throws Exception if an error occurs
     */
    public static void execute(Request request) throws Exception {

        // Returns only after every contacted node has answered, because the error check below
        // reads the combined result of all nodes.
        sendCreateTableRequest(request);

        // A failure on any node removes the table from every node, including nodes that succeeded,
        // and the INSERT step is then skipped.
        boolean dropped = dropTableIfError(request);

        if (dropped) {
            return;
        }

        // table created from a query (create table + insert into)
        executeInsertIntoIfNeeded(request);
    }

    /**
     * Send the CREATE TABLE statement to all node-servers nodes
     *
     * @param request to execute
     */
    private static void sendCreateTableRequest(Request request) throws IOException {
        QueryInfo info = request.getInfos();
        SQL sql = request.getSql();

        CreateTableRequest createTableRequest = CreateTableRequest.newBuilder()
                .setRequestUniqueId(info.getUniqueId())
                .setUser(sql.getUser())
                .setSessionId(sql.getHiveSessionId())
                .setStatement(request.getStatement())
                .build();

        // On a local file system the primary node-server must create the table before any other
        // node is contacted. Otherwise all nodes receive the request at once.
        if (IO.isLocalFS()) {
            // call primary node-server first, then the others
            sendForLocalFs(request, createTableRequest);
        } else {
            // The returned count is how many answers waitFinished waits for. A failed send marks
            // the request in error through onSendError.
            int taskCount = NetworkService.instance().sendToAllNodes(createTableRequest,
                    ChannelFutureUtils.doOnError(() -> onSendError(request)));
            request.getInfos().addSubmittedTask(taskCount);

            // wait for all table created
            request.waitFinished();
        }
    }

    /**
     * Send the CREATE TABLE request for local FS
     * - first to primary node-server
     * - then to other nodes
     *
     * @param request            to execute
     * @param createTableRequest to send on network layer
     */
    private static void sendForLocalFs(Request request, CreateTableRequest createTableRequest) throws IOException {
        QueryInfo info = request.getInfos();

        int primaryNodeId = Cluster.getInstance().getNodes().getCurrentPrimaryMasterNode();
        int primaryTaskCount = NetworkService.instance().sendToNode(primaryNodeId, createTableRequest,
                ChannelFutureUtils.doOnError(() -> onSendError(request)));
        // Zero tasks means nothing reached the primary, so there is nothing to wait for and the
        // other nodes are never contacted.
        if (0 == primaryTaskCount) {
            // error occurs
            request.setError("Cannot send CREATE TABLE request to primary node-server");
            return;
        }
        request.getInfos().addSubmittedTask(primaryTaskCount);
        // Blocks until the primary answers, so the other nodes only see the statement once the
        // primary has handled it.
        request.waitFinished();

        // wait until table is created
        if (request.hasError()) {
            return;
        }

        // The primary is left out because it has already run the statement.
        int otherNodesTaskCount = NetworkService.instance().sendToAllNodesButOne(primaryNodeId, createTableRequest,
                ChannelFutureUtils.doOnError(() -> onSendError(request)));
        // These tasks are added to the same request, so the second wait also covers the remaining
        // nodes.
        info.addSubmittedTask(otherNodesTaskCount);

        request.waitFinished();
    }

    /**
     * Drop table if error occurs during operation
     *
     * @param request to execute
     * @return true if table is dropped
     */
    private static boolean dropTableIfError(Request request) throws IOException {

        if (request.hasError()) {
            String vTableName = request.getSql().getVTable().getFullName();

            LOGGER.error("An error occurs during creation of table `{}`. " +
                    "It will be drop on every node. Error is : {}", vTableName, request.getErrorMessage());

            // IF EXISTS keeps the drop valid on nodes where the table was never created.
            String dropStatement = String.format("DROP TABLE IF EXISTS %s", vTableName);

            // The drop is a separate hidden request, so the caller's request keeps its original
            // error message.
            Request dropRequest = Master.get().createHiddenRequest(dropStatement, request.getSql().getUser());
            Master.get().executeAndCleanRequest(dropRequest);

            return true;
        }

        return false;
    }

    /**
     * Handle a table created from a query: execute an insert into + drop table if it fails.
     *
     * @param request to process
     */
    private static void executeInsertIntoIfNeeded(Request request) throws IOException {
        SQL sql = request.getSql();
        VTable vTable = sql.getVTable();

        // Only a table defined by a query needs filling. It must already exist on every node,
        // which is why this runs after the creation step.
        if (vTable.createdFromQuery()) {

            // For a table db.t with source "SELECT a FROM s", this builds "INSERT INTO TABLE db.t
            // SELECT a FROM s".
            String insertIntoStatement = String.format("INSERT INTO TABLE %s %s", vTable.getFullName(), vTable.getAsSource());
            Request insertRequest = Master.get().createHiddenRequest(insertIntoStatement, sql.getUser());
            Master.get().executeAndCleanRequest(insertRequest);

            if (insertRequest.hasError()) {
                // The insert error is copied to the caller so the whole statement fails, even
                // though the table was created first.
                request.setError(insertRequest.getErrorMessage());
                LOGGER.warn("An error occurs while creating a table from a select, drop table: '{}'", vTable.getFullName());
                // This drop passes an empty user, while the rollback in dropTableIfError passes
                // the caller's user.
                Request dropTable = Master.get().createHiddenRequest("DROP TABLE IF EXISTS " + vTable.getFullName(), "");
                Master.get().executeAndCleanRequest(dropTable);
            }
        }
    }

    /**
     * Handle response of successful CREATE TABLE request on another node
     *
     * @param nodeId   where message is coming from
     * @param request  where response is coming from
     * @param response of the node
     */
    @RequestNetMessageHandler
    public static void onCreateTableSuccessfulResponse(int nodeId, Request request,
                                                       CreateTableSuccessfulResponse response) {
        RequestIdentifier.finish(request, nodeId);
    }

    /**
     * Handle response of CREATE TABLE in error on another node
     *
     * @param nodeId   where message is coming from
     * @param request  where response is coming from
     * @param response of the node
     */
    @RequestNetMessageHandler
    public static void onCreateTableErrorResponse(int nodeId, Request request, CreateTableErrorResponse response) {
        // The error is recorded before the node is marked finished, so a thread woken by the
        // finish already sees it.
        RequestHelper.setErrorFromNode(request, response.getErrorMessage(), nodeId);
        RequestIdentifier.finish(request, nodeId);
    }

    /**
     * Handle an error during CREATE TABLE network sending
     *
     * @param request where the error occurred
     */
    private static void onSendError(Request request) {
        // The error is set before finish, so the thread waiting in waitFinished sees it when it
        // resumes.
        request.setError("Cannot send CREATE TABLE request to node-server");
        request.finish();
    }
}
