/*
 * Coordinates a delete from the master node. execute publishes a DeleteContext as a request
 * attribute and, under the request's write protection, checks the target indexes and broadcasts a
 * DeleteRequest. It then blocks twice on the context's synchronizers: first until all nodes have
 * reported started queries or an error, then until every started query has reported finishing. The
 * three network handlers feed node answers into the request's task counts and, through the
 * attribute, into the context. After execute removes the attribute, late answers still update the
 * request but skip the context. A re-init, error or kill found after either wait ends the delete
 * with a logged DeleteException.
 */
package io.lornelix.server.operation.delete;

import io.lornelix.server.Request;
import io.lornelix.server.RequestHelper;
import io.lornelix.server.RequestLockHelper;
import io.lornelix.server.SelectCacheHelper;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.RequestNetMessageHandler;
import io.lornelix.server.net.message.DeleteErrorResponse;
import io.lornelix.server.net.message.DeleteQueryFinishedNotification;
import io.lornelix.server.net.message.DeleteRequest;
import io.lornelix.server.net.message.DeleteStartedResponse;
import io.lornelix.server.net.utils.ChannelFutureUtils;
import io.lornelix.server.operation.index_state.IndexStateMasterOperation;
import io.lornelix.tree.SQL;

import java.io.IOException;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class contains only static methods
 */
public class DeleteMasterOperation {
    private static final Logger LOGGER = LogManager.getLogger(DeleteMasterOperation.class);

    public static void execute(final Request request) throws Exception {

        final DeleteContext deleteContext = new DeleteContext();
        request.setAttribute(DeleteContext.ATTRIBUTE_KEY, deleteContext);
        try {
            RequestLockHelper.executeWriteProtected(request, () -> executeDelete(request, deleteContext), false);

            // delete cache if needed
            SelectCacheHelper.instance().invalidateCache(request);

        } finally {
            // Removing the attribute in finally means the context never outlives this call, even
            // when the protected section throws.
            request.removeAttribute(DeleteContext.ATTRIBUTE_KEY);
        }
    }

    private static void executeDelete(final Request request, final DeleteContext context) throws IOException {
        final SQL sql = request.getSql();
        try {
            // check state of the indexes on which delete should apply
            IndexStateMasterOperation.checkIndexes(request, sql.getVTable());

            // This must run before the waits, because the started condition compares the number of
            // answering nodes with this count.
            final int submittedNodes = sendDeleteRequest(request, context);
            context.setSubmittedNodes(submittedNodes);

            // blocking wait until all started delete queries is available
            request.waitFinished(context.startedDeleteQuerySynchronizer());
            // Ends the delete before the second wait starts if the request was interrupted by
            // re-init, has an error or was killed.
            checkRequestError(request);

            // blocking wait until all finished delete queries is available
            request.waitFinished(context.finishedDeleteQuerySynchronizer());
            checkRequestError(request);

        } catch (final DeleteException e) {
            LOGGER.error("Delete on '{}' failed", sql.getVTable().getFullName(), e);
        }
    }

    private static int sendDeleteRequest(final Request request, final DeleteContext context) {
        final SQL sql = request.getSql();
        final DeleteRequest deleteRequest = DeleteRequest.newBuilder()
                .setRequestUniqueId(request.getInfos().getUniqueId())
                .setUser(sql.getUser())
                .setSessionId(sql.getHiveSessionId())
                .setStatement(request.getStatement())
                .build();

        final int submittedNodes = NetworkService.instance().sendToAllNodes(deleteRequest,
                ChannelFutureUtils.doOnError(() -> onSendError(request, context)));

        // Each node counts as one task, closed by its started or error response or by a failed
        // send, and its started queries add more tasks. Example: three nodes each starting two
        // queries give 3 + 6 = 9 submitted tasks and, once every node responds and notifies, 9
        // finished.
        request.getInfos().addSubmittedTask(submittedNodes);

        return submittedNodes;
    }

    /**
     * A failed send counts as that node's finished task and as an error, so the started wait does
     * not hang waiting for that node.
     */
    private static void onSendError(final Request request, final DeleteContext context) {
        RequestHelper.handleError(request, "Unable to send DeleteRequest to one node", Level.ERROR);
        request.getInfos().incrementFinishedTask();
        context.addDeleteOnError();
    }

    private static void checkRequestError(final Request request) throws DeleteException {
        if (request.isInterruptedByReInit()) {
            throw new DeleteException("Delete failed due to re-init interruption");
        } else if (request.hasError()) {
            throw new DeleteException("Delete failed due to error: " + request.getErrorMessage());
        } else if (request.isKilled()) {
            throw new DeleteException("Delete failed, request killed");
        }
    }

    @RequestNetMessageHandler
    public static void onDeleteStartedResponse(final int nodeId, final Request request, final DeleteStartedResponse response) {
        request.getInfos().incrementFinishedTask();
        // Adds the queries this node started as new tasks, each closed later by one finished
        // notification.
        request.getInfos().addSubmittedTask(response.getDeleteQueriesCount());

        request.<DeleteContext>getAttribute(DeleteContext.ATTRIBUTE_KEY)
                .ifPresent(context -> context.addStartedDeleteQueries(nodeId, response.getDeleteQueriesCount()));
    }

    @RequestNetMessageHandler
    public static void onDeleteErrorResponse(final int nodeId, final Request request, final DeleteErrorResponse response) {
        RequestHelper.handleError(request, response.getErrorMessage(), Level.ERROR);
        request.getInfos().incrementFinishedTask();

        request.<DeleteContext>getAttribute(DeleteContext.ATTRIBUTE_KEY)
                .ifPresent(DeleteContext::addDeleteOnError);
    }

    @RequestNetMessageHandler
    public static void onDeleteQueryFinishedNotification(final int nodeId, final Request request, final DeleteQueryFinishedNotification notification) {
        // A query error is recorded on the request, but the query still counts as finished, so the
        // finished wait is not held up.
        if (notification.hasErrorMessage()) {
            RequestHelper.handleError(request, notification.getErrorMessage(), Level.ERROR);
        }
        request.getInfos().incrementFinishedTask();

        request.<DeleteContext>getAttribute(DeleteContext.ATTRIBUTE_KEY)
                .ifPresent(context -> context.incrementFinishedDeleteQuery(nodeId));
    }

}
