/*
 * Master side of a stream fetch. It runs a SQL query whose rows carry a METADATA$ACTION column and
 * routes INSERT rows through a FetchStreamSession to the nodes. DELETE rows are collected as
 * partitions to delete in a FetchStreamResult. execute registers a FetchStreamContext on the
 * request so the two message handlers can record node summaries and errors, then blocks until the
 * nodes confirm their inserts. Prejoin computing is started before reading and stopped afterwards;
 * null is returned when a prejoin table has a join with no index.
 */
package io.lornelix.server.operation.synchronize.stream;

import io.lornelix.Delegate;
import io.lornelix.Field;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.file.PartFile;
import io.lornelix.jdbc.JDBC2TypeConverter;
import io.lornelix.joins.PreJoinExecutor;
import io.lornelix.joins.PreJoinSession;
import io.lornelix.server.Client;
import io.lornelix.server.Request;
import io.lornelix.server.RequestHelper;
import io.lornelix.server.net.annotation.RequestNetMessageHandler;
import io.lornelix.server.net.message.SynchronizeExecutedInsertsSummary;
import io.lornelix.server.net.message.SynchronizeInsertsExecutionError;
import io.lornelix.server.operation.synchronize.SynchronizeHelper;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FetchStreamMasterOperation {

    private static final Logger LOGGER = LogManager.getLogger(FetchStreamMasterOperation.class);

    private static final String ACTION = "METADATA$ACTION";
    private static final String ACTION_INSERT = "INSERT";
    private static final String ACTION_DELETE = "DELETE";

    public static FetchStreamResult execute(Request request, VTable vTable, Statement statement, String sqlStatement) throws Exception {
        FetchStreamContext context = new FetchStreamContext(request);
        try {
            // Set before any row is sent, so node replies that arrive during the fetch find the
            // context.
            request.setAttribute(FetchStreamContext.ATTRIBUTE_KEY, context);
            FetchStreamResult fetchStreamResult = fetchStream(context, vTable, statement,  sqlStatement);
            // Null only when the prejoin index check fails, in which case there is nothing to wait
            // for.
            if (fetchStreamResult == null)
                return null;
            // The wait starts only after fetchStream has stored the submitted counts; with an
            // empty map the condition would already hold.
            request.waitFinished(context.executedInsertsSynchronizer());
            return fetchStreamResult;
        } finally {
            // Removed even on failure; replies that arrive later find no attribute and are dropped
            // by ifPresent.
            request.removeAttribute(FetchStreamContext.ATTRIBUTE_KEY);
        }
    }

    private static FetchStreamResult fetchStream(FetchStreamContext context, VTable vTable, Statement statement, String sqlStatement) throws Exception {
        int masterNodeId = Client.get().getNodeIdentifier();
        PreJoinSession preJoinSession = PreJoinExecutor.getInstance().startJoinComputing(vTable);
        List<Table> tables = preJoinSession.allTableComputing().stream().map(tc -> tc.getTable()).collect(Collectors.toList());

        for(Table t: tables) {
            // Counts the joins of this table that have no index; any such join stops the whole
            // fetch.
            long count = t.getJoins().stream().filter(j -> j.getIndex() == null).count();
            if (count > 0) {
                LOGGER.error(String.format("Cannot fetch on the prejoin table %s as some joins do not have indexes", t.getFullName()));
                // Stopped here because the try block that normally stops it is never reached on
                // this path.
                PreJoinExecutor.getInstance().stopJoinComputing(preJoinSession);
                return null;
            }
        }
        try (FetchStreamSession session = new FetchStreamSession(context.requestId(), masterNodeId, vTable.getTables(), preJoinSession)) {
            try {
                fetchStream(session, vTable, statement, sqlStatement);
            } finally {
                // Stops prejoin computing even when reading the result set throws.
                PreJoinExecutor.getInstance().stopJoinComputing(preJoinSession);
            }
            // Pool tasks may still be sending to nodes, so the counters are read only after the
            // wait.
            session.waitForAllInsertRowTasks();
            // Copies the counts into the context, which the request then waits on.
            context.setNodeSubmittedInserts(session.submittedInsertCounters());
            return session.fetchStreamResult();
        }

    }

    private static void fetchStream(FetchStreamSession session, VTable vTable, Statement statement, String sqlStatement) throws Exception {
        try (ResultSet resultSet = Delegate.executeQuery(statement, sqlStatement, false)) {
            FetchStreamResult result = session.fetchStreamResult();
            ResultSetMetaData meta = resultSet.getMetaData();

            int[] columns = new int[meta.getColumnCount()];
            String[] names = new String[meta.getColumnCount()];

            // Receives the 1-based index of the action column in the loop below.
            int actionColumn = -1;

            for (int n = 0; n < columns.length; n++) {
                names[n] = meta.getColumnName(n + 1);
                columns[n] = meta.getColumnType(n + 1);
                // Matched without regard to case; if several columns match, the last one wins.
                if (names[n].equalsIgnoreCase(ACTION))
                    actionColumn = n + 1;

            }

            String action;
            JDBC2TypeConverter typeConverter = new JDBC2TypeConverter();
            // Errors from asynchronous insert tasks are routed to result.handleLineInsertError.
            Client.LineInsertContext ctx = new Client.LineInsertContext(true, result::handleLineInsertError);

            while (resultSet.next()) {
                result.setSomethingRead();
                action = resultSet.getString(actionColumn);
                // Converts all columns but the last two; with 7 result columns, row gets 5 values.
                String[] row = typeConverter.convertAsStringForIndexima(
                        resultSet,
                        columns,
                        columns.length - 2);

                if (ACTION_INSERT.equalsIgnoreCase(action)) {
                    // The row is queued, not inserted yet, so the error check below only sees
                    // errors already reported by earlier tasks.
                    session.insertRow(vTable, row, ctx);
                    result.incrementLinesAdded();
                    // Only a ClientRestartException reaches the result's error, so this throw only
                    // happens in that case.
                    if (result.hasError())
                        throw result.error();
                }
                else if (ACTION_DELETE.equalsIgnoreCase(action)) {
                    List<PartFile.KeyValue> partitions = extractPartitions(names, row, vTable);
                    result.addPartitionsToDelete(partitions);

                    // When the deleted partitions need a truncate, reading stops and a full
                    // synchronization is flagged; inserts already queued are still sent and
                    // counted.
                    if (SynchronizeHelper.needTruncate(partitions)) {
                        result.setNeedFullSynchronization();
                        return;
                    }
                }
                else {
                    // Rows with any other action value are logged and skipped.
                    LOGGER.info("Unhandled action '{}'", action);
                }
            }
        }
    }

    private static List<PartFile.KeyValue> extractPartitions(String[] names, String[] row, VTable vTable) {
        List<PartFile.KeyValue> partitions = new ArrayList<>();

        String prefix = vTable.getFullName();
        for (int i = 0; i < names.length; i++) {
            // Tries the lowercase column name first, then the name prefixed with the vtable's full
            // name; for column REGION on vtable s.t it tries region, then s.t.region.
            Field field = vTable.getPartitionsField(names[i].toLowerCase());
            if (field == null)
                field = vTable.getPartitionsField(prefix + '.' + names[i].toLowerCase());
            if (field != null) {
                // The key keeps the column name in its original case, with the converted string as
                // its value.
                PartFile.KeyValue partition = new PartFile.KeyValue(names[i], row[i]);
                partitions.add(partition);
            }
        }
        return partitions;

    }

    @RequestNetMessageHandler
    public static void onSynchronizeExecutedInsertsSummary(int nodeId, Request request, SynchronizeExecutedInsertsSummary summary) {
        // Adds a node's executed count and rechecks the wait; if the context is gone, the summary
        // is ignored.
        request.<FetchStreamContext>getAttribute(FetchStreamContext.ATTRIBUTE_KEY).ifPresent(context -> context.addNodeExecutedInserts(nodeId, summary.getExecutedInsertCount()));
    }

    @RequestNetMessageHandler
    public static void onSynchronizeInsertsExecutionError(int nodeId, Request request, SynchronizeInsertsExecutionError insertsExecutionError) {
        // The error is recorded on the request first, then the node is excluded from the count
        // check so the wait can end.
        RequestHelper.handleError(request, insertsExecutionError.getErrorMessage(), Level.ERROR);
        request.<FetchStreamContext>getAttribute(FetchStreamContext.ATTRIBUTE_KEY).ifPresent(context -> context.addNodeInsertExecutionInError(nodeId));
    }
}
