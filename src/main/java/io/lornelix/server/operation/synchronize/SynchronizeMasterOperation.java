package io.lornelix.server.operation.synchronize;

import io.lornelix.Delegate;
import io.lornelix.VTable;
import io.lornelix.jdbc.Drivers;
import io.lornelix.server.Request;
import io.lornelix.server.RequestLockHelper;
import io.lornelix.server.SelectCacheHelper;
import io.lornelix.server.operation.index_state.IndexStateMasterOperation;
import io.lornelix.server.operation.synchronize.hive.HiveSynchronization;
import io.lornelix.server.operation.synchronize.partition.PartitionSynchronization;
import io.lornelix.server.operation.synchronize.stream.StreamSynchronization;
import io.lornelix.tree.SQL;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Synchronize master operation executes a load into the memory of a vtable.
 * <p>
 * A request must be validated and formatted before executing this operation.
 */
public class SynchronizeMasterOperation {

    private static final Logger LOGGER = LogManager.getLogger(SynchronizeMasterOperation.class);

    /**
     * Executes the query on the master.
     *
     * @param request the request object containing resources to be shared across the execution pipe.
     * @throws Exception errors from the underlying execution.
     */
    public static void execute(final Request request) throws Exception {
        // Check the table to synchronize is available
        if (request.getSql().getVTable() == null) {
            // Fails before taking the lock if the statement names no table.
            throw new IOException("Table to synchronize not available");
        }
        // Execute under a write locked lock on this entity
        RequestLockHelper.executeWriteProtected(request, () -> executeSynchronize(request), false);
        // Reached only if synchronization threw nothing, so cached selects on the table are
        // invalidated after new data is loaded.
        SelectCacheHelper.instance().invalidateCache(request);
    }

    private static void executeSynchronize(final Request request) throws Exception {
        // Check on index state: are all indexes ok?
        final SQL sql = request.getSql();
        // Index state is checked inside the write lock, before any data is loaded.
        IndexStateMasterOperation.checkIndexes(request, sql.getVTable());

        // May be an external table or a local one
        final VTable table = sql.getVTable();
        // External tables and Hive-backed tables can be synchronized. Any other physical table is
        // rejected.
        if (table.isExternal()) {
            executeExternalSynchronize(request);
        } else {
            // If this is an hive table, then do like external tables
            if (Drivers.find(table.getJdbcUri()) == Drivers.HIVE2) {
                HiveSynchronization.synchronize(request);
                return;
            }
            // Data synchronization only works for external tables
            throw new IllegalArgumentException("Physical table " + table.getFullName()
                    + " can't be synchronized. You should use LOAD / DELETE operations"
                    + " to retrieve rows from your database.");
        }
    }

    private static void executeExternalSynchronize(Request request) throws Exception {
        final SQL sql = request.getSql();
        final SynchronizeParameters parameters = sql.getSynchro();
        final VTable vTable = sql.getVTable();
        LOGGER.info("Start external synchronization for table: {}", vTable.getFullName());
        LOGGER.info("Check columns from source have the same type, name and position as the Lornelix table");
        Delegate.checkColumnsFromSource(vTable);
        boolean useStream = SynchronizeHelper.supportStreamSynchronization(vTable);
        // Full or partition-level reloads, and tables without stream support, go through partition
        // synchronization. Only a plain synchronize on a stream-capable table reads the stream.
        if (parameters.isAll() || !parameters.getDataPartition().isEmpty() || !useStream) {
            PartitionSynchronization.synchronize(request);
            // After a partition reload the stream holds changes already applied, so it is flushed.
            if (useStream) {
                // Stream are not up to date with the external table : truncate all streams
                StreamSynchronization.flushStream(vTable);
            }
        } else {
            StreamSynchronization.synchronize(request, vTable);
        }
    }

}
