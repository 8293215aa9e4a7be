package io.lornelix.server.operation.synchronize.stream;

import io.lornelix.Delegate;
import io.lornelix.VTable;
import io.lornelix.file.PartFile;
import io.lornelix.jdbc.JDBCDelegation;
import io.lornelix.jdbc.SyncHelpers;
import io.lornelix.jdbc.external.Dialect;
import io.lornelix.jdbc.external.ExternalTable;
import io.lornelix.server.Request;
import io.lornelix.server.RequestHelper;
import io.lornelix.server.operation.synchronize.SynchronizeHelper;
import io.lornelix.server.operation.synchronize.partition.PartitionSynchronizeMasterOperation;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Drives a stream-based SYNCHRONIZE: reads the external stream table, re-syncs fully or per
 * partition, commits, then moves the stream lines into the history table.
 */
public class StreamSynchronization {

    private static final Logger LOGGER = LogManager.getLogger(StreamSynchronization.class);

    /**
     * Synchronize the given table. This method will
     * <ul>
     * <li>read the stream associated to the table</li>
     * <li>analyze the result to detect jobs to fetch from the jdbc source</li>
     * <li>if any jobs found, make the fetch using the appropriate method (per partition or full)</li>
     * <li>get partitions chunk content and insert them locally into a target table</li>
     * <li>move insert into the current node or send it to the remote one</li>
     * <li>if no exception was thrown so far, proceed to commit</li>
     * <li>flush the stream (when something was read)</li>
     * </ul>
     *
     * @param request the request to synchronize
     * @param vTable  the table to synchronize
     * @throws Exception if something went wrong
     */
    public static void synchronize(Request request, VTable vTable) throws Exception {
        LOGGER.info("Start stream synchronization for table: {}", vTable.getFullName());
        JDBCDelegation delegation = Delegate.getDelegator(vTable);

        try (Connection jdbcConnection = Delegate.getConnection(vTable.getJdbcUri(), "");
             Statement statement = Delegate.createStatement(jdbcConnection)) {

            String sqlStatement = generateSelectFromStreamStatement(delegation, vTable);
            FetchStreamResult fetchStreamResult = FetchStreamMasterOperation.execute(request, vTable, statement, sqlStatement);

            // A null fetch result ends the call with no commit and no flush of the stream table.
            if (fetchStreamResult == null) {
                return;
            }

            SyncHelpers syncHelpers = new SyncHelpers(vTable, request.getSql().getUser());

            if (fetchStreamResult.needFullSynchronization()) {
                LOGGER.info("Table '{}' need full synchronization", vTable.getFullName());
                doFullSynchronize(request, syncHelpers);
            } else {
                doPartitionSynchronize(request, syncHelpers, fetchStreamResult);
            }

            // The flush runs only after synchronization returned normally, so on any exception the
            // stream lines stay in place for the next run.
            if (fetchStreamResult.somethingRead()) {
                flushStream(delegation, statement, vTable);
            }
        }
    }

    /**
     * Standalone flush that opens its own connection and statement.
     */
    public static void flushStream(VTable vTable) throws Exception {
        JDBCDelegation delegation = Delegate.getDelegator(vTable);

        try (Connection jdbcConnection = Delegate.getConnection(vTable.getJdbcUri(), "");
             Statement statement = Delegate.createStatement(jdbcConnection)) {
            flushStream(delegation, statement, vTable);
        }
    }

    /**
     * This method generate the SELECT statement to the stream table.
     * It will later be execute on the jdbc side to fetch the stream.
     * SELECT * FROM ext_stream_table
     *
     * @param delegation the delegation to create query
     * @param vTable     the table to synchronize
     * @return the SELECT statement
     */
    private static String generateSelectFromStreamStatement(JDBCDelegation delegation, VTable vTable) {
        // The stream table shares the database and schema of the external table; only the name
        // comes from getStreamName.
        Dialect dialect = delegation.getDialect();
        ExternalTable externalTable = new ExternalTable(vTable);
        ExternalTable streamTable = new ExternalTable(externalTable.getDb(), externalTable.getSchema(),
            SynchronizeHelper.getStreamName(vTable));

        dialect.select();
        dialect.addExpression("*");
        dialect.addFrom(streamTable);

        return dialect.getSQL();
    }

    private static void doFullSynchronize(Request request, SyncHelpers syncHelpers) throws IOException {
        VTable vTable = request.getSql().getVTable();
        // Rollback and truncate happen before the full reload, so the reload starts from an
        // emptied table.
        rollback(request, vTable);
        syncHelpers.truncate();

        boolean insertedRows = PartitionSynchronizeMasterOperation.synchronizeVTable(request, vTable,
                Collections.emptyList());

        // When the reload inserted nothing, no COMMIT is issued.
        if (insertedRows) {
            LOGGER.info("Full synchronization added {} line(s), launch COMMIT", request.getInfos().getExternal().getNbRowsFetched());
            syncHelpers.executeCommit();
        } else {
            LOGGER.info("Full synchronization ended without new line, no need to COMMIT");
        }
    }

    private static void rollback(Request request, VTable vTable) throws IOException {
        String rollbackQuery = "ROLLBACK " + vTable.getQuotedFullName();
        RequestHelper.executeHiddenRequestAndCheckError(request, rollbackQuery);
    }

    private static void doPartitionSynchronize(Request request, SyncHelpers syncHelpers,
                                               FetchStreamResult fetchStreamResult) throws IOException {
        VTable vTable = request.getSql().getVTable();
        Set<PartFile.Partition> partitionsToDelete = fetchStreamResult.partitionsToDelete();

        // Starts from somethingRead, so rows read from the stream require a commit even with no
        // partition to re-sync.
        boolean insertedRows = fetchStreamResult.somethingRead();
        if (!partitionsToDelete.isEmpty()) {
            LOGGER.info("{} partitions to re-sync...", partitionsToDelete.size());

            long rowsFetched = request.getInfos().getExternal().getNbRowsFetched();

            // Rows fetched so far are committed before any partition is deleted.
            if (0 < rowsFetched) {
                syncHelpers.executeCommit();
            }

            // Every partition is deleted before any is re-synchronized.
            for (PartFile.Partition partition : partitionsToDelete) {
                syncHelpers.deleteSync(partition);
            }

            for (PartFile.Partition partition : partitionsToDelete) {
                // Compound |= does not short-circuit, so every partition is re-synchronized even
                // after one already inserted rows.
                insertedRows |= PartitionSynchronizeMasterOperation.synchronizeVTable(request, vTable, partition.getPartition());
            }
        }

        // A commit is needed when rows were inserted or partitions were deleted; deletions alone
        // still require it.
        if (!insertedRows && partitionsToDelete.isEmpty()) {
            LOGGER.info("Partition synchronization ended without new line or deleted partition, no need to COMMIT");
        } else {
            LOGGER.info("Partition synchronization added {} line(s) and deleted {} partition(s), launch COMMIT",
                fetchStreamResult.linesAdded(), partitionsToDelete.size());
            syncHelpers.executeCommit();
        }
    }

    /**
     * This method is used to flush the stream table and move the lines into the history table.
     * <p>
     * "INSERT INTO ext_stream_table_history (foo) (SELECT foo FROM ext_stream_table);"
     * "TRUNCATE TABLE ext_stream_table;"
     *
     * @param delegation   the delegation to create query
     * @param statement    the jdbc statement to call before data fetch
     * @param vTable       the table to synchronize
     * @throws SQLException if something went wrong
     */
    private static void flushStream(JDBCDelegation delegation, Statement statement,
                                    VTable vTable) throws SQLException {
        //INSERT INTO STREAM TABLE HISTORY
        String sqlStatement;
        LOGGER.info("Flush stream for table: {}", vTable.getFullName());
        ExternalTable externalTable = new ExternalTable(vTable);
        ExternalTable streamTable = new ExternalTable(externalTable.getDb(), externalTable.getSchema(),
            SynchronizeHelper.getStreamName(vTable));
        ExternalTable streamHistoryTable = new ExternalTable(externalTable.getDb(), externalTable.getSchema(),
            SynchronizeHelper.getHistoryStreamName(vTable));
        Dialect dialect = delegation.getDialect();
        //insert into streamHistory (foo) (select <first field> from streamTable)
        dialect.addExpression("INSERT INTO ");
        dialect.addTable(streamHistoryTable);
        dialect.addExpression(" (  foo  ) ");
        dialect.select();
        dialect.addField(vTable.getFields()[0].getName());
        dialect.addFrom(streamTable);

        sqlStatement = dialect.getSQL();

        Delegate.runQuery(statement, sqlStatement, false);

        //TRUNCATE stream table
        dialect = delegation.getDialect();
        dialect.addExpression("TRUNCATE TABLE  ");
        dialect.addTable(streamTable);

        sqlStatement = dialect.getSQL();

        Delegate.runQuery(statement, sqlStatement, false);
    }
}
