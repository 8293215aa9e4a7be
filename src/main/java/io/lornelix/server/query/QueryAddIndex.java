package io.lornelix.server.query;

import io.lornelix.Delegate;
import io.lornelix.Field;
import io.lornelix.Index;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.ValueConverter;
import io.lornelix.collection.Str;
import io.lornelix.column.Bucket;
import io.lornelix.column.BucketStats;
import io.lornelix.conf.ConfOtherOptions;
import io.lornelix.jdbc.IndexFiller;
import io.lornelix.joins.PreJoinExecutor;
import io.lornelix.joins.PreJoinSession;
import io.lornelix.metric.MetricFactory;
import io.lornelix.server.Client;
import io.lornelix.server.events.QueryExternalInformation;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.message.AddIndexFeedback;
import io.lornelix.server.net.message.AddIndexResponse;
import io.lornelix.tree.Line;
import io.lornelix.tree.RefTree;
import io.lornelix.tree.SQL;
import io.lornelix.tree.ValStr;
import io.lornelix.tree.Values;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Node side of ADD INDEX: reads the rows of the source index of this node (or, for an external table
 * without index, the rows of its database) and inserts them into the new index, each row routed to
 * the node of its partition through an {@link AddIndexSession}. The master gets progress feedback,
 * then one response with the inserts submitted to each node (or the error).
 */
class QueryAddIndex extends QueryCommon {

  private static final Logger LOGGER = LogManager.getLogger(QueryAddIndex.class);

  private final VTable vtable;
  private final Table newIndex;
  private final Table sourceIndex;
  private final AddIndexSession session;
  private final ValueConverter converter;
  private final QueryExternalInformation externalInformation;
  private final AtomicLong readLines = new AtomicLong();
  private final AtomicLong lastFeedback = new AtomicLong();
  private final Object setUpLock = new Object();
  private volatile boolean setUp;
  private volatile long totalLines;
  private volatile PreJoinSession preJoinSession;
  private volatile SQL readSql;
  private volatile RefTree[] references;

  QueryAddIndex(SQL sql, int queryId, int subId, int imaster) {
    super(sql, queryId, subId, imaster);
    this.vtable = sql.getVTable();
    this.newIndex = sql.getTableToInsert() != null ? sql.getTableToInsert() : vtable.getTable(sql.getNameInsert());
    this.sourceIndex = sql.getTable();
    this.session = new AddIndexSession(imaster, this::isKilled);
    // The source index (if any) marks the add-index mode of the inserts.
    this.converter = new ValueConverter(false, true, false, sourceIndex);
    this.externalInformation = sourceIndex == null ? new QueryExternalInformation(vtable.getJdbcTableFullName()) : null;
  }

  @Override
  public boolean isAddIndex() {
    return true;
  }

  /**
   * Rows of an external table are fetched once, by one core; indexed rows are read by every core.
   */
  @Override
  boolean needOneCoreExecution() {
    return sourceIndex == null;
  }

  /**
   * Prepares, once for all cores, the join computing of the new index and the reading of the
   * source index.
   */
  @Override
  void beforeUserExecute() throws IOException {
    if (setUp) {
      return;
    }
    synchronized (setUpLock) {
      if (setUp) {
        return;
      }
      if (newIndex == null) {
        throw new IOException("No index '" + sql.getNameInsert() + "' to fill on " + vtable.getFullName());
      }
      preJoinSession = PreJoinExecutor.getInstance().startJoinComputing(newIndex);
      if (sourceIndex != null) {
        sourceIndex.loadIfNeed();
        long total = 0;
        for (Index index : sourceIndex.getIndexes()) {
          total += index.getNbLines();
        }
        totalLines = total;
        // Every column of the source is read; the rights were checked for the ADD INDEX itself.
        readSql = SQL.create("SELECT * FROM " + vtable.getQuotedFullName(),
            Collections.singletonList(sourceIndex.getName()), true, sql.getUser(), true, sql.getHiveSessionId());
        references = buildReferences();
      }
      setUp = true;
    }
  }

  /**
   * @return for each non calculated column of the table, in order (a line of the table as
   *     {@link Table#extractLine(Object[])} reads it), what reads it from the source index (null when
   *     the source does not hold it); the calculated columns are computed by the insert
   */
  private RefTree[] buildReferences() {
    List<RefTree> refs = new ArrayList<>();
    for (Field field : vtable.fields) {
      if (!field.isCalculatedField()) {
        Field indexField = field.calcSource == null ? sourceIndex.getField(field) : null;
        refs.add(indexField == null ? null : new RefTree(vtable, indexField));
      }
    }
    return refs.toArray(new RefTree[0]);
  }

  /**
   * Fetches the rows of the external table and inserts them.
   */
  @Override
  void executeQueryOnOneCore() throws IOException {
    IndexFiller filler = new IndexFiller(new Delegate(vtable), newIndex, sql, this, externalInformation);
    filler.buildIndex(this::insertExternalRow);
    waitExternalInserts();
  }

  private void insertExternalRow(String[] line, Object[] aggregates, Object[] countDistinct, Client.LineInsertContext context) {
    checkStatus();
    readLines.incrementAndGet();
    try {
      session.insertRowFromExternal(preJoinSession, vtable, newIndex, line, aggregates, countDistinct, context,
          getUniqueId(), converter);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      context.setException(e);
    }
  }

  private void waitExternalInserts() throws IOException {
    try {
      session.waitForAllInsertRowFromExternalTasks();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IOException("Interrupted while inserting the rows of " + vtable.getFullName(), e);
    }
  }

  /**
   * Inserts the rows of one partition of the source index: the stored rows when the source keeps
   * them, else each index row with its count.
   */
  @Override
  protected void executeQueryIndex(Table table, Index index) throws IOException {
    if (index.getNbLines() == 0L) {
      return;
    }
    final Line line = new Line(null, index);
    line.values = new Values(table.nbVals);
    if (table.isNeedStore()) {
      final BucketStats stats = new BucketStats();
      for (Bucket bucket : index.vbuckets) {
        if (isKilled()) {
          return;
        }
        bucket.readLinesFastC(index, line, readSql, null, (rowId, readLine) -> {
          int irow = index.getRowIdentifier(rowId);
          // A deleted row has a zero count.
          if (index.getCount(irow) != 0) {
            readLine.pkey = index.getIndexKeyPosition(irow);
            insertLine(readLine, 1L);
          }
          return !isKilled();
        }, stats);
      }
    } else {
      for (int irow = 0; irow < index.size_vrows && !isKilled(); irow++) {
        long count = index.getCount(irow);
        if (count != 0) {
          line.pkey = index.getIndexKeyPosition(irow);
          insertLine(line, count);
        }
      }
    }
  }

  private void insertLine(Line line, long nbRows) throws IOException {
    checkStatus();
    Object[] row = new Object[references.length];
    for (int n = 0; n < row.length; n++) {
      RefTree ref = references[n];
      if (ref != null) {
        row[n] = value(ref, line);
      }
    }
    session.insertRow(preJoinSession, vtable, newIndex, newIndex.extractLine(row), nbRows, getUniqueId(), converter);
    readLines.incrementAndGet();
  }

  /**
   * @return the value of the column in the row, null for the null markers
   */
  private static Object value(RefTree ref, Line line) {
    switch (ref.getType()) {
      case LONG: {
        long l = ref.evalLong(line);
        return l == Long.MIN_VALUE ? null : l;
      }
      case DOUBLE: {
        double d = ref.evalDouble(line);
        return Double.isNaN(d) ? null : d;
      }
      case STRING: {
        Str s = ref.evalStr(line);
        return s == null || ValStr.NULL_STRING.equals(s.toString()) ? null : s.toString();
      }
      default:
        return null;
    }
  }

  /**
   * Sends the progress each time another load.feedback.rate rows are read.
   */
  @Override
  protected void customCheckStatus() {
    long rate = ConfOtherOptions.LOAD_FEEDBACK_RATE.getLong();
    long read = readLines.get();
    long previous = lastFeedback.getAndSet(read);
    if (rate > 0 && MetricFactory.isFeedbackReached(rate, previous, read)) {
      sendFeedback(false);
    }
  }

  private void sendFeedback(boolean withExternalInfo) {
    if (isKilled()) {
      return;
    }
    long read = readLines.get();
    AddIndexFeedback.Builder builder = AddIndexFeedback.newBuilder()
        .setRequestUniqueId(getUniqueId())
        .setTotalLines(Math.max(totalLines, read))
        .setInsertedLines(read);
    if (withExternalInfo && externalInformation != null) {
      AddIndexFeedback.ExternalInfo.Builder external = AddIndexFeedback.ExternalInfo.newBuilder()
          .setDuration(externalInformation.getDuration())
          .setRowsFetchedCount(externalInformation.getNbRowsFetched() > 0 ? externalInformation.getNbRowsFetched() : read)
          .setQueryExecutionDuration(externalInformation.getQueryExecutionDuration());
      if (externalInformation.getJdbcTableName() != null) {
        external.setJdbcTableName(externalInformation.getJdbcTableName());
      }
      if (externalInformation.getDialect() != null) {
        external.setDialect(externalInformation.getDialect());
      }
      if (externalInformation.getError() != null) {
        external.setErrorMessage(externalInformation.getError());
      }
      builder.setExternalInfo(external);
    }
    NetworkService.instance().sendToNode(getMasterNodeId(), builder.build());
  }

  /**
   * Waits for the inserts still queued, then flushes the rows whose joins are still computed.
   */
  @Override
  protected void customEndQuery() {
    try {
      try {
        waitExternalInserts();
      } finally {
        if (preJoinSession != null) {
          PreJoinExecutor.getInstance().stopJoinComputing(preJoinSession, isKilled());
        }
      }
    } catch (IOException e) {
      LOGGER.error("[{}] Add index '{}' on '{}' failed", getUniqueId(), sql.getNameInsert(), vtable.getFullName(), e);
      if (error == null) {
        error = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
      }
    }
    printMetrics();
    metrics.setMemoryUsage(getMaximumSize());
  }

  /**
   * Closes the streams to the nodes: each node then reports the inserts it executed.
   */
  @Override
  protected void customClearQuery() {
    session.close();
  }

  /**
   * Sends the last progress, then the inserts submitted to each node, or the error.
   */
  @Override
  protected void customEnd() {
    sendFeedback(true);
    AddIndexResponse.Builder builder = AddIndexResponse.newBuilder().setRequestUniqueId(getUniqueId());
    if (error != null) {
      builder.setErrorMessage(error);
    }
    session.submittedInsertCounters().forEach((node, count) -> builder.putSubmittedInsertCounters(node, count.get()));
    NetworkService.instance().sendToNode(getMasterNodeId(), builder.build());
    if (LOGGER.isInfoEnabled()) {
      LOGGER.info("[{}] Add index '{}' on '{}': {} rows read{}", getUniqueId(), sql.getNameInsert(), vtable.getFullName(),
          readLines.get(), error == null ? "" : ", error: " + error);
    }
  }
}
