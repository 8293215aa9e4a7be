package io.lornelix.server.operation.create_view;

import io.lornelix.server.Master;
import io.lornelix.server.Request;
import io.lornelix.server.RequestHelper;
import io.lornelix.server.RequestIdentifier;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.RequestNetMessageHandler;
import io.lornelix.server.net.message.CreateViewErrorResponse;
import io.lornelix.server.net.message.CreateViewRequest;
import io.lornelix.server.net.message.CreateViewSuccessfulResponse;
import io.lornelix.server.net.utils.ChannelFutureUtils;
import io.lornelix.tree.SQL;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Master operation to manage CREATE VIEW in cluster.
 * <p>
 * Executed on master server.
 */
public class CreateViewMasterOperation {

    /**
     * Logger
     */
    private static final Logger LOGGER = LogManager.getLogger(CreateViewMasterOperation.class);

    /**
     * Execute the CREATE VIEW operation
     *
     * @param request to execute
     * @throws Exception if an error occurs
     */
    public static void execute(Request request) throws Exception {
        QueryInfo info = request.getInfos();
        SQL sql = request.getSql();

        CreateViewRequest createViewRequest = CreateViewRequest.newBuilder()
                .setRequestUniqueId(info.getUniqueId())
                .setUser(sql.getUser())
                .setSessionId(sql.getHiveSessionId())
                .setStatement(request.getStatement())
                .build();

        // All nodes receive the statement at once. The count is how many answers to wait for, and
        // a failed send marks the request in error.
        int taskCount = NetworkService.instance().sendToAllNodes(createViewRequest,
                        ChannelFutureUtils.doOnError(() -> onSendError(request)));
        info.addSubmittedTask(taskCount);

        // wait for all views created
        request.waitFinished();

        // drop view if an error occurs
        dropViewIfError(request);
    }

    /**
     * Drop VIEW if error occurs during operation
     *
     * @param request to execute
     */
    private static void dropViewIfError(Request request) throws IOException {
        // A failure on any node drops the view everywhere, including nodes that succeeded, so no
        // node keeps a view the cluster reported as failed.
        if (request.hasError()) {
            String viewName = request.getSql().getView().getFullName();

            LOGGER.error("An error occurs during creation of view `{}`. " +
                    "It will be drop on every node. Error is : {}", viewName, request.getErrorMessage());

            // IF EXISTS keeps the drop valid on nodes where the view was never created.
            String dropStatement = String.format("DROP VIEW IF EXISTS %s", viewName);

            // drop on each node
            Request dropRequest = Master.get().createHiddenRequest(dropStatement, request.getSql().getUser());
            // The drop runs as its own hidden request, so the original error on the caller's
            // request is kept.
            Master.get().executeAndCleanRequest(dropRequest);
        }
    }

    /**
     * Handle response of successful CREATE VIEW request on another node
     *
     * @param nodeId   where message is coming from
     * @param request  where response is coming from
     * @param response of the node
     */
    @RequestNetMessageHandler
    public static void onCreateViewSuccessfulResponse(int nodeId, Request request,
                                                      CreateViewSuccessfulResponse response) {
        RequestIdentifier.finish(request, nodeId);
    }

    /**
     * Handle response of CREATE VIEW in error on another node
     *
     * @param nodeId   where message is coming from
     * @param request  where response is coming from
     * @param response of the node
     */
    @RequestNetMessageHandler
    public static void onCreateViewErrorResponse(int nodeId, Request request, CreateViewErrorResponse response) {
        // The error is recorded before the node is marked finished, so the waiting thread sees it
        // as soon as it wakes.
        RequestHelper.setErrorFromNode(request, response.getErrorMessage(), nodeId);
        RequestIdentifier.finish(request, nodeId);
    }

    /**
     * Handle an error during CREATE VIEW network sending
     *
     * @param request where the error occurred
     */
    private static void onSendError(Request request) {
        // The error is set before finish, so dropViewIfError sees it after waitFinished returns.
        request.setError("Cannot send CREATE VIEW request to node-server");
        request.finish();
    }
}
