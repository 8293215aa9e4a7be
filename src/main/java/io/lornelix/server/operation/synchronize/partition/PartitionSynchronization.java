/*
 * Runs a partition synchronization for the request's virtual table. When every requested key is a
 * partition field, rows of that partition are deleted first. PartitionSynchronizeMasterOperation
 * then inserts the partition's rows into each index table, and the changes are committed.
 */
package io.lornelix.server.operation.synchronize.partition;

import io.lornelix.VTable;
import io.lornelix.file.PartFile;
import io.lornelix.jdbc.SyncHelpers;
import io.lornelix.server.Request;
import io.lornelix.server.operation.synchronize.SynchronizeHelper;
import io.lornelix.server.operation.synchronize.SynchronizeParameters;
import io.lornelix.tree.SQL;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>Launch partition synchronization through (and per) Lornelix nodes.<p/>
 */
public class PartitionSynchronization {

  private static final Logger LOGGER = LogManager.getLogger(PartitionSynchronization.class);

  public static void synchronize(Request request) throws IOException {
    final SQL sql = request.getSql();
    SyncHelpers syncHelpers = new SyncHelpers(sql.getVTable(), sql.getUser());
    final SynchronizeParameters parameters = sql.getSynchro();
    VTable vTable = sql.getVTable();

    LOGGER.info("Start partition synchronization for table: {}",
        vTable.getFullName());

    // Requested fields that are not partitions of the table; if any exist, deleting by this filter
    // is skipped and old rows stay.
    final List<String> missing = parameters.getDataPartition().stream()
        .filter(keyValue -> !SynchronizeHelper.isPartition(vTable, keyValue))
        .map(PartFile.KeyValue::getField)
        .collect(Collectors.toList());

    if (missing.isEmpty()) {
      final PartFile.Partition partition = new PartFile.Partition(parameters.getDataPartition());
      syncHelpers.deleteSync(partition);
    } else {
      LOGGER.warn("Synchronize will not delete old values as some fields are not partitions: {}", missing);
    }
    final boolean insertedRows = PartitionSynchronizeMasterOperation.synchronizeVTable(request, sql.getVTable(), parameters.getDataPartition());
    // A commit is needed if a delete was issued or rows were submitted; with neither there is
    // nothing to commit.
    if (insertedRows || missing.isEmpty()) {
      syncHelpers.executeCommit();
    }
  }
}
