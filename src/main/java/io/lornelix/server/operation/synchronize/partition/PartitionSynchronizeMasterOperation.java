package io.lornelix.server.operation.synchronize.partition;

import io.lornelix.Delegate;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.ValueConverter;
import io.lornelix.file.PartFile;
import io.lornelix.jdbc.IndexFiller;
import io.lornelix.joins.PreJoinSession;
import io.lornelix.joins.PreJoinSessions;
import io.lornelix.server.Client;
import io.lornelix.server.Request;
import io.lornelix.server.RequestHelper;
import io.lornelix.server.events.QueryExternalInformation;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.server.net.annotation.RequestNetMessageHandler;
import io.lornelix.server.net.message.PartitionSynchronizeExecutedInsertsSummary;
import io.lornelix.server.net.message.PartitionSynchronizeInsertsExecutionError;

import java.io.IOException;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>Submits the insert requests of a partition synchronization to the nodes and waits for their execution.<p/>
 */
public class PartitionSynchronizeMasterOperation {

  private static final Logger LOGGER = LogManager.getLogger(PartitionSynchronizeMasterOperation.class);

  /**
   * Value converter shared by all inserted rows.
   */
  private static final ValueConverter VALUE_CONVERTER = new ValueConverter(false, false, true, null);

  /**
   * Empty pre-join context shared by all inserts, avoiding multiple empty instantiation.
   */
  private static final PreJoinSession EMPTY_PRE_JOIN_CONTEXT = PreJoinSessions.emptyPreJoinContexts();




  /**
   * Synchronize the partition specified for the table indexes.
   *
   * @param request       request being executed
   * @param vTable        vTable to synchronize
   * @param partition     partition to synchronize
   * @return true if some rows have been submitted for insertion
   * @throws IOException If the synchronization is interrupted
   */
  public static boolean synchronizeVTable(Request request, VTable vTable, final List<PartFile.KeyValue> partition) throws IOException {
    LOGGER.info("Synchronizing table {}", vTable.getQuotedFullName());

    boolean insertedRows = false;
    for (Table table : vTable.getTables()) {
      insertedRows |= synchronizeIndex(request, table, partition);
    }

    LOGGER.info("Table {} synchronized", vTable.getQuotedFullName());
    return insertedRows;
  }

  /**
   * Synchronize the index partition corresponding to table/partition.
   *
   * @param request containing query information
   * @param table   table to synchronize
   * @param partition    partition to synchronize
   * @return true if some rows have been submitted for insertion
   * @throws IOException If the synchronization is interrupted
   */
  public static boolean synchronizeIndex(Request request, Table table, List<PartFile.KeyValue> partition) throws IOException {
    LOGGER.info("Synchronizing index '{}'", table.getFullName());

    final PartitionSynchronizeContext context = new PartitionSynchronizeContext();
    request.setAttribute(PartitionSynchronizeContext.ATTRIBUTE_KEY, context);

    try {
      int masterNodeId = Client.get()
          .getNodeIdentifier();

      try (PartitionSynchronizeSession session = new PartitionSynchronizeSession(request, masterNodeId)) {
        synchronizeIndex(table, partition, request.getInfos(), session);
        session.waitForAllInsertRowTasks();

        // Submitted counters are complete only once all insert row tasks have finished
        context.initSubmittedInsertCounters(session.submittedInsertCounters());
      } catch (InterruptedException e) {
        throw new IOException("Unable to properly synchronize partition: " + e.getMessage(), e);
      }

      request.waitFinished(context.executedInsertsSynchronizer());

      return context.hasSubmittedInserts();
    } finally {
      request.removeAttribute(PartitionSynchronizeContext.ATTRIBUTE_KEY);
    }
  }

  private static void synchronizeIndex(Table table, final List<PartFile.KeyValue> partition, QueryInfo infos,
                                       PartitionSynchronizeSession session) {

    QueryExternalInformation externalInformation = infos.createExternalExecution(table.getVTable().getJdbcTableFullName());
    Delegate delegate = new Delegate(table.getVTable());
    IndexFiller filler = new IndexFiller(delegate, table, externalInformation, infos.getUser());
    filler.getBuilder().setPartitions(partition);
    filler.buildIndex((line, aggregates, countDistinct, context) -> insertRow(session, table, line, aggregates, countDistinct, context));

  }

  private static void insertRow(PartitionSynchronizeSession session, Table table, String[] row, Object[] aggregates, Object[] countDistinct, Client.LineInsertContext context) {
    try {
      session.insertRow(EMPTY_PRE_JOIN_CONTEXT, table.getVTable(), table, row, aggregates, countDistinct, context, VALUE_CONVERTER);
    } catch (InterruptedException e) {
      context.setException(e);
    }
  }

  @RequestNetMessageHandler
  public static void onPartitionSynchronizeExecutedInsertsSummary(int nodeId, Request request, PartitionSynchronizeExecutedInsertsSummary summary) {
    request.<PartitionSynchronizeContext>getAttribute(PartitionSynchronizeContext.ATTRIBUTE_KEY)
        .ifPresent(context -> context.addNodeExecutedInserts(nodeId, summary.getExecutedInsertCount()));
  }

  @RequestNetMessageHandler
  public static void onPartitionSynchronizeInsertsExecutionError(int nodeId, Request request, PartitionSynchronizeInsertsExecutionError executionError) {
    RequestHelper.handleError(request, executionError.getErrorMessage(), Level.ERROR);
    request.<PartitionSynchronizeContext>getAttribute(PartitionSynchronizeContext.ATTRIBUTE_KEY)
        .ifPresent(context -> context.addNodeInsertExecutionInError(nodeId));
  }
}
