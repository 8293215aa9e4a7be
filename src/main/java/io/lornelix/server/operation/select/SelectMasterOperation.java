/*
 * Runs a SELECT on the master: it rejects the request when a global result-size check fails,
 * passes through the select cache, answers all-constant selects locally, and otherwise sends a
 * SelectRequest to one or all nodes and blocks until they are done. Node results arrive through
 * processSelectResult and processSelectMergeResult, which either append lines to the request as
 * plain rows, ordered rows or merged aggregates, or forward them to a send-row session for
 * fact-join sub-requests. Both report their line counts to the SelectContext.
 * onSelectFinishResponse records node metrics and each node's sent-line count, so a wait ends once
 * every node has finished and every sent line has been processed. Sub-requests are awaited in
 * order before the parent, and each finished sub-request's result is pushed out through its
 * send-row session.
 */
package io.lornelix.server.operation.select;

import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.collection.ArrayByte;
import io.lornelix.conf.ConfMonitoringOptions;
import io.lornelix.metric.GlobalResultSize;
import io.lornelix.metric.MetricFactory;
import io.lornelix.metric.SizeLimitError;
import io.lornelix.server.Cluster;
import io.lornelix.server.Master;
import io.lornelix.server.Request;
import io.lornelix.server.RequestHelper;
import io.lornelix.server.SelectCacheHelper;
import io.lornelix.server.SendRowHelper;
import io.lornelix.server.SendRowSession;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.RequestNetMessageHandler;
import io.lornelix.server.net.message.SelectFinishResponse;
import io.lornelix.server.net.message.SelectRequest;
import io.lornelix.server.net.utils.ChannelFutureUtils;
import io.lornelix.tree.Line;
import io.lornelix.tree.Results;
import io.lornelix.tree.SQL;
import io.lornelix.tree.Tree;
import io.lornelix.tree.parsers.ParserUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Select operation.
 */
public class SelectMasterOperation {

    private static final Logger LOGGER = LogManager.getLogger(SelectMasterOperation.class);

    private static final GlobalResultSize GLOBAL_LIMIT_CHECKER = MetricFactory.getGlobalLimitChecker();

    /**
     * Execute a select instruction into a request.
     *
     * @param request object containing the request to be executed
     * @throws Exception in case an exception is raised.
     */
    public static void execute(Request request) throws Exception {
        // The check runs before the cache is consulted, and a rejected request gets an error and
        // returns without throwing.
        Optional<SizeLimitError> check = GLOBAL_LIMIT_CHECKER.check();
        if (check.isPresent()) {
            String errorMsg = check.get().getErrorMesssage();
            LOGGER.info("Request denied: {}", errorMsg);
            request.setError("Cluster memory overload, request rejected. (" + errorMsg + ")");
            return;
        }

        SelectCacheHelper.instance().getCachedResultOrExecute(request, SelectMasterOperation::executeSelect);
    }


    private static void executeSelect(Request request) throws Exception {
        // LIMIT 0 returns with no rows, without creating a context or contacting any node.
        if (request.getSql().getLimit() == 0) {
            return;
        }

        if (request.hasJdbcDelegation()) {
            request.executeDelegate();
            return;
        }

        // try-with-resources closes all send-row sessions even when execution fails, and the
        // finally block removes the attribute, so node messages arriving later find no context and
        // are ignored through ifPresent.
        try (SelectContext context = new SelectContext(request.getId())) {
            request.setAttribute(SelectContext.ATTRIBUTE_KEY, context);
            doExecuteSelect(request, context);
        } finally {
            request.removeAttribute(SelectContext.ATTRIBUTE_KEY);
        }
    }

    private static void doExecuteSelect(Request request, SelectContext context) throws Exception {
        // Results are combined with |= so that the remaining sub-requests and the parent are still
        // awaited after one of them fails.
        boolean errors = false;
        try {
            if (executeConstStatementOnCurrentNode(request)) {
                return;
            }

            int submittedNodeCount = sendExecuteSelect(request, context);
            // This must be set before any wait below, because areAllQueriesFinished compares
            // finish counts against it.
            context.setSubmittedNodes(submittedNodeCount);

            // wait for subqueries to finish
            for (Request subRequest : request.getSubRequests()) {
                errors |= waitForSubRequest(request, subRequest, context);
            }

            errors |= waitForParentRequest(request, context);

        } finally {
            // The request manager entry is cleared whether waiting succeeded or threw, and before
            // the failure exception below is raised.
            Cluster.getInstance().getRequestManager().clearRequest(request.getId());
        }

        if (errors) {
            throw new Exception("The query failed: " + request.getErrorMessage());
        }
    }

    private static boolean executeConstStatementOnCurrentNode(Request request) {
        SQL sql = request.getSql();
        // Only a dummy virtual table whose select expressions are all constant is evaluated
        // locally; any non-constant expression falls through to the distributed path.
        if (sql.getTable() != null && sql.getVTable().isDummy()) {
            for (int i = 0; i < sql.getSelectLength(); i++) {
                Tree select = sql.getSelect(i);
                if (!select.isConstant()) {
                    return false;
                }
            }

            // The expressions are constant, so a line built from the SQL alone is enough input to
            // evaluate them.
            Line line = new Line(sql);
            Object[] result = new Object[sql.getSelectLength()];

            for (int i = 0; i < sql.getSelectLength(); i++) {
                // Select types other than LONG, DOUBLE and STRING leave that column null in the
                // single result row.
                switch (sql.getSelectType(i)) {
                    case LONG:
                        result[i] = RequestHelper.getObject(request, sql.getSelect(i).evalLong(line), i);
                        break;
                    case DOUBLE:
                        result[i] = RequestHelper.getObject(request, sql.getSelect(i).evalDouble(line), i);
                        break;
                    case STRING:
                        result[i] = RequestHelper.getObject(request, String.valueOf(sql.getSelect(i).evalStr(line)), i);
                        break;
                    default:
                        break;
                }
            }
            request.acceptResult(result);
            return true;
        }
        return false;
    }

    private static int sendExecuteSelect(Request request, SelectContext context) {
        SQL sql = request.getSql();
        SelectRequest selectRequest = SelectRequest
            .newBuilder()
            .setRequestUniqueId(request.getId())
            .setUser(sql.getUser())
            .setSessionId(sql.getHiveSessionId())
            .setStatement(request.getStatement())
            .addAllIndexes(sql.getChosenIndexes())
            .build();

        int submittedNodeCount;
        // The returned count becomes submittedNodes. If sendToAllNodes reports 4 nodes, for
        // example, waiting needs 4 finish responses per sub-request.
        if (request.isSelectOnOneNode()) {
            submittedNodeCount = NetworkService
                .instance()
                .sendToNode(Cluster.getInstance().getHost().getNodeIdentifier(),
                    selectRequest, ChannelFutureUtils.doOnError(() -> onSendError(request, context)));
        } else {
            submittedNodeCount = NetworkService
                .instance()
                .sendToAllNodes(selectRequest, ChannelFutureUtils.doOnError(() -> onSendError(request, context)));
        }
        request.getInfos().addSubmittedTask(submittedNodeCount);
        request.setRecursiveSubmittedTask(submittedNodeCount);
        return submittedNodeCount;
    }

    /**
     * Marks the request failed and wakes the finished-queries waiters, so they do not wait for
     * responses that will not arrive.
     */
    private static void onSendError(Request request, SelectContext context) {
        request.setError("Cannot send SELECT request to node-server");
        context.failedToSendSelectOperation();
    }


    private static boolean waitForSubRequest(Request rootRequest, Request request, SelectContext context)
        throws IOException {
        SQL sql = request.getSql();
        // The session is opened before waiting, so fact-join rows that sendRows streams during the
        // wait reuse this same session through computeIfAbsent, and it is closed when this block
        // ends.
        try (SendRowSession sendRowSession = context.sendRowSession(request.getSubRequestId(), sql.getSelectType())) {
            // Waiting happens in two phases: first every submitted node has reported finishing,
            // then every line those nodes reported sending has been processed.
            request.waitFinished(context.finishedQueriesSynchronizer(request.getSubRequestId()));
            if (0 < request.getNbErrors()) {
                // After a node error, the session still gets empty rows, and true is returned so
                // the caller records the failure and carries on waiting for the others.
                SendRowHelper.sendEmptyRows(sendRowSession, request.isSelectOnOneNode());
                return true;
            }
            request.waitFinished(context.processedLinesSynchronizer(request.getSubRequestId()));
            if (0 < request.getNbErrors()) {
                SendRowHelper.sendEmptyRows(sendRowSession, request.isSelectOnOneNode());
                return true;
            }

            request.finish();

            SelectResultComputer.computeSelectResult(request);

            request.printAndUpdateRequestState();

            // When the root request has been killed, empty rows are sent instead of the computed
            // result.
            if (rootRequest.getInfos().isKilled()) {
                SendRowHelper.sendEmptyRows(sendRowSession, request.isSelectOnOneNode());
            } else {
                if (sql.isSubJoin()) {
                    SendRowHelper.sendRow(sendRowSession, request.getResultOutput(), request.isSelectOnOneNode());
                } else {
                    VTable queryTable = sql.getTable().getVTable();
                    // The data is already split by bucket in the query result if
                    // the deepest table of the sub query has all data on node
                    boolean allDataOnSubQuery = ParserUtils.canSendSelectOnOneNode(sql.getParent(), true);
                    if (queryTable.getSubQuery() != null && !sql.getVTable().isUnion()) {
                        Table t = getDeepestTable(queryTable.getSubQuery().getTable());
                        // A null deepest table means a union was found in the sub-query chain,
                        // which counts as not having all data on node.
                        allDataOnSubQuery = t != null
                            ? t.hasFlag(Table.Flag.ALL_DATA_ON_NODE)
                            : false;
                    }
                    // dummy and union queries never count as having all data on node
                    boolean check = sql.getTable().hasFlag(Table.Flag.ALL_DATA_ON_NODE)
                        && !sql.getVTable().isDummy()
                        && !sql.getVTable().isUnion();
                    // if this table has the flag but is part of a sub/view query whose
                    // data is not all on node, the query is not considered as having
                    // all data on node.
                    boolean hasAllData = check && allDataOnSubQuery;

                    SendRowHelper.sendRowSplit(sendRowSession, request.getResultOutput(), request.isSelectOnOneNode(), hasAllData);
                }
            }

            // Cleanup runs only after the result has been sent, on both the normal and the killed
            // paths.
            RequestHelper.cleanRequestAfterExecution(request, true);
        }
        return false;
    }

    /**
     * Follows the sub-query chain down to the innermost table and returns null once a nested
     * virtual table is a union; for a view A over sub-query B over table C, it returns C.
     */
    private static Table getDeepestTable(Table vt) {
        VTable deep = vt.getVTable();
        Table deepTable = vt;
        while (deep.getSubQuery() != null) {
            deepTable = deep.getSubQuery().getTable();
            deep = deep.getSubQuery().getRealVTable();
            if (deep.isUnion()) {
                return null;
            }
        }
        return deepTable;
    }


    /**
     * Uses the same two-phase wait as a sub-request but has no send-row session, so the computed
     * root result stays on the request.
     */
    private static boolean waitForParentRequest(Request request, SelectContext context)
        throws IOException {
        request.waitFinished(context.finishedQueriesSynchronizer(request.getSubRequestId()));
        if (0 < request.getNbErrors()) {
            return true;
        }
        request.waitFinished(context.processedLinesSynchronizer(request.getSubRequestId()));
        if (0 < request.getNbErrors()) {
            return true;
        }
        request.finish();

        SelectResultComputer.computeSelectResult(request);

        request.printAndUpdateRequestState();

        return false;
    }

    @RequestNetMessageHandler
    public static void onSelectFinishResponse(
        int nodeId, Request request, SelectFinishResponse response) {

        // update request metrics
        Request tgt = response.getSubRequestId() == 0
            ? request
            : request.getSubRequest(response.getSubRequestId()).orElse(null);

        if (tgt != null && response.hasMetricInfo()) {
            SelectFinishResponse.MetricsInfo metricInfo = response.getMetricInfo();
            QueryInfo info = tgt.getInfos();

            if (ConfMonitoringOptions.PRINT_REQUEST_STATES.getBoolean() && LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("[%d,%d] Finish select response : adding %s to %s for max. memory",
                    tgt.getId(), tgt.getSubRequestId(),
                    FileUtils.byteCountToDisplaySize(metricInfo.getMemoryUsage()),
                    FileUtils.byteCountToDisplaySize(info.getMaxWorkerMemory())
                ));
            }

            info.addQueryEvictions(metricInfo.getEvictionCount());
            info.addMaxMemoryWorker(metricInfo.getMemoryUsage());
            info.addReadLinesFromBuckets(metricInfo.getLineReadFromBucketCount());
            info.addDiskUsage(metricInfo.getDiskUsage());
            info.addQueryFreeze(metricInfo.getFreezeDuration());
            info.setIsBigIndex(metricInfo.getUseBigIndex());
        }

        // the request is over
        request.setError(response.getErrorMessage());

        // Records this node's finish and the line count it sent; once execution has ended the
        // attribute is gone and nothing is recorded.
        request.<SelectContext>getAttribute(SelectContext.ATTRIBUTE_KEY)
            .ifPresent(context -> context.finishedQuery(response.getSubRequestId(), response.getSentLineCount()));
    }

    /**
     * For a fact-join sub-request (subRequestId > 0), rows are forwarded through the send-row
     * session; otherwise they are appended to the request's local result.
     */
    public static void processSelectResult(int requestId, int subRequestId, InputStream inputStream) throws IOException {
        try (DataInputStream dataInputStream = new DataInputStream(new BufferedInputStream(inputStream))) {
            Request rootRequest = Master.getRequestAndLogMissing(requestId);
            if (rootRequest == null) {
                throw new IOException("Cannot process select result, cannot find request: " + requestId);
            }

            Request request = retrieveRequest(rootRequest, subRequestId);

            long lineCount;
            if (0 < subRequestId && request.getSql().isSelectFactJoin()) {
                lineCount = sendRows(request, dataInputStream);
            } else {
                lineCount = appendSelect(request, dataInputStream);
            }

            // The count covers every line read, including lines skipped by the limit or by a kill,
            // so the processed total can reach the submitted total.
            rootRequest.<SelectContext>getAttribute(SelectContext.ATTRIBUTE_KEY)
                .ifPresent(
                    context -> context.incrementProcessedLines(subRequestId, lineCount));
        }
    }

    /**
     * Same flow as processSelectResult, except that non-fact-join lines carry merged aggregate
     * results that are combined into the request.
     */
    public static void processSelectMergeResult(int nodeId, int requestId, int subRequestId, InputStream inputStream)
        throws IOException {
        try (DataInputStream dataInputStream = new DataInputStream(new BufferedInputStream(inputStream))) {
            Request rootRequest = Master.getRequestAndLogMissing(requestId);
            if (rootRequest == null) {
                throw new IOException("Cannot process select result, cannot find request: " + requestId);
            }

            Request request = retrieveRequest(rootRequest, subRequestId);

            long lineCount;
            if (0 < subRequestId && request.getSql().isSelectFactJoin()) {
                lineCount = sendRows(request, dataInputStream);
            } else {
                lineCount = appendMerge(nodeId, request, dataInputStream);
            }

            rootRequest.<SelectContext>getAttribute(SelectContext.ATTRIBUTE_KEY)
                .ifPresent(
                    context -> context.incrementProcessedLines(subRequestId, lineCount));
        }

    }

    /**
     * Sub-request ids are 1-based: id 2 maps to array index 1, and an id larger than the array
     * length raises IOException.
     */
    private static Request retrieveRequest(Request rootRequest, int subRequestId) throws IOException {
        if (0 == subRequestId) {
            return rootRequest;
        } else if (rootRequest.getSubRequests().length >= subRequestId) {
            return rootRequest.getSubRequests()[subRequestId - 1];
        } else {
            throw new IOException("Unexpected subId received for request: " + rootRequest.getId());
        }
    }


    private static long sendRows(Request request, DataInputStream dataInputStream) throws IOException {
        SQL sql = request.getSql();
        Request rootRequest = request.getRootRequest();
        // Without a context there is no session to send to, so this throws. The session is not
        // closed here, because the context and waitForSubRequest own it.
        SendRowSession sendRowSession = rootRequest.<SelectContext>getAttribute(SelectContext.ATTRIBUTE_KEY)
            .map(context -> context.sendRowSession(request.getSubRequestId(), sql.getSelectType()))
            .orElseThrow(() -> new IOException(
                "Cannot get send-row-session for request " + request.getId() + ":" + request.getSubRequestId()));
        long lineCount = 0;
        ArrayByte buf = new ArrayByte().init(16);
        // One byte is consumed before each line, and end of stream (-1) ends the loop.
        while (-1 != dataInputStream.read()) {
            Object[] line = SelectStreamHelper.readLine(request, dataInputStream, buf);
            SendRowHelper.sendRow(sendRowSession, line, request.isSelectOnOneNode());
            lineCount++;
        }
        return lineCount;
    }


    // we treat two cases here:
    // - no orderBy: append the lines as they come, up to the limit
    // - orderBy: append the lines to the order-by-only results
    private static long appendSelect(Request request, DataInputStream dataInputStream) throws IOException {
        SQL sql = request.getSql();
        // A virtual table counts as external only when no concrete table is set.
        boolean isExternal = sql.getVTable() != null
            && sql.getVTable().isExternal()
            && sql.getTable() == null;
        // For external tables, the order by is ignored and the order of the
        // result set of the target database is kept.
        if (null != sql.getOrders() && !isExternal) {
            request.createHashOrderByOnly();
            return appendSelectWithOrderBy(request, dataInputStream);
        } else {
            return appendSimpleSelect(request, dataInputStream);
        }
    }

    private static long appendSimpleSelect(
        Request request, DataInputStream dataInputStream) throws IOException {
        SQL sql = request.getSql();
        long lineCount = 0;
        ArrayByte buf = new ArrayByte().init(16);
        while (-1 != dataInputStream.read()) {
            Object[] line = SelectStreamHelper.readLine(request, dataInputStream, buf);
            lineCount++;
            // The limit is checked only if the global limit is not yet reached; getAndIncrement
            // then counts the row. With LIMIT 10 and 10 rows accepted, the 11th check returns 10,
            // which fails 10 < 10, so the row is skipped but still counted in lineCount.
            if (!request.isGlobalLimitReached()
                && request.getAndIncrementNbResults() < sql.getLimit()
                && (!sql.isAll() || sql.getSelectLength() > 0)) {

                QueryInfo info = request.getInfos();
                if (info.isKilled()) {
                    request.setError("query killed by user");
                    // A killed query sets an error and skips the row, but reading continues so the
                    // stream is drained and every line is counted.
                    continue;
                }

                request.acceptResult(line);
            }
        }
        return lineCount;
    }

    private static long appendSelectWithOrderBy(Request request, DataInputStream dataInputStream) throws IOException {
        SQL sql = request.getSql();
        QueryInfo info = request.getInfos();
        request.createHashOrderByOnly();
        long lineCount = 0;
        while (-1 != dataInputStream.read()) {
            // Each line carries only its dimension key here, and it is added to the order-by-only
            // results with a copy of the SQL's result template.
            ArrayByte dim = SelectStreamHelper.readAllDimensions(request, dataInputStream);

            Results results = sql.results.copy();

            lineCount++;
            if (info.isKilled()) {
                request.setError("query killed by user");
                continue;
            }

            request.addOrderByOnlyResult(results, dim);
        }
        return lineCount;
    }

    /**
     * Append the results of a merge operation returning all the read lines.
     */
    private static long appendMerge(int nodeId, Request request, DataInputStream dataInputStream) throws IOException {
        long startAppendMerge = System.nanoTime();
        AppendMergeResult appendMergeResult = doAppendMerge(request, dataInputStream);

        if (request.printQueryStatistics() && LOGGER.isInfoEnabled()) {
            // System.nanoTime deltas are divided by 1,000,000 to log milliseconds.
            long appendMergeDuration = (System.nanoTime() - startAppendMerge) / 1000000;
            LOGGER.info(
                "Append merge from inode {} for request {} took {} ms. Append in HashMap took {} ms for {} rows.",
                nodeId, request.getId(), appendMergeDuration, appendMergeResult.appendHashDuration() / 1000000,
                request.getNumberOfResults());
        }
        return appendMergeResult.lineCount();
    }

    private static AppendMergeResult doAppendMerge(
        Request request, DataInputStream dataInputStream) throws IOException {
        SQL sql = request.getSql();
        QueryInfo info = request.getInfos();
        AppendMergeResult appendMergeResult = new AppendMergeResult();

        while (-1 != dataInputStream.read()) {
            ArrayByte dim = SelectStreamHelper.readSelectDimensions(request, dataInputStream);
            // Each line is a dimension key followed by aggregate results loaded from the same
            // stream, so both reads must happen even for rows that are dropped.
            Results lresults = sql.results.copy().load(dataInputStream);
            // A row with empty aggregate results is logged and dropped without being added.
            if (lresults.isEmpty()) {
                LOGGER.warn("A row has been discarded because it has a null aggregate result");
            } else if (info.isKilled()) {
                request.setError("query killed by user");
            } else if (request.printQueryStatistics()) {
                long start = System.nanoTime();
                request.addResult(lresults, dim);
                appendMergeResult.incrementAppendHashDuration(System.nanoTime() - start);

            } else {
                request.addResult(lresults, dim);
            }
            // every read line is counted, even discarded ones
            appendMergeResult.incrementLineCount();
        }
        return appendMergeResult;
    }


    /**
     * Mutable accumulator filled by doAppendMerge within a single call, carrying both the line
     * count and the total hash-insertion time in nanoseconds.
     */
    private static final class AppendMergeResult {

        private long lineCount = 0;
        private long appendHashDuration = 0;

        private AppendMergeResult() {
        }

        private long lineCount() {
            return lineCount;
        }

        private long appendHashDuration() {
            return appendHashDuration;
        }

        private void incrementLineCount() {
            this.lineCount += 1;
        }

        private void incrementAppendHashDuration(long delta) {
            this.appendHashDuration += delta;
        }
    }

}
